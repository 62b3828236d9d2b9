/** Stand-in for Bukkit's ChatColor: cloud colours its errors. */
package org.bukkit;

/**
 * Only RED exists here; Bukkit defines every colour.
 */
public enum ChatColor {
    RED;

    public String toString() { return "§c"; }
}
