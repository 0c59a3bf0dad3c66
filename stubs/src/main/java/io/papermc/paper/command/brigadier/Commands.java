// Stand-in for Paper's API, written from the plug-in's own calls; not Paper's code.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The server's command tree: plug-ins register into it, typed lines walk it. */
public class Commands {

    private final List<CommandNode<CommandSourceStack>> roots = new ArrayList<>();
    private final CommandNode<CommandSourceStack> root = new CommandNode<>("", true, source -> true, null, null, roots);

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    /**
     * The type is ignored: every argument takes one space-separated word as a String, where
     * Brigadier parses it with the given type.
     */
    public static RequiredArgumentBuilder<CommandSourceStack, String> argument(String name, StringArgumentType type) {
        return new RequiredArgumentBuilder<>(name);
    }

    public void register(LiteralCommandNode<CommandSourceStack> node, String description) {
        // The description is dropped and nothing is returned; Paper's register returns the labels
        // it registered.
        roots.add(node);
    }

    /** Host side: runs a line (no slash); false when no node of the tree can run all of it. */
    public boolean execute(CommandSourceStack source, String line) {
        var arguments = new HashMap<String, Object>();
        CommandNode<CommandSourceStack> node = walk(source, List.of(line.trim().split(" +")), arguments);
        if (node == null || node.getCommand() == null) {
            return false;
        }
        node.getCommand().run(new CommandContext<>(source, arguments));
        return true;
    }

    /** Host side: completions for the last word of a line (no slash). */
    public List<String> suggest(CommandSourceStack source, String line) {
        List<String> words = Arrays.asList(line.split(" ", -1));
        var arguments = new HashMap<String, Object>();
        CommandNode<CommandSourceStack> parent = walk(source, words.subList(0, words.size() - 1), arguments);
        String typed = words.get(words.size() - 1);
        List<String> found = new ArrayList<>();
        for (CommandNode<CommandSourceStack> child : parent == null ? List.<CommandNode<CommandSourceStack>>of()
                : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child.isLiteral() && child.getName().startsWith(typed)) {
                found.add(child.getName());
            } else if (!child.isLiteral() && child.getSuggestions() != null) {
                found.addAll(child.getSuggestions().getSuggestions(new CommandContext<>(source, arguments),
                        new SuggestionsBuilder(typed)).join().texts());
            }
        }
        return found;
    }

    private CommandNode<CommandSourceStack> walk(CommandSourceStack source, List<String> words,
            Map<String, Object> arguments) {
        CommandNode<CommandSourceStack> node = root;
        for (String word : words) {
            node = node.child(source, word, arguments);
            if (node == null) {
                return null;
            }
        }
        return node;
    }
}
