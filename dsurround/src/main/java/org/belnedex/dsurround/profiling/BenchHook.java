package org.belnedex.dsurround.profiling;

import dev.architectury.platform.Platform;

import org.belnedex.dsurround.lib.Library;

/**
 * The bridge to Bench, the development bench. It is looked up by reflection so
 * the mod does not depend on it; outside the development environment, or where
 * Bench is absent, the call does nothing.
 *
 * <p>The scenario to run is taken from the {@value #SCENARIO_PROPERTY} property,
 * empty if it is not set.
 */
public final class BenchHook {

    /** The run property that points a session at a Bench scenario. */
    public static final String SCENARIO_PROPERTY = "dsurround.scenario";

    private static final String BENCH = "org.belnedex.dsurround.bench.Bench";

    private BenchHook() {
    }

    /** Starts Bench, if this is a development environment and Bench is part of it. */
    public static void start() {
        if (!Platform.isDevelopmentEnvironment())
            return;
        try {
            // Looked up by name so nothing links to Bench at compile time; only
            // ClassNotFoundException means it is absent.
            final var bench = Class.forName(BENCH);
            final var start = bench.getMethod("start", String.class);
            // Static method, so the target is null; an unset property passes an empty scenario,
            // never null.
            start.invoke(null, System.getProperty(SCENARIO_PROPERTY, ""));
        } catch (final ClassNotFoundException e) {
            // No Bench in this build — nothing to start.
        } catch (final ReflectiveOperationException e) {
            // A Bench without start(String), or one whose start throws, is logged here rather than
            // thrown.
            Library.LOGGER.error(e, "Unable to start the development bench");
        }
    }
}
