/** Stand-in for Bukkit's CommandMap. */
package org.bukkit.command;

public interface CommandMap {
    boolean register(String label, String fallbackPrefix, Command command);
}
