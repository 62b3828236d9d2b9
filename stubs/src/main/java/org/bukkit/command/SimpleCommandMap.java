/** Stand-in for Bukkit's SimpleCommandMap. */
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {
    // cloud reads this field by reflection.
    protected final Map<String, Command> knownCommands = new HashMap<>();

    /**
     * Label and prefix are used as given; Bukkit lowercases and trims both.
     */
    public boolean register(String label, String fallbackPrefix, Command command) {
        command.aliases.forEach(alias -> knownCommands.putIfAbsent(alias, command));
        knownCommands.put(fallbackPrefix + ":" + label, command);
        return knownCommands.putIfAbsent(label, command) == null;
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        Command command = knownCommands.get(args[0].toLowerCase());
        return command != null && command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
    }
}
