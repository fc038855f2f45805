/*
 * Checks that when another dynamic-light mod id is marked installed before boot, a burning mob
 * still gives off flame tongues but none of them carries light.
 */
package org.belnedex.dsurround.effects.particles;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import dev.architectury.platform.Platform;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.world.entity.LivingEntity;

/// A launch with LambDynamicLights installed, which lights burning mobs itself.
class BurningMobLightBlockedTest {

    @Test
    void aBurningMobsFlamesCastNoLight() {
        // Marked before Main.boot, so the start already finds the mod installed.
        Platform.markInstalled("lambdynlights");
        Main.boot();
        final LivingEntity mob = new LivingEntity(Minecraft.getInstance().level) {
        };
        mob.setPos(4.5, 64, 0.5);
        // 100 fire ticks keep the mob burning through the single tick that follows.
        mob.setRemainingFireTicks(100);
        Minecraft.getInstance().level.addEntity(mob);
        Main.tick();

        // Reuses MobHooksTest.particles to pick the FlameTongue particles out of the engine.
        final List<FlameTongue> flames = MobHooksTest.particles(FlameTongue.class);
        assertFalse(flames.isEmpty());
        assertTrue(flames.stream().noneMatch(flame -> flame.carriesLight));
    }
}
