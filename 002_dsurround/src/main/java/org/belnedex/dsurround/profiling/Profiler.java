package org.belnedex.dsurround.profiling;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.effects.RenderTimers;
import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.Library;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.lib.platform.IMinecraftDirectories;

/**
 * The profiling command's live half: it sets up a scene, records it with the flight recorder on a background thread,
 * and restores the game afterwards.
 *
 * One recording at a time. Before recording, the scene is given its settle time, plus an extra warm-up when the
 * recorder is not yet warm.
 */
public final class Profiler {

	private static final String KEY = "dsurround.command.dsprofile.";

	/** The extra seconds of warm-up added when the recorder is not yet warm. */
	static final int WARM_UP_SECONDS = 10;

	public enum State {
		IDLE,
		WAITING,
		RECORDING
	}

	private static final AtomicBoolean BUSY = new AtomicBoolean();
	private static volatile State state = State.IDLE;
	/** The nano time the current phase counts down to, for the command's feedback. */
	private static volatile long until;

	private Profiler() {
	}

	public static State state() {
		return state;
	}

	/** The seconds left in the current phase. */
	public static long secondsLeft() {
		return Math.max(0, (until - System.nanoTime() + 999_999_999L) / 1_000_000_000L);
	}

	/** Whether a recording can be taken at all - the module is present and the recorder answers. */
	public static boolean isAvailable() {
		if (ModuleLayer.boot().findModule("jdk.jfr").isEmpty())
			return false;

		try {
			return ProfileRecording.isAvailable();
		} catch (final Throwable t) {
			return false;
		}
	}

	/** Sets the scene up and records it on a background thread. The returned messages are for the player right away;
	 * the callback receives the zipped file, or null when none was made. */
	public static List<Component> start(final ProfileScene scene, final int seconds) {
		return start(scene, seconds, path -> {
		});
	}

	public static List<Component> start(final ProfileScene scene, final int seconds, final Consumer<@Nullable Path> done) {
		if (!isAvailable())
			return List.of(Component.translatable(KEY + "unavailable"));

		if (!BUSY.compareAndSet(false, true))
			return List.of(Component.translatable(KEY + "busy"));

		final var mc = Minecraft.getInstance();
		final ProfileEnvironment environment;
		final Runnable undo;

		try {
			environment = ProfileEnvironment.capture();
			undo = scene.setUp();
		} catch (final RuntimeException e) {
			BUSY.set(false);
			Library.LOGGER.error(e, "Unable to set up the profile scene %s", scene.commandName());
			return List.of(Component.translatable(KEY + "setupfailed", e.toString()));
		}

		// A recorder that is not yet warm gets extra settle time.
		final var settle = settle(scene, ProfileRecording.isWarm());

		final var lines = new ArrayList<Component>();
		lines.add(Component.translatable(KEY + "started", scene.commandName(), scene.what(), settle, seconds, scene.tip()));

		if (!scene.commands().isEmpty()) {
			final var list = "/" + String.join(", /", scene.commands());
			final var connection = mc.getConnection();

			if (mc.hasSingleplayerServer() && connection != null) {
				for (final var command : scene.commands())
					connection.sendCommand(command);

				lines.add(Component.translatable(KEY + "sent", list));
			} else
				lines.add(Component.translatable(KEY + "notsent", list));
		}

		// The frame rate stays unthrottled while the window is unfocused until the recording is over.
		final var inactivity = mc.options.inactivityFpsLimit();
		final var wasLimit = inactivity.get();
		inactivity.set(InactivityFpsLimit.MINIMIZED);

		// The file goes into the mod's profile folder.
		final var folder = ContainerManager.resolve(IMinecraftDirectories.class).getModProfileDirectory();
		final var file = folder.resolve(ProfileFiles.name(scene, LocalDateTime.now()));

		state = State.WAITING;
		until = System.nanoTime() + (long) settle * 1_000_000_000L;
		final var thread = new Thread(() -> {
			Path zip = null;
			try {
				zip = record(scene, settle, file, seconds, environment);
			} finally {
				state = State.IDLE;
				final var result = zip;
				mc.execute(() -> {
					// Undo the scene and restore the option on the game thread.
					undo.run();
					inactivity.set(wasLimit);
					BUSY.set(false);
					done.accept(result);
				});
			}
		}, "Dynamic Surroundings profile");
		thread.setDaemon(true);
		thread.start();

		return lines;
	}

