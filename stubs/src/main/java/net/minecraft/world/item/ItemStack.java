// Stand-in for Minecraft (not its code): a stack of one item kind with its data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private final int count;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(final Item item) {
        this(item, 1);
    }

    public ItemStack(final Item item, final int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : this.item;
    }

    public boolean is(final Item item) {
        return getItem() == item;
    }

    public boolean is(final TagKey<Item> tag) {
        return tag.contains(BuiltInRegistries.ITEM.getKey(getItem()));
    }

    public boolean isEmpty() {
        return this.count <= 0 || this.item == Items.AIR;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(final DataComponentType<? extends T> type) {
        // An unset component gives null here, while Minecraft falls back to the item kind's
        // default components.
        return (T) this.components.get(type);
    }

    public <T> void set(final DataComponentType<? super T> type, final T value) {
        this.components.put(type, value);
    }
}
