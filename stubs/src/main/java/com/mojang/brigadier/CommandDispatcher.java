// Stand-in for Mojang's brigadier (not its code): parses a command line down the tree and runs the node it ends on.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(final LiteralArgumentBuilder<S> command) {
        final LiteralCommandNode<S> node = command.build();
        this.root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return this.root;
    }

    public int execute(final String input, final S source) throws CommandSyntaxException {
        final StringReader reader = new StringReader(input);
        final Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = this.root;
        while (reader.canRead()) {
            if (node != this.root) {
                if (reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                reader.skip();
            }
            // The first child whose word parses is kept for good, even if the words after it then
            // fail; Brigadier tries each fitting child through the rest of the line and keeps the
            // best parse.
            node = next(node, reader, source, arguments);
        }
        if (node.getCommand() == null)
            throw new CommandSyntaxException(node == this.root ? "Unknown command" : "Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /// The child that reads the next word: a matching literal first, then the first argument
    /// that parses; an argument's own error when none does.
    private CommandNode<S> next(final CommandNode<S> node, final StringReader reader, final S source,
            final Map<String, Object> arguments) throws CommandSyntaxException {
        CommandSyntaxException error = null;
        for (final boolean literals : new boolean[] { true, false }) {
            for (final CommandNode<S> child : node.getChildren()) {
                if (child instanceof LiteralCommandNode != literals || !child.canUse(source))
                    continue;
                final int start = reader.getCursor();
                try {
                    final Object value = child.parse(reader);
                    if (!reader.canRead() || reader.peek() == ' ') {
                        if (!literals)
                            arguments.put(child.getName(), value);
                        return child;
                    }
                    reader.setCursor(start);
                } catch (final CommandSyntaxException e) {
                    reader.setCursor(start);
                    if (!literals && error == null)
                        error = e;
                }
            }
        }
        if (error != null)
            throw error;
        throw new CommandSyntaxException(node == this.root ? "Unknown command" : "Incorrect argument for command");
    }
}
