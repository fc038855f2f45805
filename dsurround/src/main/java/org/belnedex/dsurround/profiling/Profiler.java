package org.belnedex.dsurround.profiling;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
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
 * Drives a profiling recording: sets up a {@link ProfileScene} (sending its in-game commands in
 * single player), waits out the settle time, records with JFR, summarizes the recording, zips both
 * into the profile directory, and reports the results in chat.
 *
 * <p>Only one recording runs at a time. Waiting and recording happen on a background thread, while
 * undoing the scene and the done message go through {@link Minecraft#execute(Runnable)}.
 */
public final class Profiler {

    /** Prefix of the command's translation keys. */
    private static final String KEY = "dsurround.command.dsprofile.";

    /** Extra settle time before the first recording of a session. */
    static final int WARM_UP_SECONDS = 10;

    /**
     * The phase reported by state(). It returns to IDLE in the recording thread's finally block.
     */
    public enum State {
        IDLE,
        WAITING,
        RECORDING
    }

    /**
     * Held from start() until the scene is undone on the client thread. It is released after state
     * has already gone back to IDLE.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    /** Written by the client thread and the recording thread. */
    private static volatile State state = State.IDLE;

    /** When the current phase ends, on the {@link System#nanoTime()} clock. */
    private static volatile long until;

    private Profiler() {}

    /** The phase of the recording in progress. */
    public static State state() {
        return state;
    }

    /** What is left of the current phase in whole seconds, rounded up and clamped at zero. */
    public static long secondsLeft() {
        // Adding 999,999,999 ns rounds up: 1.2 s left shows as 2. After the deadline the value is
        // negative and clamps to 0.
        return Math.max(0, (until - System.nanoTime() + 999_999_999) / 1_000_000_000);
    }

    /** Whether this environment can record at all. */
    public static boolean isAvailable() {
        // Looking up the module never loads the jdk.jfr classes, so a stripped-down JDK answers
        // here instead of erroring out of ProfileRecording below.
        if (ModuleLayer.boot().findModule("jdk.jfr").isEmpty()) {
            return false;
        }
        try {
            // Throwable is caught so that class-loading errors count as unavailable instead of
            // escaping the command.
            return ProfileRecording.isAvailable();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Sets up {@code scene} (sending its commands) and records it for {@code seconds}, bundling the
     * result in the profile directory. Returns the lines kicking things off, or why it could not
     * start.
     */
    public static List<Component> start(ProfileScene scene, int seconds) {
        if (!isAvailable()) {
            return List.of(Component.translatable(KEY + "unavailable"));
        }
        // compareAndSet lets only one of two concurrent starts proceed.
        if (!BUSY.compareAndSet(false, true)) {
            return List.of(Component.translatable(KEY + "busy"));
        }

        var client = Minecraft.getInstance();

        // The environment is captured before the scene changes anything.
        ProfileEnvironment environment;
        Runnable undo;
        try {
            environment = ProfileEnvironment.capture();
            undo = scene.setUp();
        } catch (RuntimeException e) {
            // BUSY must be cleared, or the command is taken for the rest of the session.
            BUSY.set(false);
            Library.LOGGER.error(e, "Unable to set up the profile scene %s", scene.commandName());
            return List.of(Component.translatable(KEY + "setupfailed", e.toString()));
        }
        // Decided before the thread starts: the warm-up is added only while no recording has
        // warmed up yet.
        int settle = settle(scene, ProfileRecording.isWarm());

        var lines = new ArrayList<Component>();
        lines.add(Component.translatable(
            KEY + "started", scene.commandName(), scene.what(), settle, seconds, scene.tip()));

        if (!scene.commands().isEmpty()) {
            var command = "/" + String.join(", /", scene.commands());
            var connection = client.getConnection();
            // Commands are only sent in single player with a live connection. Otherwise the player
            // is shown them to type.
            if (client.hasSingleplayerServer() && connection != null) {
                scene.commands().forEach(connection::sendCommand);
                lines.add(Component.translatable(KEY + "sent", command));
            } else {
                lines.add(Component.translatable(KEY + "notsent", command));
            }
        }

        var directory =
            ContainerManager.resolve(IMinecraftDirectories.class).getModProfileDirectory();
        var recording = directory.resolve(ProfileFiles.name(scene, LocalDateTime.now()));

        state = State.WAITING;
        // Set before the thread starts so secondsLeft() already counts down the settle. The long
        // literal keeps the multiplication from overflowing int.
        until = System.nanoTime() + settle * 1_000_000_000L;

        var thread = new Thread(
            () -> {
                try {
                    record(scene, settle, recording, seconds, environment);
                } finally {
                    // state goes IDLE at once, but BUSY stays set until the client thread has run
                    // the undo.
                    state = State.IDLE;
                    client.execute(() -> {
                        // The scene is undone before another recording may start.
                        undo.run();
                        BUSY.set(false);
                    });
                }
            },
            "Dynamic Surroundings profile");
        // As a daemon thread, a recording still in progress does not keep the game's JVM alive on
        // exit.
        thread.setDaemon(true);
        thread.start();

        return lines;
    }

    /**
     * How long a scene waits before it is recorded: its own settle, plus a warm-up while no
     * recording has warmed up yet.
     */
    static int settle(ProfileScene scene, boolean warm) {
        return scene.settle() + (warm ? 0 : WARM_UP_SECONDS);
    }

    /** On the recording thread: waits out the settle, records, summarizes, packages. */
    private static void record(
        ProfileScene scene, int settle, Path recording, int seconds, ProfileEnvironment environment) {
        try {
            ProfileRecording.warmUp(Duration.ofSeconds(settle));
            state = State.RECORDING;
            until = System.nanoTime() + seconds * 1_000_000_000L;

            ProfileRecording.record(recording, Duration.ofSeconds(seconds), environment);

            // A summary that fails to build must not lose the recording.
            String summary = null;
            ProfileHeadline headline = null;
            try {
                var parsed = ProfileSummary.of(recording);
                summary = parsed.text(scene.commandName());
                headline = parsed.headline().orElse(null);
            } catch (IOException | RuntimeException e) {
                Library.LOGGER.warn("Unable to summarize the profile %s: %s", recording.getFileName(), e);
            }

            // The recording is zipped even when summary is null.
            final Path bundle = ProfileFiles.zip(recording, summary);
            ProfileFiles.prune(recording.getParent(), ProfileFiles.KEPT, Library.LOGGER);
            final String finalSummary = summary;
            final ProfileHeadline finalHeadline = headline;
            // The lambda needs effectively final copies of summary and headline.
            Minecraft.getInstance().execute(() -> Profiler.report(bundle, finalSummary, finalHeadline));
        } catch (Throwable t) {
            Library.LOGGER.error(t, "Unable to record a profile");
            tell(Component.translatable(KEY + "failed", t.toString()));
        }
    }

    /** On the client thread: tells the operator where the finished recording landed. */
    private static void report(Path bundle, @Nullable String summary, @Nullable ProfileHeadline headline) {
        var name = Component.literal(bundle.getFileName().toString())
            .withStyle(Style.EMPTY
                .withColor(ChatFormatting.AQUA)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_FILE, bundle.toString()))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(bundle.toString()))));
        // The game's live frame counter at report time, not a figure from the recording.
        var fps = Minecraft.getInstance().getFps();
        tell(Component.translatable(KEY + "done", name, fps));

        // The current render timers go to the log as well.
        Library.LOGGER.info("Profile recorded to %s (%d FPS)", bundle, fps);
        for (var timer : RenderTimers.ALL) {
            // Stale timers are left out of the log.
            if (timer.isStale()) {
                continue;
            }
            Library.LOGGER.info(
                "  %s: GPU %.3f ms (peak %.3f), CPU %.3f ms",
                timer.name(), timer.getMSecs(), timer.getPeakMSecs(), timer.getCpuMSecs());
        }

        if (headline != null) {
            tell(Component.translatable(
                KEY + "headline",
                headline.fps(),
                headline.effect(),
                percent(headline.gpuShare()),
                percent(headline.cpuShare())));
        }
        if (summary != null) {
            Library.LOGGER.info("Profile summary:%n%s", summary);
            tell(Component.translatable(KEY + "copy")
                .withStyle(Style.EMPTY
                    .withColor(ChatFormatting.GREEN)
                    // Clicking copies the summary to the clipboard.
                    .withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, summary))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.translatable(KEY + "copy.tooltip")))));
        }
    }

    private static String percent(double share) {
        // A share of 0.347 shows as "35%".
        return String.format(Locale.ROOT, "%.0f%%", share * 100);
    }

    private static void tell(Component message) {
        // Runs on the client thread. Nothing is shown when there is no player.
        Minecraft.getInstance().execute(() -> GameUtils.getPlayer().ifPresent(player -> player.sendSystemMessage(message)));
    }
}
