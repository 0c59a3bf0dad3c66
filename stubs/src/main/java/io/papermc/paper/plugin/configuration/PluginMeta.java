// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package io.papermc.paper.plugin.configuration;

/** What a plug-in's plugin.yml says about it. */
public class PluginMeta {
    private final String name;
    private final String version;

    public PluginMeta(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
