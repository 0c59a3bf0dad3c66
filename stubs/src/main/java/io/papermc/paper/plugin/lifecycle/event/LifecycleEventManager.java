// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class LifecycleEventManager {

    private final List<Consumer<LifecycleEvents.RegistrarEvent<Commands>>> commandHandlers = new ArrayList<>();

    public void registerEventHandler(LifecycleEvents.Type<Commands> type,
            Consumer<LifecycleEvents.RegistrarEvent<Commands>> handler) {
        commandHandlers.add(handler);
    }

    /** Host side: hands the command registrar to every COMMANDS handler. */
    public void fireCommands(Commands registrar) {
        commandHandlers.forEach(handler -> handler.accept(() -> registrar));
    }
}