	/** The warm-up a recording starts with: the scene's own settle, plus the extra warm-up when the recorder is not
	 * yet warm. */
	static int settle(final ProfileScene scene, final boolean warm) {
		return scene.settle() + (warm ? 0 : WARM_UP_SECONDS);
	}

	private static @Nullable Path record(final ProfileScene scene, final int settle, final Path file, final int seconds, final ProfileEnvironment environment) {
		final Path zip;
		try {
			// On a dedicated thread, so that waiting out the settle does not block the game.
			ProfileRecording.warmUp(Duration.ofSeconds(settle));

			state = State.RECORDING;
			until = System.nanoTime() + (long) seconds * 1_000_000_000L;
			ProfileRecording.record(file, Duration.ofSeconds(seconds), environment);

			String text = null;
			ProfileHeadline headline = null;
			try {
				final var summary = ProfileSummary.of(file);
				text = summary.text(scene.commandName());
				headline = summary.headline().orElse(null);
			} catch (IOException | RuntimeException e) {
				// The recording itself happened, so this is reported rather than thrown: losing the summary must not
				// lose the file.
				Library.LOGGER.warn("Unable to summarize the profile %s: %s", file.getFileName(), e);
			}

			zip = ProfileFiles.zip(file, text);
			final var summaryText = text;
			final var summaryHeadline = headline;
			Minecraft.getInstance().execute(() -> report(zip, summaryText, summaryHeadline));
		} catch (final Throwable t) {
			Library.LOGGER.error(t, "Unable to record a profile");
			tell(Component.translatable(KEY + "failed", t.toString()));
			return null;
		}

		return zip;
	}

	private static void report(final Path file, final @Nullable String summary, final @Nullable ProfileHeadline headline) {
		final var name = Component.literal(file.getFileName().toString())
				.withStyle(Style.EMPTY
						.withColor(ChatFormatting.AQUA)
						.withUnderlined(true)
						.withClickEvent(new ClickEvent.OpenFile(file))
						.withHoverEvent(new HoverEvent.ShowText(Component.literal(file.toString()))));
		final var fps = Minecraft.getInstance().getFps();

		tell(Component.translatable(KEY + "done", name, fps));
		Library.LOGGER.info("Profile recorded to %s (%d FPS)", file, fps);

		// The render timers' current readings go to the log too.
		for (final var timer : RenderTimers.ALL)
			if (!timer.isStale())
				Library.LOGGER.info("  %s: GPU %.3f ms (peak %.3f), CPU %.3f ms", timer.name(), timer.getMSecs(), timer.getPeakMSecs(), timer.getCpuMSecs());

		if (headline != null)
			tell(Component.translatable(KEY + "headline", headline.fps(), headline.effect(), percent(headline.gpuShare()), percent(headline.cpuShare())));

		// The full summary goes to the log; the chat offers it to copy.
		if (summary != null) {
			Library.LOGGER.info("Profile summary:%n%s", summary);

			tell(Component.translatable(KEY + "copy")
					.withStyle(Style.EMPTY
							.withColor(ChatFormatting.GREEN)
							.withClickEvent(new ClickEvent.CopyToClipboard(summary))
							.withHoverEvent(new HoverEvent.ShowText(Component.translatable(KEY + "copy.tooltip")))));
		}
	}

	private static String percent(final double share) {
		return String.format(Locale.ROOT, "%.0f%%", share * 100);
	}

	private static void tell(final Component message) {
		Minecraft.getInstance().execute(() -> GameUtils.getPlayer().ifPresent(p -> p.displayClientMessage(message, false)));
	}
}
