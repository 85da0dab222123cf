// Stand-in for Mojang's Brigadier (com.mojang.brigadier), written from the calls Media HUD makes.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

/// Holds the command tree and runs command lines against it.
public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", input, reader.getCursor());
                }
                reader.skip();
            }
            node = parseChild(node, reader, arguments, input);
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    // A literal that matches wins; otherwise the first argument that parses, or the first argument's error.
    private CommandNode<S> parseChild(CommandNode<S> parent, StringReader reader, Map<String, Object> arguments, String input)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : parent.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S>)) {
                continue;
            }
            if (child.parse(reader, arguments)) {
                return child;
            }
            reader.setCursor(start);
        }
        for (CommandNode<S> child : parent.getChildren()) {
            if (child instanceof LiteralCommandNode<S>) {
                continue;
            }
            try {
                // Brigadier tries every child that could match and keeps the parse that gets
                // furthest with the fewest errors; this stub commits to the first argument that
                // parses here and never backtracks if a later word fails.
                if (child.parse(reader, arguments)) {
                    return child;
                }
            } catch (CommandSyntaxException exception) {
                if (firstError == null) {
                    firstError = exception;
                }
            }
            reader.setCursor(start);
        }
        if (firstError != null) {
            throw firstError;
        }
        String message = parent == root ? "Unknown or incomplete command" : "Incorrect argument for command";
        throw new CommandSyntaxException(message, input, start);
    }
}
