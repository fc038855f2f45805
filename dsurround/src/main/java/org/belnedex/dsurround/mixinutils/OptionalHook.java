package org.belnedex.dsurround.mixinutils;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.belnedex.dsurround.lib.logging.IModLog;

/// A feature that hooks into game code through one or more mixin handlers, and whether those
/// handlers were found applied.
public enum OptionalHook {
    /**
     * Each site names a mixin class relative to the mixins package, and a handler in it. A hook is
     * APPLIED only when every site's handler is found called in its recorded target.
     */
    SKY_TINT("Dust storm sky color", site("core.MixinSkyRenderer", "dsurround$tintSkyColor")),
    SUNSET_TINT("Dust storm sunrise and sunset color", site("core.MixinSkyRenderer", "dsurround$tintSunsetColor")),
    FOG_TINT("Dust storm fog color", site("core.MixinFogRenderer", "dsurround$tintFogColor")),
    /**
     * One site can belong to several hooks: rainTick is shared by STORM_RAIN, RAIN_SOUNDS and
     * RAIN_SPLASHES. If that one target is rewritten, all three hooks report MISSING.
     */
    PRECIPITATION("Particle rain and snow", site("core.MixinWeatherEffectRenderer", "dsurround$renderPrecipitation"), site("core.MixinLevelRenderer", "dsurround$markWeatherPass")),
    GROUND_FOG("Ground fog with Fabulous graphics", site("core.MixinWorldBorderRenderer", "dsurround$beforeWorldBorder")),
    WINDOW_FROST("Window frost without Fabulous graphics", site("core.MixinChunkSectionsToRender", "dsurround$frostDepthBeforeTranslucent"), site("core.MixinChunkSectionsToRender", "dsurround$frostAfterTranslucentTerrain")),
    STORM_RAIN("Storm strength in vanilla's rain and snow",
            site("core.MixinWeatherEffectRenderer", "dsurround$stormRainLevelDrawn"),
            site("core.MixinLevelRenderer", "dsurround$rainTick"),
            site("core.MixinLevel", "dsurround$stormRainLevelTicked"),
            site("core.MixinAtmosphericFogEnvironment", "dsurround$stormRainFog")),
    RAIN_SOUNDS("Storm rain sounds", site("core.MixinLevelRenderer", "dsurround$rainTick"), site("core.MixinClientLevel", "dsurround$rainSound")),
    RAIN_SPLASHES("Hiding vanilla's rain splashes under particle rain", site("core.MixinLevelRenderer", "dsurround$rainTick"), site("core.MixinClientLevel", "dsurround$vanillaRainSplash")),
    WIND_BLOWN_PARTICLES("Wind blowing particles", site("core.MixinParticleEngine", "dsurround$markWindBlown"), site("core.MixinParticle", "dsurround$driftX"), site("core.MixinParticle", "dsurround$driftZ")),
    BURNING_ENTITIES("Flames on burning mobs", site("core.MixinEntityRenderer", "dsurround$vanillaFire")),
    DEATH_PUFFS("Dark mist when mobs die", site("core.MixinLivingEntity", "dsurround$deathPuffs")),
    LIGHTNING_BOLTS("Branching lightning in place of vanilla's bolts",
            site("core.MixinClientLevel", "dsurround$lightningBolt"),
            site("core.MixinLightningBoltRenderer", "dsurround$vanillaBolt"),
            site("core.MixinWorldBorderRenderer", "dsurround$beforeWorldBorder")),
    DYNAMIC_CLOUDS("Dynamic clouds in place of vanilla's", site("core.MixinCloudRenderer", "dsurround$clouds")),
    PRECIPITATION_AHEAD("Building rain and snow while the world is drawn", site("core.MixinGameRenderer", "dsurround$beginLevel")),
    FRAME_TIMES("Frame times in profile recordings", site("core.MixinMinecraftClient", "dsurround$timeFrame"));

    /**
     * UNKNOWN means check hasn't run, or a site's target class wasn't recorded by the time it did.
     */
    public enum Status {APPLIED, MISSING, UNKNOWN}

    /// One handler in a mixin class, with an optional alternative handler name.
    record Site(String mixin, String handler, String or) {
        String mixinClassName() {
            return MIXIN_PACKAGE + mixin;
        }

        List<String> handlers() {
            // A site counts as found when either name is called.
            return this.or == null ? List.of(this.handler) : List.of(this.handler, this.or);
        }
    }

    private static final String MIXIN_PACKAGE = "org.belnedex.dsurround.mixins.";
    private static final String MIXINEXTRAS = "$mixinextras$";
    private static final String WRAPPED = MIXINEXTRAS + "wrapped$";

    /// Transformed target classes by mixin class name, kept until `check` runs.
    private static final Map<String, ClassNode> TARGETS = new ConcurrentHashMap<>();

    // null until check() runs
    private static volatile Map<OptionalHook, Status> statuses;

    private final String feature;
    private final List<Site> sites;

    /**
     * List.of keeps a fixed list of the given sites.
     */
    OptionalHook(final String feature, final Site... sites) {
        this.feature = feature;
        this.sites = List.of(sites);
    }

    private static Site site(final String mixin, final String handler) {
        return new Site(mixin, handler, null);
    }

