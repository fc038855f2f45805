/*
 * Draws a centred countdown at the top of the screen while the profiler is waiting or recording,
 * in amber or red respectively. The formatted text and its pixel width are cached. They are
 * rebuilt only when the state or the remaining seconds change, so frames within the same second
 * reuse them.
 */
package org.belnedex.dsurround.gui.overlay;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.profiling.Profiler;

public class ProfileOverlay extends AbstractOverlay {

	private static final int WAITING_COLOR = 0xFFFFC040; // Warm amber
	private static final int RECORDING_COLOR = 0xFFFF5050; // Recording red
	private static final int TOP = 2; // Pixels from the top of the screen

	private Profiler.State shownState = Profiler.State.IDLE;
	/**
	 * Together with a null shown, this forces the text to be built on the first visible frame.
	 */
	private long shownSeconds = -1;
	@Nullable
	private FormattedCharSequence shown;
	private int shownWidth;

	@Override
	public void render(final GuiGraphics context, final float partialTick) {
		final Profiler.State state = Profiler.state();
		if (state == Profiler.State.IDLE) {
			return;
		}

		final long left = Profiler.secondsLeft();
		final Font font = GameUtils.getTextRenderer();

		if (this.shown == null || state != this.shownState || left != this.shownSeconds) {
			// Formats minutes and zero-padded seconds, so 75 gives 1:15 and 65 gives 1:05.
			final String time = (left / 60) + ":" + (left % 60 < 10 ? "0" : "") + (left % 60);
			final MutableComponent text = state == Profiler.State.WAITING
					? Component.translatable("dsurround.profile.overlay.waiting", time)
					: Component.translatable("dsurround.profile.overlay.recording", time);

			this.shown = text.getVisualOrderText();
			this.shownWidth = font.width(this.shown);
			this.shownState = state;
			this.shownSeconds = left;
		}

		final int color = state == Profiler.State.WAITING ? WAITING_COLOR : RECORDING_COLOR;
		// Centring uses the cached width, which always matches the cached text.
		context.drawString(font, this.shown, (context.guiWidth() - this.shownWidth) / 2, TOP, color);
	}
}
