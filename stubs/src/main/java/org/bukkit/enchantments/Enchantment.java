/** Stand-in for Bukkit's Enchantment: cloud's parsers name it. */
package org.bukkit.enchantments;

public abstract class Enchantment {}
