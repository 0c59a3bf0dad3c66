// Stand-in for Brigadier's API, written from the plug-in's own calls; not Brigadier's code.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** An argument of one word, up to the next space. */
public final class StringArgumentType {

    private StringArgumentType() {}

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
}
