// Stand-in for Mojang's brigadier (not its code): a whole number within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Bounds are checked as in brigadier, but the thrown exception holds only its message, without the
 * reader's input and cursor that brigadier's keeps.
 */
public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(final int minimum, final int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(final int min, final int max) {
        return new IntegerArgumentType(min, max);
    }

    public static IntegerArgumentType integer(final int min) {
        return new IntegerArgumentType(min, Integer.MAX_VALUE);
    }

    public static int getInteger(final CommandContext<?> context, final String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(final StringReader reader) throws CommandSyntaxException {
        final int start = reader.getCursor();
        final int value = reader.readInt();
        if (value < this.minimum || value > this.maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Integer must not be " + (value < this.minimum ? "less than " + this.minimum : "more than " + this.maximum) + ", found " + value);
        }
        return value;
    }
}
