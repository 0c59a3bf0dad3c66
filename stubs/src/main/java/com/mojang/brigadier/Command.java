// Stand-in for Brigadier's API, written from the plug-in's own calls; not Brigadier's code.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/** What a command node runs; the result counts as success when positive. */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
