// Stand-in for com.mojang.brigadier.CommandDispatcher (Brigadier): holds the command tree, parses input against it and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }

    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(input, source);
        return context.getCommand().run(context);
    }

    /** Parses the whole input down to a node with a command; the result is the context the command runs with. */
    public CommandContext<S> parse(StringReader input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        return parseNodes(root, reader, source, new LinkedHashMap<>(), reader.getString());
    }

    private CommandContext<S> parseNodes(CommandNode<S> node, StringReader reader, S source,
            Map<String, Object> arguments, String input) throws CommandSyntaxException {
        CommandSyntaxException best = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            try {
                child.parse(r, args);
                if (r.canRead() && r.peek() != ' ') throw r.error("Expected whitespace to end one argument, but found trailing data");
            } catch (CommandSyntaxException | RuntimeException e) {
                best = furthest(best, e instanceof CommandSyntaxException c ? c : r.error("Invalid argument: " + e.getMessage()));
                continue;
            }
            if (!r.canRead()) {
                if (child.getCommand() != null) return new CommandContext<>(source, input, args, child.getCommand());
                best = furthest(best, r.error("Unknown or incomplete command"));
                continue;
            }
            r.skip();
            try {
                return parseNodes(child, r, source, args, input);
            } catch (CommandSyntaxException e) {
                best = furthest(best, e);
            }
        }
        throw best != null ? best : reader.error(node == root ? "Unknown command" : "Incorrect argument for command");
    }

    private static CommandSyntaxException furthest(CommandSyntaxException a, CommandSyntaxException b) {
        return a == null || b.getCursor() > a.getCursor() ? b : a;
    }
}
