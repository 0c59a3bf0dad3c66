// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.plugin;

/** Thrown when a disabled plug-in schedules a task. */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
