// Stand-in for Minecraft (not its code): a block in place, answering from its block's properties.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(final Block block) {
        this(block, Map.of());
    }

    private BlockState(final Block block, final Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public boolean hasProperty(final Property<?> property) {
        return this.values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(final Property<T> property) {
        final Comparable<?> value = this.values.get(property);
        if (value == null)
            throw new IllegalArgumentException(this + " has no " + property.getName());
        return (T) value;
    }

    /**
     * The game rejects a property the block does not declare and returns one shared state per set
     * of values; this adds any property and makes a new object each time, so equal states fail ==.
     */
    public <T extends Comparable<T>> BlockState setValue(final Property<T> property, final T value) {
        final Map<Property<?>, Comparable<?>> changed = new HashMap<>(this.values);
        changed.put(property, value);
        return new BlockState(this.block, changed);
    }

    public Block getBlock() {
        return this.block;
    }

    public boolean is(final Block block) {
        return this.block == block;
    }

    public boolean is(final TagKey<Block> tag) {
        return tag.contains(BuiltInRegistries.BLOCK.getKey(this.block));
    }

    public boolean isAir() {
        return this.block.properties().air;
    }

    public boolean isSolid() {
        return !this.block.properties().shape.isEmpty();
    }

    public boolean blocksMotion() {
        return isSolid();
    }

    public boolean canOcclude() {
        return this.block.properties().occludes;
    }

    public int getLightEmission() {
        return this.block.properties().lightEmission;
    }

    public FluidState getFluidState() {
        return this.block.properties().fluid.defaultFluidState();
    }

    public MapColor getMapColor(final BlockGetter level, final BlockPos pos) {
        return this.block.properties().mapColor;
    }

    public VoxelShape getShape(final BlockGetter level, final BlockPos pos) {
        return this.block.properties().shape;
    }

    public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos) {
        return this.block.properties().shape;
    }

    /// Whether the shape covers the whole face on that side.
    public boolean isFaceSturdy(final BlockGetter level, final BlockPos pos, final Direction face) {
        // Only a single box that reaches and spans the face counts; the game tests the whole
        // shape, so a face covered by two boxes together gives a different answer.
        for (final AABB b : getCollisionShape(level, pos).toAabbs()) {
            final double at = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? b.max(face.getAxis()) : b.min(face.getAxis());
            final boolean onFace = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? at >= 1 : at <= 0;
            final boolean covers = switch (face.getAxis()) {
                case X -> b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case Y -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case Z -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1;
            };
            if (onFace && covers)
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return this.block.toString();
    }
}
