/*
 * Mixin accessor that exposes the decorations field of MapItemSavedData as a string-keyed map.
 */
package org.belnedex.dsurround.mixins.core;

import java.util.Map;

import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MapItemSavedData.class)
public interface MixinMapItemSavedData {
    /**
     * Mixin generates the getter body; callers reach it by casting map data to this interface.
     */
    @Accessor("decorations")
    Map<String, MapDecoration> dsurround_getDecorations();
}
