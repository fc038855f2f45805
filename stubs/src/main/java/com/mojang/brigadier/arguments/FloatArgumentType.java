// Stand-in for Mojang's brigadier (not its code): a decimal number within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Bounds are checked as in brigadier, but the thrown exception holds only its message, without the
 * reader's input and cursor.
 */
public final class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(final float minimum, final float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg(final float min, final float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(final CommandContext<?> context, final String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(final StringReader reader) throws CommandSyntaxException {
        final int start = reader.getCursor();
        final float value = reader.readFloat();
        if (value < this.minimum || value > this.maximum) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Float must not be " + (value < this.minimum ? "less than " + this.minimum : "more than " + this.maximum) + ", found " + value);
        }
        return value;
    }
}
