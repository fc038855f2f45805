// Stand-in for Minecraft (not its code): a literal or translatable text with the texts appended to it.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(final String text, final String key, final Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(final Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    public MutableComponent append(final String literal) {
        return append(Component.literal(literal));
    }

    /**
     * The given style replaces the current one here; Minecraft's withStyle merges it over the
     * current style.
     */
    public MutableComponent withStyle(final Style style) {
        this.style = style;
        return this;
    }

    public List<Component> getSiblings() {
        return this.siblings;
    }

    @Override
    public String getString() {
        final StringBuilder sb = new StringBuilder(this.key == null ? this.text : translate());
        for (final Component sibling : this.siblings)
            sb.append(sibling.getString());
        return sb.toString();
    }

    private String translate() {
        final String pattern = Language.getInstance().getOrDefault(this.key);
        final Object[] shown = new Object[this.args.length];
        for (int i = 0; i < shown.length; i++)
            shown[i] = this.args[i] instanceof Component c ? c.getString() : String.valueOf(this.args[i]);
        try {
            return String.format(Locale.ROOT, pattern, shown);
        } catch (final RuntimeException e) {
            return pattern;
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
