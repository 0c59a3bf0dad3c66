// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit;

public enum Material {
    CHEST, LIME_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE
}
