// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.configuration;

/** A file that is not valid YAML, or not a map at its top. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
