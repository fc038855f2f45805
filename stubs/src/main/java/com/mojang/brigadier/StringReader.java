// Stand-in for Mojang's brigadier (not its code): reads a command line word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(final String string) {
        this.string = string;
    }

    public int getCursor() {
        return this.cursor;
    }

    public void setCursor(final int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return this.cursor < this.string.length();
    }

    public char peek() {
        return this.string.charAt(this.cursor);
    }

    public void skip() {
        this.cursor++;
    }

    public String getRemaining() {
        return this.string.substring(this.cursor);
    }

    /// The text up to the next space.
    public String readUnquotedString() {
        // Any character but a space is taken; Brigadier's reader stops at the first one outside
        // digits, letters, '_', '-', '.' and '+'.
        final int start = this.cursor;
        while (canRead() && peek() != ' ')
            skip();
        return this.string.substring(start, this.cursor);
    }

    public int readInt() throws CommandSyntaxException {
        final int start = this.cursor;
        final String word = readUnquotedString();
        if (word.isEmpty())
            throw fail(start, "Expected integer");
        try {
            return Integer.parseInt(word);
        } catch (final NumberFormatException e) {
            throw fail(start, "Invalid integer '" + word + "'");
        }
    }

    public float readFloat() throws CommandSyntaxException {
        final int start = this.cursor;
        final String word = readUnquotedString();
        if (word.isEmpty())
            throw fail(start, "Expected float");
        try {
            return Float.parseFloat(word);
        } catch (final NumberFormatException e) {
            throw fail(start, "Invalid float '" + word + "'");
        }
    }

    private CommandSyntaxException fail(final int start, final String message) {
        this.cursor = start;
        return new CommandSyntaxException(message);
    }
}
