// Stand-in for Mojang's brigadier (not its code): a single word argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(final CommandContext<?> context, final String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(final StringReader reader) throws CommandSyntaxException {
        final String word = reader.readUnquotedString();
        // An empty word throws here; Brigadier's word type returns it as an empty string.
        if (word.isEmpty())
            throw new CommandSyntaxException("Expected a word");
        return word;
    }
}
