/** Stand-in for Bukkit's PluginDisableEvent: cloud listens for it; never fired. */
package org.bukkit.event.server;

import org.bukkit.event.Event;

public class PluginDisableEvent extends Event {}
