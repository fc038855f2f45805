// Stand-in for Minecraft (not its code): a button that runs its action when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(final int width, final int height, final Component message, final OnPress onPress) {
        super(0, 0, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(final Component message, final OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        this.onPress.onPress(this);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int width = 150;
        private int height = 20;

        Builder(final Component message, final OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder width(final int width) {
            this.width = width;
            return this;
        }

        public Builder size(final int width, final int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Minecraft's builder can also set a position, tooltip and narration; this one cannot, so
         * every button starts at 0,0.
         */
        public Button build() {
            return new Button(this.width, this.height, this.message, this.onPress);
        }
    }
}
