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
 * A scene the client profiler can stage before recording it. Each one forces a single effect, and
 * {@link #setUp()} returns what puts it back the way it was found.
 *
 * <p>The settle time is how long the scene is given before recording, and the commands are the
 * ones that go with the scene.
 */
public enum ProfileScene {
	/**
	 * Whatever is in the world, with nothing forced.
	 */
	GENERAL(3, List.of()) {
		@Override
		Runnable setUp() {
			// A no-op restore, so callers can run the result of any scene alike.
			return () -> { };
		}
	},
	/**
	 * Forces ground fog fully on, with clear weather held.
	 */
	GROUND_FOG(6, List.of("weather clear", "gamerule doWeatherCycle false")) {
		@Override
		Runnable setUp() {
			final var handler = ContainerManager.resolve(GroundFogHandler.class);
			// Arguments run left to right, so forced() is read before setForced(1) and the restore
			// brings back the earlier value.
			return hold(handler.forced(), () -> handler.setForced(1), handler::setForced, handler::clearForced);
		}
	},
	/**
	 * Forces the weather simulation to full strength, with a thunderstorm held.
	 */
	WEATHER(6, List.of("weather thunder", "gamerule doWeatherCycle false")) {
		@Override
		Runnable setUp() {
			final var simulation = ContainerManager.resolve(IWeatherSimulation.class);
			return hold(simulation.strengthSet(), () -> simulation.setStrength(1), simulation::setStrength, simulation::clearStrength);
		}
	},
	/**
	 * A full-strength storm with a forced cloud deck over it.
	 */
	CLOUDS(8, List.of("weather thunder", "gamerule doWeatherCycle false")) {
		@Override
		Runnable setUp() {
			final var simulation = ContainerManager.resolve(IWeatherSimulation.class);
			final var clouds = ContainerManager.resolve(CloudHandler.class);

			// The storm is forced before the clouds, and the restore undoes them in reverse order.
			final var storm = hold(simulation.strengthSet(), () -> simulation.setStrength(1), simulation::setStrength, simulation::clearStrength);

			// Read before forcing 0.55 coverage and 96 thickness, or the restore would just
			// reapply them.
			final var was = clouds.forced();
			clouds.setForced(CLOUD_COVERAGE, CLOUD_THICKNESS);
			return () -> {
				was.ifPresentOrElse(c -> clouds.setForced(c.coverage(), c.thickness()), clouds::clearForced);
				storm.run();
			};
		}
	},
	/**
	 * Holds the window frost fully grown.
	 */
	FROST(6, List.of()) {
		@Override
		Runnable setUp() {
			final var frost = ContainerManager.resolve(WindowFrostHandler.class);
			return hold(frost.forced(), () -> frost.setForced(1), frost::setForced, frost::clearForced);
		}
	};

	/** The cloud coverage forced by {@link #CLOUDS}. */
	static final float CLOUD_COVERAGE = 0.55F;

	/** The cloud thickness forced by {@link #CLOUDS}. */
	static final float CLOUD_THICKNESS = 96;

	private final int settle;
	private final List<String> commands;

	ProfileScene(final int settle, final List<String> commands) {
		this.settle = settle;
		this.commands = commands;
	}

	/**
	 * @return what puts everything back
	 */
	abstract Runnable setUp();

	/** The lower-case name that selects it. */
	public String commandName() {
		// Locale.ROOT keeps the case mapping the same under any default locale.
		return this.name().toLowerCase(Locale.ROOT);
	}

	/** The commands that go with the scene. */
	public List<String> commands() {
		return this.commands;
	}

	/** What it does. */
	public Component what() {
		return Component.translatable(translationKey() + ".what");
	}

	/** A tip about the scene. */
	public Component tip() {
		return Component.translatable(translationKey() + ".tip");
	}

	String translationKey() {
		// GROUND_FOG gives "dsurround.profile.scene.ground_fog", so its description key ends in
		// "ground_fog.what".
		return "dsurround.profile.scene." + commandName();
	}

	/** How long the scene is given to settle before recording. */
	public int settle() {
		return this.settle;
	}

	/**
	 * Applies {@code set} and returns what restores the earlier forced value, or clears the forced
	 * value when there was none.
	 */
	private static Runnable hold(final Optional<Float> was, final Runnable set, final Consumer<Float> restore, final Runnable clear) {
		// The scene is forced here, when setUp is called, and the returned runnable only restores
		// what was captured.
		set.run();
		return () -> was.ifPresentOrElse(restore, clear);
	}
}
