// Stand-in for Mojang's brigadier (not its code): a node matched by a fixed word.
package com.mojang.brigadier.tree;

import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Matches one unquoted word; brigadier compares the literal's characters, then requires a space or
 * end.
 */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(final String literal, final Command<S> command, final Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return this.literal;
    }

    @Override
    public Object parse(final StringReader reader) throws CommandSyntaxException {
        final int start = reader.getCursor();
        if (reader.readUnquotedString().equals(this.literal))
            return null;
        reader.setCursor(start);
        throw new CommandSyntaxException("Expected literal " + this.literal);
    }
}
