// Stand-in for Mojang's brigadier (not its code): the source and the parsed arguments of a command run.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(final S source, final Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return this.source;
    }

    public <V> V getArgument(final String name, final Class<V> type) {
        final Object value = this.arguments.get(name);
        if (value == null)
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // Wrong type: ClassCastException here, IllegalArgumentException in brigadier.
        return type.cast(value);
    }
}
