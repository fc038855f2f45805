/*
 * Turns a block effect request into at most one particle: the supplier builds it from the level,
 * block state, position and randomizer, and produceImpl passes any non-null result to addParticle
 * and counts it. The result is always an empty Optional, so no block effect is kept. One static
 * counter is shared by every instance.
 */
package org.belnedex.dsurround.effects.blocks.producers;

import java.util.Optional;

import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.effects.IBlockEffect;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.random.IRandomizer;
import org.belnedex.dsurround.lib.scripting.Script;
import org.belnedex.dsurround.runtime.IConditionEvaluator;

public class BlockParticleEffectProducer extends BlockEffectProducer {

    /**
     * Running total of particles added, which only grows.
     */
    private static int spawned;

    @FunctionalInterface
    public interface IParticleSupplier {
        /**
         * May return null to skip spawning on this call.
         */
        @Nullable
        Particle create(Level level, BlockState state, BlockPos pos, IRandomizer random);
    }

    private final IParticleSupplier supplier;

    public BlockParticleEffectProducer(Script useScript, Script enableScript, final IParticleSupplier particleSupplier) {
        super(useScript, enableScript);
        this.supplier = particleSupplier;
    }

    public BlockParticleEffectProducer(IConditionEvaluator evaluator, Script useScript, Script enableScript, final IParticleSupplier particleSupplier) {
        super(evaluator, useScript, enableScript);
        this.supplier = particleSupplier;
    }

    @Override
    protected final Optional<IBlockEffect> produceImpl(Level level, BlockState state, BlockPos pos, IRandomizer random) {

        final Particle particle = this.supplier.create(level, state, pos, random);
        // A null particle is neither added nor counted.
        if (particle != null) {
            this.addParticle(particle);
            spawned++;
        }

        return Optional.empty();
    }

    public static int spawned() {
        return spawned;
    }

    /**
     * Subclasses can override this to route particles elsewhere, and the counter still increments.
     */
    protected void addParticle(final Particle particle) {
        GameUtils.getParticleManager().add(particle);
    }
}
