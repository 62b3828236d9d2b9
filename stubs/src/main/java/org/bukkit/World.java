/** Stand-in for Bukkit's World: cloud's parsers name it. */
package org.bukkit;

public interface World {}
