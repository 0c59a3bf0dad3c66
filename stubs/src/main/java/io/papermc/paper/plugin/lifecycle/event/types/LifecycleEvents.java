// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;

/** The lifecycle events a plug-in can handle; each hands the handler a registrar. */
public final class LifecycleEvents {

    /** Fired once the plug-in is enabled, to register its Brigadier commands. */
    public static final Type<Commands> COMMANDS = new Type<>();

    private LifecycleEvents() {}

    /** A kind of lifecycle event whose registrar is an R. */
    public static final class Type<R> {}

    public interface RegistrarEvent<R> {
        R registrar();
    }
}
