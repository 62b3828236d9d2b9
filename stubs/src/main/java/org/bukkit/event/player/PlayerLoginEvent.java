/** Stand-in for Bukkit's PlayerLoginEvent: cloud listens for it; never fired. */
package org.bukkit.event.player;

import org.bukkit.event.Event;

public class PlayerLoginEvent extends Event {}
