/*
 * Lays out a compass and a watch as one group in a screen margin. The setters record each item's
 * size, place turns those sizes and the chosen position into the centre point of each item, and
 * bottomRightReach reports how far the group extends up from the bottom edge. A width of zero
 * counts as an absent item and drops the gap between the two.
 */
package org.belnedex.dsurround.gui.overlay;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.belnedex.dsurround.config.MarginPosition;
import org.belnedex.dsurround.lib.di.Cacheable;

@Cacheable
public final class MarginLayout {

	static final float EDGE_GAP = 6.0F;
	static final float ITEM_GAP = 6.0F;
	/**
	 * Used instead of EDGE_GAP as the bottom offset when the items sit side by side.
	 */
	static final float HOT_BAR_CLEARANCE = 60.0F;


	private float compassWidth;
	private float compassHeight;
	private float watchWidth;
	private float watchHeight;

	void setCompass(final float width, final float height) {
		this.compassWidth = width;
		this.compassHeight = height;
	}

	void setWatch(final float width, final float height) {
		this.watchWidth = width;
		this.watchHeight = height;
	}

	public float bottomRightReach(final MarginPosition position) {
		if (position != MarginPosition.BOTTOM_RIGHT || (this.compassWidth <= 0 && this.watchWidth <= 0)) {
			return 0;
		}

		// The heights are stacked here, so with both items 20 high the reach is 6 + 20 + 6 + 20 =
		// 52.
		return EDGE_GAP + this.compassHeight + (this.compassWidth > 0 && this.watchWidth > 0 ? ITEM_GAP : 0) + this.watchHeight;
	}


	Placement place(final MarginPosition position, final float guiWidth, final float guiHeight) {
		return place(position, guiWidth, guiHeight, this.compassWidth, this.compassHeight, this.watchWidth, this.watchHeight);
	}

	/**
	 * Returns centre coordinates for each item. For example, side by side at the right with two
	 * 32-wide items on a 400-wide screen, the group is 70 wide, left is 324, the compass X is 340
	 * and the watch X is 378.
	 */
	static Placement place(final
	                       MarginPosition position, final float guiWidth, final float guiHeight, final float compassWidth, final float compassHeight, final float watchWidth, final float watchHeight) {
		final float gap = compassWidth > 0 && watchWidth > 0 ? ITEM_GAP : 0;
		final boolean sideBySide = position.sideBySide();
		final float groupWidth = sideBySide ? compassWidth + gap + watchWidth : Math.max(compassWidth, watchWidth);
		final float groupHeight = sideBySide ? Math.max(compassHeight, watchHeight) : compassHeight + gap + watchHeight;

		final float left = switch (position.horizontal()) {
			case -1 -> EDGE_GAP;
			case 1 -> guiWidth - EDGE_GAP - groupWidth;
			default -> (guiWidth - groupWidth) / 2;
		};
		final float top = switch (position.vertical()) {
			case -1 -> EDGE_GAP;
			case 1 -> guiHeight - (sideBySide ? HOT_BAR_CLEARANCE : EDGE_GAP) - groupHeight;
			default -> (guiHeight - groupHeight) / 2;
		};

		if (sideBySide) {
			final float y = top + groupHeight / 2;
			return new Placement(left + compassWidth / 2, y, left + compassWidth + gap + watchWidth / 2, y);
		}
		return new Placement(alignInColumn(position, left, groupWidth, compassWidth), top + compassHeight / 2,
				alignInColumn(position, left, groupWidth, watchWidth), top + compassHeight + gap + watchHeight / 2);
	}

	/**
	 * A left position hugs the column's left edge and a right position its right edge. Any other
	 * position centres the item in the column.
	 */
	private static float alignInColumn(final MarginPosition position, final float left, final float columnWidth, final float width) {
		return switch (position.horizontal()) {
			case -1 -> left + width / 2;
			case 1 -> left + columnWidth - width / 2;
			default -> left + columnWidth / 2;
		};
	}


	/**
	 * Checks the hotbar slots, from 0 up to the selection size, and then the offhand.
	 */
	static boolean carries(final Player player, final Predicate<ItemStack> matches) {
		final Inventory inventory = player.getInventory();
		for (int slot = 0; slot < Inventory.getSelectionSize(); slot++) {
			if (matches.test(inventory.getItem(slot))) {
				return true;
			}
		}
		return matches.test(player.getOffhandItem());
	}

	record
	Placement(float compassX, float compassY, float watchX, float watchY) {
	}
}
