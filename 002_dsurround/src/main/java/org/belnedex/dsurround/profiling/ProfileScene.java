package org.belnedex.dsurround.profiling;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.processing.CloudHandler;
import org.belnedex.dsurround.processing.GroundFogHandler;
import org.belnedex.dsurround.processing.WindowFrostHandler;
import org.belnedex.dsurround.runtime.weather.IWeatherSimulation;

/**
 * Conditions a profile capture can be run under. <b>General</b> measures the
 * player and the world as they are; the others force a condition for the
 * measurement and list the commands that put the world in a matching state.
 */
public enum ProfileScene {

    GENERAL(3, List.of()) {
        @Override
        Runnable setUp() {
            return () -> {
            };
        }
    },

    // Forces ground fog to full strength.
    GROUND_FOG(6, List.of("weather clear", "gamerule advance_weather false")) {
        @Override
        Runnable setUp() {
            GroundFogHandler handler = ContainerManager.resolve(GroundFogHandler.class);
            return hold(
                    handler.forced(),
                    () -> handler.setForced(1f),
                    handler::setForced,
                    handler::clearForced);
        }
    },

    // Holds the weather at full strength.
    WEATHER(6, List.of("weather thunder", "gamerule advance_weather false")) {
        @Override
        Runnable setUp() {
            IWeatherSimulation simulation = ContainerManager.resolve(IWeatherSimulation.class);
            return hold(
                    simulation.strengthSet(),
                    () -> simulation.setStrength(1f),
                    simulation::setStrength,
                    simulation::clearStrength);
        }
    },

    // Holds a full storm together with a fixed cloud deck.
    CLOUDS(8, List.of("weather thunder", "gamerule advance_weather false")) {
        @Override
        Runnable setUp() {
            IWeatherSimulation simulation = ContainerManager.resolve(IWeatherSimulation.class);
            CloudHandler handler = ContainerManager.resolve(CloudHandler.class);

            Runnable restoreStorm = hold(
                    simulation.strengthSet(),
                    () -> simulation.setStrength(1f),
                    simulation::setStrength,
                    simulation::clearStrength);

            Optional<CloudHandler.Forced> was = handler.forced();
            handler.setForced(CLOUD_COVERAGE, CLOUD_THICKNESS);
            return () -> {
                was.ifPresentOrElse(f -> handler.setForced(f.coverage(), f.thickness()), handler::clearForced);
                restoreStorm.run();
            };
        }
    },

    // Forces window frost fully on.
    FROST(6, List.of()) {
        @Override
        Runnable setUp() {
            WindowFrostHandler handler = ContainerManager.resolve(WindowFrostHandler.class);
            return hold(
                    handler.forced(),
                    () -> handler.setForced(1f),
                    handler::setForced,
                    handler::clearForced);
        }
    };

    // Cloud deck forced by the CLOUDS scene.
    static final float CLOUD_COVERAGE = 0.55F;

    static final float CLOUD_THICKNESS = 96F;

    private final int settle;
    private final List<String> commands;

    ProfileScene(int settle, List<String> commands) {
        this.settle = settle;
        this.commands = commands;
    }

    /**
     * Applies the condition and returns what restores the previous state.
     */
    abstract Runnable setUp();

    /** The name this scene is asked for by in commands. */
    public String commandName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Translated description of the scene. */
    public Component what() {
        return Component.translatable(translationKey() + ".what");
    }

    /** Translated tip for the scene. */
    public Component tip() {
        return Component.translatable(translationKey() + ".tip");
    }

    String translationKey() {
        return "dsurround.profile.scene." + commandName();
    }

    /** How long the condition is given to settle before it is measured. */
    public int settle() {
        return settle;
    }

    /** Commands that put the world in the state the scene needs. */
    public List<String> commands() {
        return commands;
    }

    // Applies the forced value and returns what puts back the value that was
    // forced before, or clears it if none was.
    private static Runnable hold(
            Optional<Float> was,
            Runnable set,
            Consumer<Float> restore,
            Runnable clear) {
        set.run();
        return () -> was.ifPresentOrElse(restore, clear);
    }
}
