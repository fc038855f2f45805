/*
 * Asks the user to confirm loading a preset: a title header, a centred message with an optional
 * list of changes below it, and a footer of buttons. init builds the layout, registers its
 * widgets, and then calls repositionElements, which sizes the text to the screen before the layout
 * places everything. Every way out, including Escape, reports a yes-or-no answer to the callback,
 * which decides what happens next.
 */
package org.belnedex.dsurround.lib.config.compat;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FittingMultiLineTextWidget;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Modal confirmation screen for loading a preset.
 * <p>
 * When there are no changes to show ({@code changes == null}), a single
 * "Back" button is rendered. Otherwise "Yes"/"No" buttons report the choice
 * to the callback.
 */
public class PresetConfirmScreen extends Screen {
    private static final int SPACING = 8;
    /**
     * Caps the width of both the message and the changes list.
     */
    private static final int LIST_WIDTH = 320;
    private static final int BUTTON_WIDTH = 150;

    private final Component message;
    private final @Nullable Component changes;
    private final BooleanConsumer callback;
    private final HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);

    private MultiLineTextWidget messageWidget;
    /**
     * Stays null when there are no changes, so repositionElements must check it.
     */
    private @Nullable FittingMultiLineTextWidget changesWidget;

    public PresetConfirmScreen(final Component title, final Component message, final @Nullable Component changes, final BooleanConsumer callback) {
        super(title);
        this.message = message;
        this.changes = changes;
        this.callback = callback;
    }

    @Override
    protected void init() {
        this.layout.addTitleHeader(this.title, this.font);
        final LinearLayout contents = this.layout.addToContents(LinearLayout.vertical().spacing(SPACING));
        contents.defaultCellSetting().alignHorizontallyCenter();
        this.messageWidget = contents.addChild(new MultiLineTextWidget(this.message, this.font).setCentered(true));
        // With null changes there is nothing to compare, so no list is created and the footer gets
        // only a Back button.
        if (this.changes != null)
            this.changesWidget = contents.addChild(new FittingMultiLineTextWidget(0, 0, LIST_WIDTH, 0, this.changes, this.font));

        final LinearLayout buttons = this.layout.addToFooter(LinearLayout.horizontal().spacing(SPACING));
        if (this.changes != null) {
            buttons.addChild(Button.builder(CommonComponents.GUI_YES, b -> this.callback.accept(true)).width(BUTTON_WIDTH).build());
            buttons.addChild(Button.builder(CommonComponents.GUI_NO, b -> this.callback.accept(false)).width(BUTTON_WIDTH).build());
        } else {
            buttons.addChild(Button.builder(CommonComponents.GUI_BACK, b -> this.callback.accept(false)).width(BUTTON_WIDTH).build());
        }
        // Runs after every child is added so that each widget in the layout is registered for
        // rendering and input.
        this.layout.visitWidgets(widget -> this.addRenderableWidget(widget));
        // Sets widths and heights before the first frame is drawn.
        this.repositionElements();
    }

    @Override
    protected void repositionElements() {
        // Keeps a margin on each side: a 200-wide screen gives min(320, 184) = 184, and an
        // 800-wide one gives 320.
        final int width = Math.min(LIST_WIDTH, this.width - SPACING * 2);
        this.messageWidget.setMaxWidth(width);
        if (this.changesWidget != null) {
            this.changesWidget.setWidth(width);
            // Gives the list whatever height the message and three gaps leave: content 150 and
            // message 20 give 150 - 20 - 24 = 106, and a negative result is clamped to 0.
            final int room = this.layout.getContentHeight() - this.messageWidget.getHeight() - SPACING * 3;
            this.changesWidget.setHeight(Math.max(0, room));
            this.changesWidget.minimizeHeight();
        }
        // Must follow the size changes so positions use the new heights.
        this.layout.arrangeElements();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        // Does not call super, so the screen does not close itself; the callback receives false
        // and must switch screens.
        this.callback.accept(false);
    }

    @Override
    public Component getNarrationMessage() {
        final MutableComponent narration = CommonComponents.joinForNarration(super.getNarrationMessage(), this.message);
        return this.changes == null ? narration : CommonComponents.joinForNarration(narration, this.changes);
    }
}
