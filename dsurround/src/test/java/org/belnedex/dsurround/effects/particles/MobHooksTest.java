/*
 * Boots the launcher's world before each test and adds a bare living mob at (4.5, 64, 0.5). Each
 * test drives the mob through death or burning, then reads the particle engine's live particles to
 * see which effect classes appeared. Every test first asserts that its optional hook reports
 * APPLIED.
 */
package org.belnedex.dsurround.effects.particles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityEvent;
import net.minecraft.world.entity.LivingEntity;

import org.belnedex.dsurround.mixinutils.OptionalHook;

/// A mob in the launcher's world: its death and its burning.
class MobHooksTest {

    private LivingEntity mob;

    @BeforeEach
    void boot() {
        Main.boot();
        // An anonymous subclass with no overrides gives a plain mob for the hooks to act on.
        this.mob = new LivingEntity(Minecraft.getInstance().level) {
        };
        this.mob.setPos(4.5, 64, 0.5);
        Minecraft.getInstance().level.addEntity(this.mob);
    }

    static <T> List<T> particles(final Class<T> kind) {
        // Filters the engine's particles by class and casts them, returning a typed list;
        // BurningMobLightBlockedTest uses it as well.
        return Minecraft.getInstance().particleEngine.particles().stream().filter(kind::isInstance).map(kind::cast).toList();
    }

    @Test
    void aMobThatDiesLeavesDarkMistOverItsBody() {
        // The entity classes were loaded before the start's check.
        assertEquals(OptionalHook.Status.APPLIED, OptionalHook.DEATH_PUFFS.status());
        // The DEATH event is handled on the client mob directly, and every mist particle must lie
        // within 2 blocks of the body.
        this.mob.handleEntityEvent(EntityEvent.DEATH);

        assertFalse(this.mob.isAlive());
        final List<DeathMist> mist = particles(DeathMist.class);
        assertFalse(mist.isEmpty());
        assertTrue(mist.stream().allMatch(p -> p.getPos().distanceTo(this.mob.position()) < 2));
    }

    @Test
    void aBurningMobGivesOffLitFlamesInPlaceOfVanillasFire() {
        assertEquals(OptionalHook.Status.APPLIED, OptionalHook.BURNING_ENTITIES.status());
        this.mob.setRemainingFireTicks(100);
        // One tick lets the burning mob give off its flames.
        Main.tick();
        final List<FlameTongue> flames = particles(FlameTongue.class);
        assertFalse(flames.isEmpty());
        assertTrue(flames.stream().allMatch(flame -> flame.carriesLight));

        // Drawn again before the next tick, it gives off no more flames.
        final EntityRenderState state = new EntityRenderState();
        // The render state is extracted once more with partial tick 0. displayFireAnimation stays
        // false and the flame count is unchanged, so drawing shows no vanilla fire and adds no
        // flames.
        new EntityRenderer<Entity, EntityRenderState>().extractRenderState(this.mob, state, 0F);
        assertFalse(state.displayFireAnimation);
        assertEquals(flames.size(), particles(FlameTongue.class).size());
    }
}
