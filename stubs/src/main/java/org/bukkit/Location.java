// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit;

/** Where a player stands; compared by value. */
public record Location(double x, double y, double z) {}
