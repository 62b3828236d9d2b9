/** Stand-in for Bukkit's PluginIdentifiableCommand: cloud's commands implement it. */
package org.bukkit.command;

public interface PluginIdentifiableCommand {}