    public String feature() {
        return this.feature;
    }

    /// Translation key for the feature name.
    public String translationKey() {
        // For example, WINDOW_FROST gives "dsurround.hook.window_frost". Locale.ROOT keeps the key
        // the same whatever the user's locale is.
        return "dsurround.hook." + this.name().toLowerCase(Locale.ROOT);
    }

    /// The places in game code this feature hooks.
    List<Site> sites() {
        return this.sites;
    }

    /// Whether the feature is live, or `UNKNOWN` while `check` hasn't run.
    public Status status() {
        // The volatile field is read once, so the null test and the lookup use the same map.
        final Map<OptionalHook, Status> current = statuses;
        return current == null ? Status.UNKNOWN : current.get(this);
    }

    /// A warning line naming the cut feature, for when another mod rewrote the hooked game code.
    public Optional<String> describe() {
        // Only MISSING yields a line. APPLIED and UNKNOWN yield empty.
        return this.status() == Status.MISSING
                ? Optional.of("%s: off (the game code it hooks was changed by another mod)".formatted(this.feature))
                : Optional.empty();
    }

    /// Remembers a transformed target of a mixin class this enum hooks. Ignored once `check` has run.
    static void record(final String mixinClassName, final ClassNode target) {
        // Once statuses are frozen, later targets are dropped, so TARGETS stays empty after check
        // clears it.
        if (statuses != null) {
            return;
        }
        for (final OptionalHook hook : OptionalHook.values()) {
            for (final Site site : hook.sites) {
                if (site.mixinClassName().equals(mixinClassName)) {
                    // A later target of the same mixin class replaces the earlier one. Only the
                    // last transformed target per mixin class is checked.
                    TARGETS.put(mixinClassName, target);
                    return;
                }
            }
        }
    }

    /// Freezes the status of every hook from the recorded targets, reports any that are off, and
    /// in a development build fails when any are missing.
    public static void check(final IModLog logger, final boolean development) {
        final EnumMap<OptionalHook, Status> found = new EnumMap<>(OptionalHook.class);
        for (final OptionalHook hook : OptionalHook.values())
            found.put(hook, statusOf(hook, TARGETS::get));
        // statuses is set before TARGETS is cleared, so record starts ignoring new targets from
        // this point on.
        statuses = found;
        TARGETS.clear();
        found.forEach((hook, status) -> logger.debug("Optional hook %s: %s", hook, status));
        final List<OptionalHook> missing = found.entrySet().stream()
                .filter(e -> e.getValue() == Status.MISSING)
                .map(Map.Entry::getKey)
                .toList();
        for (final OptionalHook hook : missing)
            hook.describe().ifPresent(line -> logger.warn("%s", line));
        // This happens when every hook has at least one site whose target was never recorded.
        if (found.values().stream().allMatch(s -> s == Status.UNKNOWN))
            logger.warn("Unable to tell whether the optional game hooks applied");
        // Only MISSING hooks fail a development build. UNKNOWN hooks are reported but don't throw.
        if (development && !missing.isEmpty())
            throw new IllegalStateException("Optional game hooks didn't apply: " + missing);
    }

    /**
     * The target lookup is passed in, so a status can be worked out from any map of targets, not
     * only TARGETS.
     */
    static Status statusOf(final OptionalHook hook, final Function<String, ClassNode> targets) {
        // MISSING wins over UNKNOWN whatever the order of the sites. For example, with sites A
        // unrecorded and B recorded without a call, the result is MISSING. With A unrecorded and B
        // called, it is UNKNOWN.
        Status status = Status.APPLIED;
        for (final Site site : hook.sites) {
            final ClassNode target = targets.apply(site.mixinClassName());
            // The remaining sites can still report the hook as missing
            if (target == null) {
                status = Status.UNKNOWN;
                continue;
            }
            // Missing when none of the site's handler names is called
            if (site.handlers().stream().noneMatch(handler -> calls(target, handler)))
                return Status.MISSING;
        }
        return status;
    }

    /// Whether the transformed class calls the handler - directly, under a name ending in
    /// `$handler`, or through a `$mixinextras$` bridge. Generated `$mixinextras$` methods other
    /// than the wrapped ones are skipped.
    static boolean calls(final ClassNode target, final String handler) {
        // For handler "dsurround$rainTick", renamed is "$dsurround$rainTick" and matches any
        // merged name ending in it. bridge is "$dsurround$rainTick$mixinextras$" and matches any
        // name containing it.
        final String renamed = "$" + handler;
        final String bridge = renamed + MIXINEXTRAS;
        for (final MethodNode method : target.methods) {
            // Calls count only from the target's own methods and from wrapped bridges. Other
            // generated mixinextras methods are never searched.
            if (method.name.contains(MIXINEXTRAS) && !method.name.contains(WRAPPED))
                continue;
            final Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
            while (iterator.hasNext()) {
                final AbstractInsnNode insn = iterator.next();
                // Only calls owned by the target class itself count.
                if (insn instanceof final MethodInsnNode call
                        && call.owner.equals(target.name)
                        && (call.name.equals(handler) || call.name.endsWith(renamed) || call.name.contains(bridge)))
                    return true;
            }
        }
        return false;
    }
}
