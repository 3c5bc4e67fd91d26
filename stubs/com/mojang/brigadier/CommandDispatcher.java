// Stand-in for Brigadier's CommandDispatcher: keeps the registered trees and runs a typed line through them,
// one space-separated word per literal or argument.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs the command typed without its '/'; throws IllegalArgumentException when nothing matches. */
    public int execute(String input) {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : input.trim().split("\\s+")) {
            node = children.stream().filter(child -> child.accept(word, arguments)).findFirst().orElse(null);
            if (node == null) {
                throw new IllegalArgumentException(children == roots ? "Unknown command" : "Incorrect argument: " + word);
            }
            children = node.getArguments();
        }
        if (node.getCommand() == null) throw new IllegalArgumentException("Incomplete command");
        return node.getCommand().run(new CommandContext<>(arguments));
    }
}
