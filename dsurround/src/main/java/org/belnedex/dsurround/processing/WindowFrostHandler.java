package org.belnedex.dsurround.processing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.config.libraries.ITagLibrary;
import org.belnedex.dsurround.effects.frost.FrostFace;
import org.belnedex.dsurround.effects.frost.FrostFaces;
import org.belnedex.dsurround.effects.frost.FrostRenderer;
import org.belnedex.dsurround.effects.frost.IFrostWorld;
import org.belnedex.dsurround.eventing.CollectDiagnosticsEvent;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.logging.IModLog;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;
import org.belnedex.dsurround.tags.BlockEffectTags;

/**
 * Grows frost on the windows near the player: every so often it looks for the glass round the player and the faces of
 * it that stand exposed, each tick it moves every face's frost toward what the cold, the time of day and the sky give,
 * and the terrain pass draws the faces that show through {@link FrostRenderer}.
 */
public class WindowFrostHandler extends AbstractClientHandler {

    /** How far round the player windows are looked for, sideways. */
    static final int SCAN_RADIUS = 16;
    /** ...and up and down. */
    static final int SCAN_HEIGHT = 8;
    /** Ticks between looks for windows. */
    static final int SCAN_TICKS = 20;

    private final IWeatherSimulation weatherSimulation;
    private final LevelFrostWorld world;
    private final FrostRenderer renderer = new FrostRenderer();

    /** Forced frost in [0, 1], or NaN when the weather decides. */
    private float forced = Float.NaN;
    private int ticks;

    public WindowFrostHandler(final IWeatherSimulation weatherSimulation,
            final ITagLibrary tagLibrary,
            final Configuration config,
            final IModLog logger) {
        super("Window Frost Handler", config, logger);

        this.weatherSimulation = weatherSimulation;
        this.world = new LevelFrostWorld(tagLibrary);
    }

    @Override
    public void process(final Player player) {
        // Only a client level is handed to the frost world, whose reads use client-level calls;
        // any other level skips the whole tick.
        if (!(player.level() instanceof final ClientLevel level))
            return;

        // Set before the scan, because FrostFaces reads blocks, light and sky through this world
        // during it.
        this.world.level = level;
        // Post-increment makes the first tick after construction or a disconnect scan at once,
        // then every 20th tick (0, 20, 40, ...).
        if (this.ticks++ % SCAN_TICKS == 0)
            scan(level, player.blockPosition());

        // One minus the simulated rain level: a dry sky gives one, and more rain gives less.
        final float clearSky = 1F - this.weatherSimulation.rainLevel(level.getRainLevel(1F));
        // NaN in forced tells the renderer to go by the weather; a number overrides it.
        this.renderer.tick(level.getTimeOfDay(1F), clearSky, this.forced);
    }

    private void scan(final ClientLevel level, final BlockPos centre) {
        final List<FrostFace> faces = new ArrayList<>();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Each scan reads 17 x 33 x 33 = 18,513 block states around the player.
        for (int y = -SCAN_HEIGHT; y <= SCAN_HEIGHT; y++) {
            for (int x = -SCAN_RADIUS; x <= SCAN_RADIUS; x++) {
                for (int z = -SCAN_RADIUS; z <= SCAN_RADIUS; z++) {
                    // One mutable position serves the whole loop, so anything that keeps it past a
                    // call sees it move on.
                    final BlockState state = level.getBlockState(pos.setWithOffset(centre, x, y, z));
                    if (this.world.frosts(state))
                        FrostFaces.facesOf(this.world, pos, state, faces::add);
                }
            }
        }
        // The new list replaces the faces found last time; with no windows in range it is empty.
        this.renderer.update(faces);
    }

    /** Draws the depth of the frost, before the translucent terrain. */
    public void renderDepth() {
        this.renderer.renderDepth(GameUtils.getMC().gameRenderer.getMainCamera());
    }

    /** Draws the frost, after the translucent terrain. */
    public void render() {
        this.renderer.render(GameUtils.getMC().gameRenderer.getMainCamera());
    }

    /**
     * Forces every window's frost to the given amount, clamped to [0, 1]. Does not persist.
     */
    public void setForced(final float frost) {
        // Math.clamp passes NaN through, so setForced(NaN) behaves like clearForced().
        this.forced = Math.clamp(frost, 0F, 1F);
    }

    /** Returns the frost to the weather. */
    public void clearForced() {
        this.forced = Float.NaN;
    }

    /** The forced frost in [0, 1], if forced. */
    public Optional<Float> forced() {
        // NaN is the "not forced" marker, so it never leaks out as a value.
        return Float.isNaN(this.forced) ? Optional.empty() : Optional.of(this.forced);
    }

    @Override
    public void onDisconnect() {
        // Everything is reset so the next world starts unforced, scans on its first tick and holds
        // no reference to the old level.
        this.renderer.clear();
        clearForced();
        this.ticks = 0;
        this.world.level = null;
    }

    @Override
    protected void gatherDiagnostics(final CollectDiagnosticsEvent event) {
        int frosted = 0;
        float most = 0F;
        for (final FrostFace face : this.renderer.faces()) {
            // Counts the faces showing any frost; with no faces both counts stay zero.
            if (face.shown() > 0F)
                frosted++;
            most = Math.max(most, face.shown());
        }
        // Locale.ROOT keeps a dot as the decimal mark. A forced 0.5 prints as " (set to 50%)".
        event.add(CollectDiagnosticsEvent.Section.Systems, String.format(Locale.ROOT,
                "Window frost: %d faces, %d frosted, most %.2f%s", this.renderer.faces().size(), frosted, most,
                Float.isNaN(this.forced) ? "" : String.format(Locale.ROOT, " (set to %.0f%%)", this.forced * 100F)));
    }

    /**
     * The live level for {@link FrostFaces}: glass and panes frost, by the windows tag.
     */
    private static final class LevelFrostWorld implements IFrostWorld {

        private final ITagLibrary tagLibrary;

        /**
         * Null before the first process() and after a disconnect; the methods below assume it is
         * set.
         */
        @Nullable
        ClientLevel level;

        LevelFrostWorld(final ITagLibrary tagLibrary) {
            this.tagLibrary = tagLibrary;
        }

        @Override
        public BlockGetter blocks() {
            return this.level;
        }

        @Override
        public int packedLight(final BlockPos pos) {
            return LevelRenderer.getLightColor(this.level, pos);
        }

        @Override
        public int skyLight(final BlockPos pos) {
            return this.level.getBrightness(LightLayer.SKY, pos);
        }

        @Override
        public float temperature(final BlockPos pos) {
            return this.level.getBiome(pos).value().getTemperature(pos, this.level.getSeaLevel());
        }

        @Override
        public boolean seesSky(final BlockPos pos) {
            return this.level.canSeeSky(pos);
        }

        @Override
        public boolean frosts(final BlockState state) {
            return this.tagLibrary.is(BlockEffectTags.WINDOWS, state);
        }
    }
}
