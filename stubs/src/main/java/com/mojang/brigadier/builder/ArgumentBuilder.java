// Stand-in for Brigadier's API, written from the plug-in's own calls; not Brigadier's code.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Builds one node of a command tree; B is the builder's own type, so calls chain. */
public abstract class ArgumentBuilder<S, B extends ArgumentBuilder<S, B>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    protected Predicate<S> requirement = source -> true;
    protected Command<S> command;

    protected abstract B self();

    public abstract CommandNode<S> build();

    public B then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return self();
    }

    public B requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return self();
    }

    public B executes(Command<S> command) {
        this.command = command;
        return self();
    }

    protected List<CommandNode<S>> buildChildren() {
        return children.stream().<CommandNode<S>>map(ArgumentBuilder::build).toList();
    }
}
