package org.belnedex.dsurround.lib.platform;

import dev.architectury.platform.Platform;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Mods which DSurround checks for.
 */
public enum KnownMod {
    PRESENCE_FOOTSTEPS(true, "presencefootsteps"),
    SOUND_PHYSICS_REMASTERED(true, "sound_physics_remastered"),
    PARTICLE_RAIN(true, "particlerain"),
    SIMPLE_WEATHER(true, "simple_weather"),
    RAISE_SOUND_LIMIT_SIMPLIFIED(true, "rsls"),
    CLOTH_CONFIG(true, "cloth-config", "cloth_config"),
    YACL(true, "yet_another_config_lib_v3"),
    SINYTRA_CONNECTOR(true, "connectormod"),
    SERENE_SEASONS(true, "sereneseasons"),
    QUILTED_LOADER(true, "quilt_loader"),
    MODMENU(false, "modmenu"),
    IRIS(true, "iris", "oculus"),
    LAMB_DYNAMIC_LIGHTS(true, "lambdynlights", "ryoamiclights"),
    DISTANT_HORIZONS(true, "distanthorizons");

    private final boolean showInDiagnostics;
    private final List<String> ids;
    /**
     * Null means the modids have not been checked yet. An empty Optional means they were checked
     * and none is loaded.
     */
    private Optional<String> installedId;

    KnownMod(final boolean showInDiagnostics, final String... ids) {
        this.showInDiagnostics = showInDiagnostics;
        this.ids = List.of(ids);
    }

    /**
     * The known modids of the mod, in preference order.
     */
    public List<String> ids() {
        return this.ids;
    }

    /**
     * Whether diagnostics should report the mod.
     */
    public boolean showInDiagnostics() {
        return this.showInDiagnostics;
    }

    /**
     * Whether the mod is loaded in the current environment.
     */
    public boolean isInstalled() {
        return this.installedId().isPresent();
    }

    /**
     * The modid which is installed, resolved once and cached.
     */
    public Optional<String> installedId() {
        var id = this.installedId;
        if (id == null) {
            // Platform::isModLoaded is queried on the first call only. The answer is kept for
            // every later call.
            this.installedId = id = this.installedId(Platform::isModLoaded);
        }
        return id;
    }

    /**
     * First of the known modids which the given predicate accepts as loaded, in preference order.
     */
    Optional<String> installedId(final Predicate<String> isModLoaded) {
        // The first loaded id in list order wins. IRIS reports "iris" even when "oculus" is also
        // loaded.
        return this.ids.stream()
                .filter(isModLoaded)
                .findFirst();
    }
}
