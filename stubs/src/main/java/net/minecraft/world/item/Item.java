// Stand-in for Minecraft (not its code): an item kind, registered by its name.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Item {
    public Item(final String name) {
        BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), this);
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this).toString();
    }
}
