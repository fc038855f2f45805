// Stand-in for Minecraft (not its code): the texts the game's screens share.
package net.minecraft.network.chat;

public final class CommonComponents {
    /**
     * Literal English here; the game's are translatable keys.
     */
    public static final Component GUI_YES = Component.literal("Yes");
    public static final Component GUI_NO = Component.literal("No");
    public static final Component GUI_BACK = Component.literal("Back");

    private CommonComponents() {
    }

    public static MutableComponent joinForNarration(final Component... parts) {
        final MutableComponent joined = Component.empty();
        for (int i = 0; i < parts.length; i++)
            joined.append(i == 0 ? "" : ". ").append(parts[i]);
        return joined;
    }
}
