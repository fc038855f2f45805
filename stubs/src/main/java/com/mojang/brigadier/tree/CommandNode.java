// Stand-in for Mojang's brigadier (not its code): a node of the command tree.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class CommandNode<S> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    private final Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(final Command<S> command, final Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /// Reads this node's word at the reader, or throws; the parsed value, if any.
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;

    public Command<S> getCommand() {
        return this.command;
    }

    public boolean canUse(final S source) {
        return this.requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren() {
        return this.children;
    }

    public CommandNode<S> getChild(final String name) {
        for (final CommandNode<S> child : this.children)
            if (child.getName().equals(name))
                return child;
        return null;
    }

    public void addChild(final CommandNode<S> node) {
        final CommandNode<S> existing = getChild(node.getName());
        // When the name exists, only the new node's children are merged and its command is
        // dropped; Brigadier's node takes the new command too.
        if (existing == null)
            this.children.add(node);
        else
            for (final CommandNode<S> grandChild : node.getChildren())
                existing.addChild(grandChild);
    }
}
