// Stand-in for Minecraft (not its code): the fluid in a block, always a full source here.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public class FluidState {
    private final Fluid type;

    FluidState(final Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return this.type;
    }

    public boolean isEmpty() {
        return this.type == Fluids.EMPTY;
    }

    public boolean is(final TagKey<Fluid> tag) {
        return tag.contains(BuiltInRegistries.FLUID.getKey(this.type));
    }

    public boolean is(final Fluid fluid) {
        return this.type == fluid;
    }

    public float getHeight(final BlockGetter level, final BlockPos pos) {
        // Always 8/9 for any fluid; the game gives 1 when the same fluid lies above.
        return isEmpty() ? 0F : 8F / 9F;
    }

    public float getOwnHeight() {
        return isEmpty() ? 0F : 8F / 9F;
    }
}
