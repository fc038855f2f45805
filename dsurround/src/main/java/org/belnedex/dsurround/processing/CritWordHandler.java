/*
 * Keeps a static list of floating words. onClientDamage drops expired entries, picks a spot above
 * the entity, leaned toward the damage source when one is given, and adds a random translated word
 * that lasts SHOWN_TICKS game ticks. render drops expired entries again by the client level's time
 * and draws each word as a camera-facing, see-through, full-bright label. Disconnect empties the
 * list.
 */
package org.belnedex.dsurround.processing;

import java.util.ArrayList;
import java.util.List;

import org.belnedex.dsurround.eventing.IClientDisconnect;
import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shows a short word ("Pow!") above a living entity for a moment when the server reports
 * that it took damage. The words are the lang file's {@code dsurround.critword.N}.
 */
public final class CritWordHandler {

    /**
     * nextInt yields 0 to 7, so the keys looked up run from dsurround.critword.0 to
     * dsurround.critword.7.
     */
    static final int WORD_COUNT = 8;
    static final int SHOWN_TICKS = 20;
    private static final int COLOR = 0xFFFFD040;

    record Word(Component text, Vec3 at, long until) {
    }

    private static final List<Word> WORDS = new ArrayList<>();

    static {
        IClientDisconnect.EVENT.register(client -> WORDS.clear());
    }

    private CritWordHandler() {
    }

    public static void onClientDamage(final LivingEntity entity, @Nullable final Vec3 sourcePos) {
        final long now = entity.level().getGameTime();
        // A word is kept while the game time is at most until; added at tick 100, it lasts through
        // tick 120 and is dropped at 121.
        WORDS.removeIf(w -> w.until() < now);

        Vec3 at = entity.position().add(0, entity.getBbHeight() + 0.25, 0);
        // Lean half a block toward where the hit came from, so the attacker sees the word.
        if (sourcePos != null) {
            final double dx = sourcePos.x - at.x;
            final double dz = sourcePos.z - at.z;
            final double length = Math.sqrt(dx * dx + dz * dz);
            // A source almost straight above or below is skipped, which avoids dividing by near
            // zero. Otherwise dx 3 and dz 4 give a length of 5 and a shift of (0.3, 0, 0.4).
            if (length > 1e-3)
                at = at.add(0.5 * dx / length, 0, 0.5 * dz / length);
        }
        final Component text = Component.translatable("dsurround.critword." + entity.level().random.nextInt(WORD_COUNT));
        WORDS.add(new Word(text, at, now + SHOWN_TICKS));
    }

    /** The words on show. */
    static List<Word> shown() {
        return WORDS;
    }

    public static void render(final PoseStack poseStack, final MultiBufferSource buffers, final Camera camera) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
            return;
        WORDS.removeIf(w -> w.until() < mc.level.getGameTime());

        final Font font = mc.font;
        final Vec3 cam = camera.getPosition();
        for (final Word word : WORDS) {
            poseStack.pushPose();
            poseStack.translate(word.at().x - cam.x, word.at().y - cam.y, word.at().z - cam.z);
            poseStack.mulPose(camera.rotation());
            // Makes each font pixel 1/40 of a block and flips Y, because font coordinates grow
            // downward.
            poseStack.scale(0.025F, -0.025F, 0.025F);
            // Starting at minus half the text width centres the word on its point.
            font.drawInBatch(word.text(), -font.width(word.text()) / 2F, 0, COLOR, false, poseStack.last().pose(), buffers,
                    Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
            poseStack.popPose();
        }
    }
}
