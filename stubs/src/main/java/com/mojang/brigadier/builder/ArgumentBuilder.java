// Stand-in for Mojang's brigadier (not its code): builds a command node and its children.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    protected abstract T getThis();

    public T then(final ArgumentBuilder<S, ?> argument) {
        // The child is built only when this one is; Brigadier builds it here, so later changes to
        // it are not seen.
        this.arguments.add(argument);
        return getThis();
    }

    public T executes(final Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(final Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public Command<S> getCommand() {
        return this.command;
    }

    public Predicate<S> getRequirement() {
        return this.requirement;
    }

    protected <N extends CommandNode<S>> N withChildren(final N node) {
        for (final ArgumentBuilder<S, ?> argument : this.arguments)
            node.addChild(argument.build());
        return node;
    }

    public abstract CommandNode<S> build();
}
