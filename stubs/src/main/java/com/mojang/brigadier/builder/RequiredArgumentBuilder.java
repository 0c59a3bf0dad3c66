// Stand-in for Brigadier's API, written from the plug-in's own calls; not Brigadier's code.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;

/** An argument node; T is the type of its value. */
public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private SuggestionProvider<S> suggestions;

    public RequiredArgumentBuilder(String name) {
        this.name = name;
    }

    public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> provider) {
        this.suggestions = provider;
        return this;
    }

    @Override
    protected RequiredArgumentBuilder<S, T> self() {
        return this;
    }

    @Override
    public CommandNode<S> build() {
        return new CommandNode<>(name, false, requirement, command, suggestions, buildChildren());
    }
}
