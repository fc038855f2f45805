// Stand-in for Mojang's brigadier (not its code): a command line that does not parse or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(final String message) {
        super(message, null, false, false);
    }
}
