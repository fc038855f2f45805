// Stand-in for Minecraft (not its code): a world that holds what the launcher or a test puts there
// (blocks over a flat ground, biomes, entities, weather and time) and answers from it.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public abstract class Level implements BlockAndTintGetter {
    private static final int MAX_LIGHT = 15;

    public final RandomSource random = RandomSource.create();

    public RandomSource getRandom() {
        return this.random;
    }

    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final Long2IntOpenHashMap columnTops = new Long2IntOpenHashMap();
    private final LongOpenHashSet emitters = new LongOpenHashSet();
    private final Long2ObjectOpenHashMap<Holder<Biome>> biomes = new Long2ObjectOpenHashMap<>();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final LevelChunk chunk = new LevelChunk(this);
    private final ChunkSource chunkSource = new ChunkSource();
    private Holder<Biome> defaultBiome;
    private DimensionType dimensionType = DimensionType.OVERWORLD;
    private int groundLevel = 64;
    private BlockState surface = Blocks.GRASS_BLOCK.defaultBlockState();
    private long gameTime;
    private long dayTime;
    private float rainLevel;
    private float thunderLevel;

    protected Level() {
        this.columnTops.defaultReturnValue(Integer.MIN_VALUE);
        this.defaultBiome = registerBiome(ResourceLocation.withDefaultNamespace("plains"),
                new Biome(new Biome.ClimateSettings(true, 0.8F, Biome.TemperatureModifier.NONE, 0.4F), BiomeSpecialEffects.PLAIN, EnvironmentAttributeMap.EMPTY));
    }

    // Blocks: a flat ground (the surface block on top of stone) below the ground level, and what was set.

    /// The ground's top is Y `groundLevel - 1`, made of `surface` over stone.
    public void setGround(final int groundLevel, final BlockState surface) {
        this.groundLevel = groundLevel;
        this.surface = surface;
    }

    public boolean setBlockAndUpdate(final BlockPos pos, final BlockState state) {
        final BlockState old = getBlockState(pos);
        final long key = pos.asLong();
        this.blocks.put(key, state);
        if (state.getLightEmission() > 0)
            this.emitters.add(key);
        else
            this.emitters.remove(key);
        final long column = columnKey(pos.getX(), pos.getZ());
        this.columnTops.put(column, Math.max(this.columnTops.get(column), pos.getY()));
        // The light engine tells the chunks which kind of light changed in the block's section.
        final SectionPos section = new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
        if (old.canOcclude() != state.canOcclude())
            getChunkSource().onLightUpdate(LightLayer.SKY, section);
        if (old.canOcclude() != state.canOcclude() || old.getLightEmission() != state.getLightEmission())
            getChunkSource().onLightUpdate(LightLayer.BLOCK, section);
        sendBlockUpdated(pos, old, state, 3);
        // Always true here, even outside the build height or for an unchanged state; the game
        // returns false in those cases.
        return true;
    }

    /// Tells the renderer that the block changed.
    public void sendBlockUpdated(final BlockPos pos, final BlockState oldState, final BlockState newState, final int flags) {
    }

    public ChunkSource getChunkSource() {
        return this.chunkSource;
    }

    @Override
    public BlockState getBlockState(final BlockPos pos) {
        if (isOutsideBuildHeight(pos))
            return Blocks.VOID_AIR.defaultBlockState();
        final BlockState set = this.blocks.get(pos.asLong());
        if (set != null)
            return set;
        if (pos.getY() >= this.groundLevel)
            return Blocks.AIR.defaultBlockState();
        return pos.getY() == this.groundLevel - 1 ? this.surface : Blocks.STONE.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(final BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(final BlockPos pos) {
        // Always null here, as no block entities are kept; the game returns the one at the
        // position.
        return null;
    }

    /// One above the highest block of the column that the heightmap counts.
    public int getHeight(final Heightmap.Types type, final int x, final int z) {
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = Math.max(this.columnTops.get(columnKey(x, z)), this.groundLevel - 1); y >= getMinBuildHeight(); y--)
            if (type.isOpaque().test(getBlockState(pos.set(x, y, z))))
                return y + 1;
        return getMinBuildHeight();
    }

    @Override
    public int getHeight() {
        // Fixed here whatever the dimension type is; the game reads the height and the minimum
        // build height from the dimension type.
        return 384;
    }

    @Override
    public int getMinBuildHeight() {
        return -64;
    }

    public int getSeaLevel() {
        return 63;
    }

    /**
     * Every chunk counts as present here; the game answers from the chunks its chunk source holds.
     */
    public boolean hasChunk(final int chunkX, final int chunkZ) {
        return true;
    }

    public boolean isLoaded(final BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    /**
     * The same single chunk object is returned here for every coordinate.
     */
    public LevelChunk getChunk(final int chunkX, final int chunkZ) {
        return this.chunk;
    }

    // Light: sky light is full where nothing occludes the sky above; both kinds spread
    // through blocks that do not occlude, one level less per block.

    @Override
    public int getBrightness(final LightLayer layer, final BlockPos pos) {
        if (layer == LightLayer.SKY && !this.dimensionType.hasSkyLight())
            return 0;
        if (layer == LightLayer.BLOCK && this.surface.getLightEmission() == 0 && !emitterNear(pos))
            return 0;
        final ArrayDeque<long[]> queue = new ArrayDeque<>();
        final LongOpenHashSet seen = new LongOpenHashSet();
        queue.add(new long[] { pos.asLong(), 0 });
        seen.add(pos.asLong());
        int best = 0;
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        while (!queue.isEmpty()) {
            final long[] next = queue.poll();
            final int distance = (int) next[1];
            if (MAX_LIGHT - distance <= best)
                break;
            at.set(BlockPos.getX(next[0]), BlockPos.getY(next[0]), BlockPos.getZ(next[0]));
            final BlockState state = getBlockState(at);
            // Light here passes through any block that does not occlude, one level less per step;
            // the game's light engine also lets partly opaque blocks dim it by more.
            final int source = layer == LightLayer.SKY ? (at.getY() >= skyTop(at.getX(), at.getZ()) ? MAX_LIGHT : 0) : state.getLightEmission();
            best = Math.max(best, source - distance);
            if (distance > 0 && state.canOcclude())
                continue;
            for (final Direction d : Direction.values()) {
                final long neighbour = BlockPos.asLong(at.getX() + d.getStepX(), at.getY() + d.getStepY(), at.getZ() + d.getStepZ());
                if (seen.add(neighbour))
                    queue.add(new long[] { neighbour, distance + 1 });
            }
        }
        return Math.max(best, 0);
    }

    /// Whether nothing stands above the position.
    public boolean canSeeSky(final BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
    }

    /// Whether a block set in the world gives light close enough to reach the position.
    private boolean emitterNear(final BlockPos pos) {
        for (final long at : this.emitters)
            if (Math.abs(BlockPos.getX(at) - pos.getX()) + Math.abs(BlockPos.getY(at) - pos.getY()) + Math.abs(BlockPos.getZ(at) - pos.getZ()) < MAX_LIGHT)
                return true;
        return false;
    }

    /// One above the highest block of the column that occludes the sky.
    private int skyTop(final int x, final int z) {
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = Math.max(this.columnTops.get(columnKey(x, z)), this.groundLevel - 1); y >= getMinBuildHeight(); y--)
            if (getBlockState(pos.set(x, y, z)).canOcclude())
                return y + 1;
        return getMinBuildHeight();
    }

    // Biomes: one default, and any set per column; all registered by id.

    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    public Holder<Biome> registerBiome(final ResourceLocation id, final Biome biome) {
        return Holder.direct(this.registryAccess.lookupOrThrow(Registries.BIOME).register(id, biome));
    }

    /**
     * Biomes here are kept per column, so Y has no effect; the game stores them per 4 by 4 by 4
     * cell.
     */
    public Holder<Biome> getBiome(final BlockPos pos) {
        final Holder<Biome> set = this.biomes.get(columnKey(pos.getX(), pos.getZ()));
        return set == null ? this.defaultBiome : set;
    }

    public void setBiome(final int x, final int z, final Holder<Biome> biome) {
        this.biomes.put(columnKey(x, z), biome);
    }

    public void setDefaultBiome(final Holder<Biome> biome) {
        this.defaultBiome = biome;
    }

    public DimensionType dimensionType() {
        return this.dimensionType;
    }

    public void setDimensionType(final DimensionType dimensionType) {
        this.dimensionType = dimensionType;
    }

    private static long columnKey(final int x, final int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }

    // Entities.

    public Entity getEntity(final int id) {
        return this.entities.get(id);
    }

    public void addEntity(final Entity entity) {
        entity.setLevel(this);
        this.entities.put(entity.getId(), entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return this.entities.values();
    }

    // Time and weather.

    public long getGameTime() {
        return this.gameTime;
    }

    public long getDayTime() {
        return this.dayTime;
    }

    public void setDayTime(final long dayTime) {
        this.dayTime = dayTime;
    }

    /// The sun's angle as a share of a turn, 0 at noon.
    public float getTimeOfDay(final float partialTick) {
        final double d = (this.dayTime / 24000.0 - 0.25) - Math.floor(this.dayTime / 24000.0 - 0.25);
        final double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    public int getMoonPhase() {
        return (int) Math.floorMod(this.dayTime / 24000L, 8L);
    }

    public float getRainLevel(final float partialTick) {
        // The partial tick is ignored here; the game blends the previous tick's level into the
        // current one.
        return this.rainLevel;
    }

    public void setRainLevel(final float level) {
        this.rainLevel = level;
    }

    public float getThunderLevel(final float partialTick) {
        return this.thunderLevel * getRainLevel(partialTick);
    }

    public void setThunderLevel(final float level) {
        this.thunderLevel = level;
    }

    public boolean isRaining() {
        return getRainLevel(1F) > 0.2F;
    }

    public boolean isThundering() {
        return getThunderLevel(1F) > 0.9F;
    }

    /// One game tick: time moves on and removed entities leave.
    public void tick() {
        this.gameTime++;
        this.dayTime++;
        this.entities.values().removeIf(Entity::isRemoved);
    }
}
