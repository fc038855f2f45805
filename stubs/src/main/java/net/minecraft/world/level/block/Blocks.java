// Stand-in for Minecraft (not its code): the blocks the launcher and the tests build with.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {
    public static final Block AIR = new Block("air", Block.Properties.of().air());
    public static final Block VOID_AIR = new Block("void_air", Block.Properties.of().air());
    public static final Block CAVE_AIR = new Block("cave_air", Block.Properties.of().air());
    public static final Block STONE = new Block("stone", Block.Properties.of());
    public static final Block DIRT = new Block("dirt", Block.Properties.of().mapColor(MapColor.DIRT));
    public static final Block GRASS_BLOCK = new Block("grass_block", Block.Properties.of().mapColor(MapColor.GRASS));
    public static final Block SAND = new Block("sand", Block.Properties.of().mapColor(MapColor.SAND));
    public static final Block RED_SAND = new Block("red_sand", Block.Properties.of().mapColor(MapColor.COLOR_ORANGE));
    public static final Block GLASS = new Block("glass", Block.Properties.of().noOcclusion().mapColor(MapColor.NONE));
    /**
     * One fixed north–south pane; the game's pane shape follows its connections.
     */
    public static final Block GLASS_PANE = new Block("glass_pane", Block.Properties.of().noOcclusion().mapColor(MapColor.NONE).shape(Block.box(7, 0, 0, 9, 16, 16)));
    public static final Block OAK_LEAVES = new Block("oak_leaves", Block.Properties.of().noOcclusion().mapColor(MapColor.PLANT));
    public static final Block OAK_PLANKS = new Block("oak_planks", Block.Properties.of().mapColor(MapColor.WOOD));
    public static final Block OAK_SLAB = new Block("oak_slab", Block.Properties.of().noOcclusion().mapColor(MapColor.WOOD).shape(Block.box(0, 0, 0, 16, 8, 16)));
    /**
     * The 24-high box is both outline and collision here; in the game only the collision is that
     * tall.
     */
    public static final Block OAK_FENCE = new Block("oak_fence", Block.Properties.of().noOcclusion().mapColor(MapColor.WOOD).shape(Block.box(6, 0, 6, 10, 24, 10)));
    public static final Block OAK_FENCE_GATE = new Block("oak_fence_gate", Block.Properties.of().noOcclusion().mapColor(MapColor.WOOD).shape(Block.box(0, 0, 6, 16, 24, 10)));
    public static final Block COBBLESTONE_WALL = new Block("cobblestone_wall", Block.Properties.of().noOcclusion().shape(Block.box(4, 0, 4, 12, 24, 12)));
    public static final Block SNOW = new Block("snow", Block.Properties.of().noOcclusion().mapColor(MapColor.SNOW).shape(Block.box(0, 0, 0, 16, 2, 16)));
    public static final Block SNOW_BLOCK = new Block("snow_block", Block.Properties.of().mapColor(MapColor.SNOW));
    public static final Block ICE = new Block("ice", Block.Properties.of().noOcclusion().mapColor(MapColor.WATER));
    public static final Block WATER = new Block("water", Block.Properties.of().liquid(Fluids.WATER).mapColor(MapColor.WATER));
    public static final Block LAVA = new Block("lava", Block.Properties.of().liquid(Fluids.LAVA).lightLevel(15).mapColor(MapColor.COLOR_ORANGE));
    /**
     * An empty shape, so isSolid is false; the game's torch has a small outline box and no
     * collision.
     */
    public static final Block TORCH = new Block("torch", Block.Properties.of().noOcclusion().shape(Shapes.empty()).lightLevel(14));
    public static final Block GLOWSTONE = new Block("glowstone", Block.Properties.of().lightLevel(15));
    public static final Block MAGMA_BLOCK = new Block("magma_block", Block.Properties.of().lightLevel(3));

    private Blocks() {
    }
}
