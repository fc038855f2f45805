/*
 * Checks the critical-hit words. A damage event packet for a living entity adds one word to
 * CritWordHandler's shown list, placed just above the entity and ending in "!", and the word is
 * gone after SHOWN_TICKS + 1 ticks. A hit with a source position moves the word toward it, leaving
 * the world clears the list, and a dead entity gets no word.
 */
package org.belnedex.dsurround.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.locale.Language;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

class CritWordHandlerTest {

    private LivingEntity mob;

    @BeforeEach
    void boot() {
        Main.boot();
        // shown() is reached statically, so it is cleared and each test counts only its own words.
        CritWordHandler.shown().clear();
        final Minecraft mc = Minecraft.getInstance();
        // A fresh mob at (4, 64, 0) is added for each test.
        this.mob = new LivingEntity(mc.level) {
        };
        this.mob.setPos(4, 64, 0);
        mc.level.addEntity(this.mob);
    }

    private void damage(final Optional<Vec3> source) {
        // An empty source sends a hit with no source position; the client handles the packet as if
        // it came from the server.
        Minecraft.getInstance().getConnection().handleDamageEvent(new ClientboundDamageEventPacket(this.mob.getId(), source));
    }

    @Test
    void damageOnALivingEntityShowsAWordAboveItForAMoment() {
        damage(Optional.empty());

        assertEquals(1, CritWordHandler.shown().size());
        final var word = CritWordHandler.shown().getFirst();
        assertTrue(word.text().getString().endsWith("!"), word.text().getString());
        // The words are translated: at least the first key, dsurround.critword.0, is in the loaded
        // language.
        assertTrue(Language.getInstance().has("dsurround.critword.0"));
        // The word sits 0.25 blocks above the top of the mob's bounding box, on its x and z.
        assertEquals(0, word.at().distanceTo(this.mob.position().add(0, this.mob.getBbHeight() + 0.25, 0)), 1e-9);

        // After SHOWN_TICKS + 1 ticks the word has outlived its time on screen.
        for (int i = 0; i <= CritWordHandler.SHOWN_TICKS; i++)
            Main.tick();
        assertTrue(CritWordHandler.shown().isEmpty());
    }

    @Test
    void theWordLeansTowardTheSourceOfTheHit() {
        damage(Optional.of(new Vec3(0, 64, 0)));

        // The mob is at x = 4 and the hit came from x = 0, so the word has moved 0.5 toward the
        // source, to 3.5.
        assertEquals(3.5, CritWordHandler.shown().getFirst().at().x, 1e-9);
    }

    @Test
    void leavingTheWorldForgetsItsWords() {
        damage(Optional.empty());
        // Booting again leaves the world, and one tick lets the handler drop the old world's
        // words.
        Main.boot();
        Main.tick();

        assertTrue(CritWordHandler.shown().isEmpty());
    }

    @Test
    void damageOnADeadEntityShowsNothing() {
        // Health 0 makes the mob dead before the packet arrives.
        this.mob.setHealth(0F);
        damage(Optional.empty());

        assertTrue(CritWordHandler.shown().isEmpty());
    }
}
