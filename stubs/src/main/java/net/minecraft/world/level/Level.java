// Stand-in for Minecraft (not its code): a world that holds what the launcher or a test puts there.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public final RandomSource random = RandomSource.create();

    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private long gameTime;
    private long dayTime;
    private float rainLevel;
    private float thunderLevel;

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

    public BlockState getBlockState(final BlockPos pos) {
        return this.blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlockAndUpdate(final BlockPos pos, final BlockState state) {
        this.blocks.put(pos, state);
        return true;
    }

    public long getGameTime() {
        return this.gameTime;
    }

    public long getDayTime() {
        return this.dayTime;
    }

    public void setDayTime(final long dayTime) {
        this.dayTime = dayTime;
    }

    public float getRainLevel(final float partialTick) {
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
