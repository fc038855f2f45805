// Stand-in for Minecraft (not its code): a sound, known by its id.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(final Identifier location) {
        return new SoundEvent(location);
    }

    public ResourceLocation getLocation() {
        return ResourceLocation.fromNamespaceAndPath(this.location.getNamespace(), this.location.getPath());
    }
}
