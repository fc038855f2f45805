/*
 * Checks the dynamic cloud handler through the running client. Rain raises the cloud coverage, and
 * each frame fills the cloud sections instead of letting vanilla's cloud renderer draw. A forced
 * cover and thickness override the weather until cleared, while Nether effects empty the sections
 * and hand the clouds back to vanilla. The helpers read the handler from the container, its
 * private sections field by reflection, vanilla's frame count, and the Clouds line of the
 * diagnostics.
 */
package org.belnedex.dsurround.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;

import org.belnedex.dsurround.effects.clouds.CloudSections;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.eventing.ICollectDiagnostics;
import org.belnedex.dsurround.lib.di.ContainerManager;

class CloudHandlerTest {

    /**
     * Boots a new client, sets the rain level and runs one tick, so the handler has read the
     * weather before the test looks.
     */
    private static ClientLevel boot(final float rain) {
        Main.boot();
        final ClientLevel level = Minecraft.getInstance().level;
        level.setRainLevel(rain);
        Main.tick();
        return level;
    }

    private static CloudHandler handler() {
        return ContainerManager.resolve(CloudHandler.class);
    }

    /**
     * Reads the private sections field; renaming that field makes this throw NoSuchFieldException.
     */
    private static CloudSections sections() throws ReflectiveOperationException {
        final Field field = CloudHandler.class.getDeclaredField("sections");
        field.setAccessible(true);
        return (CloudSections) field.get(handler());
    }

    private static float coverage() {
        return handler().cover().coverage();
    }

    private static String cloudsLine() {
        final CollectDiagnosticsEvent event = new CollectDiagnosticsEvent();
        ICollectDiagnostics.EVENT.raise().onCollect(event);
        return event.getSectionText(CollectDiagnosticsEvent.Section.Systems).stream()
                .filter(l -> l.startsWith("Clouds:")).findFirst().orElseThrow();
    }

    /**
     * Frames drawn by vanilla's cloud renderer; an unchanged count over a tick means vanilla's
     * clouds were skipped.
     */
    private static int vanillaFrames() {
        return Minecraft.getInstance().levelRenderer.getCloudRenderer().frames();
    }

    @Test
    void rainCoversTheSkyAndEachFrameDrawsTheSectionsInPlaceOfVanillasClouds() throws ReflectiveOperationException {
        boot(0F);
        // Coverage at rain 0, kept to compare with a second boot at full rain.
        final float dry = coverage();
        boot(1F);
        assertTrue(coverage() > dry, dry + " then " + coverage());

        final int vanillaBefore = vanillaFrames();
        Main.tick();
        // Vanilla drew no frame this tick, while the sections below hold clouds and vertices.
        assertEquals(vanillaBefore, vanillaFrames());
        assertTrue(sections().sections() > 0);
        assertTrue(sections().settledVertices() > 0);
        // The line prints coverage with two decimals in Locale.ROOT, so a coverage of 0.5 reads
        // "Clouds: cover 0.50 (for ".
        assertTrue(cloudsLine().startsWith(String.format(Locale.ROOT, "Clouds: cover %.2f (for ", coverage())), cloudsLine());
        assertFalse(Float.isNaN(handler().cloudBase()));
    }

    @Test
    void aForcedCoverAndThicknessHoldUntilCleared() {
        final ClientLevel level = boot(0F);
        final float weather = coverage();

        // Cover 0.9 and maximum thickness 12 are pinned; the rain change between the next two
        // ticks must not move them.
        handler().setForced(0.9F, 12F);
        Main.tick();
        level.setRainLevel(1F);
        Main.tick();
        assertEquals(0.9F, coverage());
        assertEquals(12F, handler().cover().maxThickness());
        // The line names /dsweather as the source while the values are forced.
        assertTrue(cloudsLine().endsWith("(set by /dsweather)"), cloudsLine());

        // Rain goes back to 0 before clearing, so the weather's target is again the dry coverage
        // measured at the start.
        level.setRainLevel(0F);
        handler().clearForced();
        Main.tick();
        // The cover eases back toward the weather's from where it was held.
        assertTrue(coverage() != 0.9F && handler().cover().maxThickness() != 12F);
        // The target shown is the dry coverage from the start, to two decimals.
        assertTrue(cloudsLine().contains(String.format(Locale.ROOT, "(for %.2f)", weather)), cloudsLine());
        assertTrue(handler().forced().isEmpty());
        assertFalse(cloudsLine().contains("/dsweather"), cloudsLine());
    }

    @Test
    void aDimensionWithoutDynamicCloudsLeavesTheSectionsEmptyAndVanillasCloudsDrawn() throws ReflectiveOperationException {
        final ClientLevel level = boot(1F);
        Main.tick();
        assertTrue(sections().sections() > 0);

        // Nether effects give a dimension without dynamic clouds.
        level.setEffects(DimensionSpecialEffects.NETHER);
        final int vanillaBefore = vanillaFrames();
        Main.tick();
        assertEquals(0, sections().sections());
        assertEquals(0, sections().settledVertices());
        // Vanilla's renderer drew exactly this tick's frame.
        assertEquals(vanillaBefore + 1, vanillaFrames());
        assertEquals("Clouds: vanilla's or none here", cloudsLine());
    }
}
