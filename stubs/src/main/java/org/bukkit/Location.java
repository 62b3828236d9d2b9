/** Stand-in for Bukkit's Location: cloud's parsers name it. */
package org.bukkit;

public class Location {}
