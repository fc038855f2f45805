// Stand-in for Minecraft (not its code): a kind of block and what it is made of.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final Properties properties;
    private final BlockState defaultState;

    public Block(final String name, final Properties properties) {
        this.properties = properties;
        this.defaultState = new BlockState(this);
        // The game's Block constructor takes only Properties and registers nothing; here the block
        // puts itself in the registry under the given name.
        BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), this);
    }

    public BlockState defaultBlockState() {
        return this.defaultState;
    }

    public Properties properties() {
        return this.properties;
    }

    /// A box in sixteenths of a block.
    public static VoxelShape box(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2) {
        return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    /// What a block is made of: its shape, whether it hides what is behind it, its light,
    /// map colour and fluid.
    public static final class Properties {
        /**
         * The game has no shape property, and its blocks give shapes per state; here one shape
         * serves every state.
         */
        public VoxelShape shape = Shapes.block();
        public boolean occludes = true;
        public boolean air;
        public int lightEmission;
        public MapColor mapColor = MapColor.STONE;
        public Fluid fluid = Fluids.EMPTY;

        public static Properties of() {
            return new Properties();
        }

        public Properties shape(final VoxelShape shape) {
            this.shape = shape;
            return this;
        }

        public Properties noOcclusion() {
            this.occludes = false;
            return this;
        }

        public Properties air() {
            this.air = true;
            this.occludes = false;
            this.shape = Shapes.empty();
            this.mapColor = MapColor.NONE;
            return this;
        }

        public Properties lightLevel(final int light) {
            this.lightEmission = light;
            return this;
        }

        public Properties mapColor(final MapColor color) {
            this.mapColor = color;
            return this;
        }

        public Properties liquid(final Fluid fluid) {
            this.fluid = fluid;
            this.occludes = false;
            this.shape = Shapes.empty();
            return this;
        }
    }
}
