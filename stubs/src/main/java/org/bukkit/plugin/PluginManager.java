// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Enables and disables plug-ins, and hands events to their @EventHandler methods. */
public class PluginManager {

    private record Handler(JavaPlugin plugin, Listener listener, Method method) {
        int order() {
            return method.getAnnotation(EventHandler.class).priority().ordinal();
        }
    }

    private final Logger logger;
    private final List<JavaPlugin> enabled = new CopyOnWriteArrayList<>();
    /** Sorted by priority; written on the main thread, read by events from any thread. */
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Logger logger) {
        this.logger = logger;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        var all = new ArrayList<>(handlers);
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                all.add(new Handler(plugin, listener, method));
            }
        }
        // A stable sort keeps registration order within one priority.
        all.sort(Comparator.comparingInt(Handler::order));
        handlers.clear();
        handlers.addAll(all);
    }

    public boolean isPluginEnabled(String name) {
        // PlaceholderAPI is part of this stand-in, always enabled.
        return name.equals("PlaceholderAPI")
                || enabled.stream().anyMatch(plugin -> plugin.getPluginMeta().getName().equals(name));
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (!enabled.remove(plugin)) {
            return;
        }
        logger.info("Disabling " + plugin.getPluginMeta().getName());
        handlers.removeIf(handler -> handler.plugin() == plugin);
        plugin.getServer().getScheduler().cancelTasks(plugin);
        plugin.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Error disabling " + plugin.getPluginMeta().getName(), e);
        }
    }

    /** Host side: true when the plug-in is still enabled after its onEnable. */
    public boolean enablePlugin(JavaPlugin plugin) {
        logger.info("Enabling " + plugin.getPluginMeta().getName() + " v" + plugin.getPluginMeta().getVersion());
        enabled.add(plugin);
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Error enabling " + plugin.getPluginMeta().getName(), e);
            disablePlugin(plugin);
        }
        return plugin.isEnabled();
    }

    /** Host side: calls each handler that takes this event, by priority; a failing one is logged. */
    public void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                            + " to " + handler.plugin().getPluginMeta().getName(), cause);
                }
            }
        }
    }
}
