// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/** Whoever clicks in an inventory. */
public interface HumanEntity extends CommandSender {}
