// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.event;

public interface Listener {}
