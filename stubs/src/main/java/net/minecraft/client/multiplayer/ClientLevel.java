// Stand-in for Minecraft (not its code): the client's world; it keeps the particles and sounds it
// was given, as the particle engine and the sound manager would get them.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private DimensionSpecialEffects effects = DimensionSpecialEffects.OVERWORLD;
    private int skyFlashTime;
    private final List<AddedParticle> particles = new ArrayList<>();
    private final List<PlayedSound> sounds = new ArrayList<>();
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public DimensionSpecialEffects effects() {
        return this.effects;
    }

    public void setEffects(final DimensionSpecialEffects effects) {
        this.effects = effects;
    }

    /// The client world's own entity add, as in the game, where the bolts it is sent arrive.
    @Override
    public void addEntity(final Entity entity) {
        super.addEntity(entity);
    }

    public int getSkyFlashTime() {
        return this.skyFlashTime;
    }

    public void setSkyFlashTime(final int skyFlashTime) {
        this.skyFlashTime = skyFlashTime;
    }

    public void addParticle(final ParticleOptions options, final double x, final double y, final double z, final double xd, final double yd, final double zd) {
        this.particles.add(new AddedParticle(options, x, y, z));
        Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, xd, yd, zd);
    }

    public void playLocalSound(final double x, final double y, final double z, final SoundEvent sound, final SoundSource source, final float volume, final float pitch, final boolean distanceDelay) {
        this.sounds.add(new PlayedSound(sound, source, x, y, z, volume, pitch));
    }

    public List<AddedParticle> particles() {
        return this.particles;
    }

    public List<PlayedSound> sounds() {
        return this.sounds;
    }

    public record AddedParticle(ParticleOptions options, double x, double y, double z) {
    }

    public record PlayedSound(SoundEvent sound, SoundSource source, double x, double y, double z, float volume, float pitch) {
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return this.chunkSource;
    }

    /// Would tell the level renderer to redraw the block's section.
    @Override
    public void sendBlockUpdated(final BlockPos pos, final BlockState oldState, final BlockState newState, final int flags) {
    }

    /// A chunk came in from the server.
    public void onChunkLoaded(final ChunkPos chunkPos) {
    }
}
