// Stand-in for Mojang's brigadier (not its code): a whole number argument with a least value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;

    private IntegerArgumentType(final int minimum) {
        this.minimum = minimum;
    }

    public static IntegerArgumentType integer(final int min) {
        return new IntegerArgumentType(min);
    }

    public static int getInteger(final CommandContext<?> context, final String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(final StringReader reader) throws CommandSyntaxException {
        final int value = reader.readInt();
        if (value < this.minimum)
            throw new CommandSyntaxException("Integer must not be less than " + this.minimum + ", found " + value);
        return value;
    }
}
