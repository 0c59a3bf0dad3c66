// Stand-in for Brigadier's API, written from the plug-in's own calls; not Brigadier's code.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** A literal word or an argument in a command tree, with what it requires and runs. */
public class CommandNode<S> {
    private final String name;
    private final boolean literal;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final SuggestionProvider<S> suggestions;
    private final List<CommandNode<S>> children;

    public CommandNode(String name, boolean literal, Predicate<S> requirement, Command<S> command,
            SuggestionProvider<S> suggestions, List<CommandNode<S>> children) {
        this.name = name;
        this.literal = literal;
        this.requirement = requirement;
        this.command = command;
        this.suggestions = suggestions;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public boolean isLiteral() {
        return literal;
    }

    public Command<S> getCommand() {
        return command;
    }

    public SuggestionProvider<S> getSuggestions() {
        return suggestions;
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /**
     * The child that takes this word for the source: a literal of that name before any argument,
     * whose value goes into arguments. Null when none does.
     */
    public CommandNode<S> child(S source, String word, Map<String, Object> arguments) {
        CommandNode<S> argument = null;
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child.literal && child.name.equals(word)) {
                return child;
            }
            if (!child.literal && argument == null) {
                argument = child;
            }
        }
        if (argument != null) {
            arguments.put(argument.name, word);
        }
        return argument;
    }
}
