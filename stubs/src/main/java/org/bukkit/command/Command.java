/** Stand-in for Bukkit's Command. */
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    final List<String> aliases;

    /**
     * Name, description and usage are dropped; Bukkit's Command keeps them.
     */
    protected Command(String name, String description, String usageMessage, List<String> aliases) { this.aliases = aliases; }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
