// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A plug-in's main class; the server sets it up, then calls onEnable and later onDisable. */
public abstract class JavaPlugin {

    private final LifecycleEventManager lifecycle = new LifecycleEventManager();
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private volatile boolean enabled;

    /** Host side: called once, before onEnable. */
    public final void init(Server server, PluginMeta meta, File dataFolder, ClassLoader loader) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = Logger.getLogger(meta.getName());
    }

    public void onEnable() {}

    public void onDisable() {}

    public final Server getServer() {
        return server;
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final LifecycleEventManager getLifecycleManager() {
        return lifecycle;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /** Host side. */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A file packed in the plug-in's jar, or null. */
    public InputStream getResource(String name) {
        return loader.getResourceAsStream(name);
    }

    /** Copies a packed file into the data folder; an existing one is kept unless replace. */
    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        if (target.exists() && !replace) {
            logger.warning("Could not save " + name + ": it already exists");
            return;
        }
        try (InputStream in = getResource(name)) {
            if (in == null) {
                throw new IllegalArgumentException("The plug-in has no resource " + name);
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + name + ": " + e.getMessage());
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }
}
