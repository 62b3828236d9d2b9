/** Stand-in for Bukkit's Material: cloud's parsers name it. */
package org.bukkit;

public enum Material {}
