// Stand-in for Minecraft (not its code): a kind of fluid.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Fluid {
    private final FluidState defaultState;

    public Fluid(final String name) {
        this.defaultState = new FluidState(this);
        // Registers itself; Minecraft registers fluids in Fluids instead.
        BuiltInRegistries.FLUID.register(ResourceLocation.withDefaultNamespace(name), this);
    }

    public FluidState defaultFluidState() {
        return this.defaultState;
    }
}
