/*
 * Tests the /dsprofile command end to end on a booted client. Each recording test types the
 * command, and awaitSaved ticks until chat says "Profile saved as", then opens the named zip and
 * returns its entries by extension. The tests then read the .txt summary as text and the .jfr
 * recording through events. Each recording test first calls ProfileRecording.warmUp(Duration.ZERO)
 * so the recording starts without the usual warm-up. Two tests skip recording and call Redaction
 * and ProfileSummary directly. One drives the enhanced sounds with voice chat plugin events on an
 * OpenAL device.
 */
package org.belnedex.dsurround.profiling;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipFile;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordingFile;

import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTThreadLocalContext;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.events.CreateOpenALContextEvent;
import de.maxhenkel.voicechat.api.events.OpenALSoundEvent;
import de.maxhenkel.voicechat.plugins.PluginManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.lib.platform.IMinecraftDirectories;

class ProfilerTest {

    /**
     * Used as the home folder name so the test can check it comes out as the same number of stars.
     */
    private static final String NAME = "profiletester";

    @Test
    void dsprofileRecordsARedactedSummarizedZipAnswersBusyAndPrunesOldRecordings() throws Exception {
        final var home = Path.of(NAME).toAbsolutePath();
        // Pointing user.home and the dev-run property into this folder puts NAME into the dev-run
        // path, which the recording carries.
        System.setProperty("user.home", home.toString());
        System.setProperty(ProfileEnvironment.DEV_RUN_PROPERTY, home.resolve("bench").toString());
        Main.boot();
        final var chat = Minecraft.getInstance().gui.getChat().getMessages();
        final Set<String> hud = new HashSet<>();
        // Collects every item the GUI draws after rendering, so the countdown texts can be checked
        // later.
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class, event -> event.getGuiGraphics().drawn().forEach(d -> hud.add(d.what())));

        final var folder = ContainerManager.resolve(IMinecraftDirectories.class).getModProfileDirectory();
        // The profile folder is emptied so only files this test plants or creates are there.
        try (var files = Files.list(folder)) {
            for (final var file : files.toList())
                Files.delete(file);
        }
        // KEPT planted zips with rising modification times: old[0] is the oldest at 1,000,000 ms
        // and old[KEPT - 1] the newest.
        final var old = new Path[ProfileFiles.KEPT];
        for (int i = 0; i < old.length; i++) {
            old[i] = Files.writeString(folder.resolve("dsurround-general-2020010" + i + "-000000.zip"), "old");
            Files.setLastModifiedTime(old[i], FileTime.fromMillis(1_000_000L * (i + 1)));
        }
        // An unfinished .jfr.part that pruning should delete, and an unrelated file it should
        // leave alone.
        final var unfinished = Files.writeString(folder.resolve("dsurround-clouds-20200101-000000.jfr.part"), "");
        final var notOurs = Files.writeString(folder.resolve("notes.txt"), "");

        // The first recording of a session warms the recorder for 10 s; this one warms it briefly.
        ProfileRecording.warmUp(Duration.ZERO);
        Main.type("/dsprofile general 2");
        assertEquals("Profiling general (the game as it is, nothing forced): settling for 3 s, then recording for 2 s. Stand where you usually play.",
                chat.getLast().getString());
        // A second command while the first is still running is refused.
        Main.type("/dsprofile general 2");
        assertEquals("A profile is being recorded already; wait until it is done.", chat.getLast().getString());

        final Map<String, byte[]> entries = awaitSaved(() -> {
        });
        assertEquals(Profiler.State.IDLE, Profiler.state());
        assertTrue(hud.contains("Profile recording starts in 0:01") && hud.contains("Recording a profile: 0:01 left"), hud::toString);

        final List<Path> zips;
        try (var files = Files.list(folder)) {
            // The planted zips are filtered out, so exactly one new zip should remain.
            zips = files.filter(f -> f.toString().endsWith(".zip") && !f.getFileName().toString().startsWith("dsurround-general-2020")).toList();
        }
        assertEquals(1, zips.size(), zips::toString);
        // Two entries, keyed by extension: ".txt" and ".jfr".
        assertEquals(2, entries.size(), entries.keySet()::toString);

        final var summary = new String(entries.get(".txt"), StandardCharsets.UTF_8);
        assertTrue(summary.startsWith("Dynamic Surroundings profile: general"), summary);
        assertTrue(summary.contains("\nGPU: Stand-in renderer (0)\n"), summary);
        // In the dev-run path the folder name is replaced by as many stars as it has characters.
        assertTrue(summary.contains("\nDisplay: 854x480, fancy, improved transparency off, render distance 12, vsync on, frame limit 120, dev run "
                + home.getParent().resolve("*".repeat(NAME.length())).resolve("bench") + "\n"), summary);
        assertTrue(summary.contains("\nFrames: "), summary);
        assertTrue(summary.matches("(?s).*\nTicks: mean .*; most: .*Handler.*"), summary);

        // The home folder's name, which the dev run carried into the recording, is starred out of the file.
        final var jfr = new String(entries.get(".jfr"), StandardCharsets.ISO_8859_1);
        assertFalse(jfr.contains(NAME));
        assertTrue(jfr.contains("*".repeat(NAME.length())));

        // The newest recordings are kept, up to the kept count with the new one; the rest and unfinished files go.
        assertFalse(Files.exists(old[0]));
        for (int i = 1; i < old.length; i++)
            assertTrue(Files.exists(old[i]));
        assertFalse(Files.exists(unfinished));
        assertTrue(Files.exists(notOurs));

        assertTrue(chat.stream().anyMatch(m -> m.getString().equals("[Copy the summary]")));
    }

    /// Ticks the game, doing `eachTick` first, until the profile under way is saved; then the entries of
    /// the zip it was saved as, by extension.
    private static Map<String, byte[]> awaitSaved(final Runnable eachTick) throws Exception {
        final var chat = Minecraft.getInstance().gui.getChat().getMessages();
        // Waits at most 30 s. Each pass runs eachTick, ticks the game and sleeps 50 ms. If the
        // deadline passes with no saved message, the orElseThrow below fails.
        final long deadline = System.nanoTime() + 30_000_000_000L;
        while (chat.stream().map(Component::getString).noneMatch(m -> m.startsWith("Profile saved as")) && System.nanoTime() < deadline) {
            eachTick.run();
            Main.tick();
            Thread.sleep(50);
        }
        // One more tick after the saved message appears.
        Main.tick();
        final var saved = chat.stream().map(Component::getString).filter(m -> m.startsWith("Profile saved as ")).findFirst().orElseThrow();
        final var folder = ContainerManager.resolve(IMinecraftDirectories.class).getModProfileDirectory();
        final Map<String, byte[]> entries = new HashMap<>();
        // The file name runs from the end of the prefix through ".zip", which is why the index is
        // + 4; for example, "Profile saved as a.zip …" gives "a.zip".
        try (var zip = new ZipFile(folder.resolve(saved.substring("Profile saved as ".length(), saved.indexOf(".zip") + 4)).toFile())) {
            for (final var e : zip.stream().toList())
                try (var in = zip.getInputStream(e)) {
                    // The key is the name from its last dot on, so "x.y.jfr" is stored under
                    // ".jfr".
                    entries.put(e.getName().substring(e.getName().lastIndexOf('.')), in.readAllBytes());
                }
        }
        return entries;
    }

    private static List<RecordedEvent> events(final Map<String, byte[]> entries, final String type) throws Exception {
        // The entry is written to a temp file because RecordingFile reads events from a path.
        final var jfr = Files.write(Files.createTempFile("profile", ".jfr"), entries.get(".jfr"));
        return RecordingFile.readAllEvents(jfr).stream().filter(e -> e.getEventType().getName().equals(type)).toList();
    }

    @Test
    void theSummaryNamesTheEffectsByTheirTimeCountsTheLastSecondAndReachesChatWithItsHeadline() throws Exception {
        Main.boot();
        ProfileRecording.warmUp(Duration.ZERO);
        Main.type("/dsprofile weather 2");
        final var entries = awaitSaved(() -> {
        });

        final var summary = new String(entries.get(".txt"), StandardCharsets.UTF_8);
        // The headline gives the kind and a length of 2 or 3 seconds, and an Effects line follows
        // later.
        assertTrue(summary.matches("(?s)Dynamic Surroundings profile: weather, [23] s\n.*\nEffects \\(ms GPU/CPU, share of drawing\\): .*"), summary);
        assertTrue(Minecraft.getInstance().gui.getChat().getMessages().stream()
                .anyMatch(m -> m.getString().matches("\\d+ FPS; the costliest effect, .+, took 0% of the GPU drawing time and .*")));
        // The frames up to the end are written: the last frames come after the last handler tick.
        final var lastTick = events(entries, "dsurround.HandlerTick").getLast().getStartTime();
        // The last Frames event must start no earlier than the last HandlerTick event.
        assertFalse(events(entries, "dsurround.Frames").getLast().getStartTime().isBefore(lastTick));
    }

    @Test
    void theEnhancedSoundsCountTheirPassesAndTracesWhileAVoicePlays() throws Exception {
        // Opens the "No Output" device and makes its context current on this thread before boot.
        // The event then hands that context to the voice chat plugin side.
        final long device = ALC10.alcOpenDevice("No Output");
        final long context = ALC10.alcCreateContext(device, (int[]) null);
        EXTThreadLocalContext.alcSetThreadContext(context);
        AL.createCapabilities(ALC.createCapabilities(device));
        Main.boot();
        PluginManager.fire(new CreateOpenALContextEvent(context, device));
        final int source = AL10.alGenSources();
        final UUID channel = UUID.randomUUID();

        ProfileRecording.warmUp(Duration.ZERO);
        Main.type("/dsprofile general 1");
        // Each tick fires a sound event for the same channel and source at (3.5, 65, 0.5), so a
        // voice is playing throughout the recording.
        final var sounds = events(awaitSaved(() -> PluginManager.fire(new OpenALSoundEvent(channel, new Position(3.5, 65, 0.5), source))),
                "dsurround.EnhancedSounds");

        assertTrue(sounds.stream().allMatch(e -> e.getBoolean("available")));
        assertTrue(sounds.stream().mapToLong(e -> e.getLong("passes")).sum() > 0);
        assertTrue(sounds.stream().mapToLong(e -> e.getLong("traces")).sum() > 0);
        assertTrue(sounds.stream().mapToLong(e -> e.getLong("uploads")).sum() > 0);
    }

    @Test
    void theHomeFoldersNameIsStarredOneForOneInEachEncoding() {
        // The non-ASCII letters take more than one byte in UTF-8 and more than one byte as
        // varints, so star counts must match characters, not bytes.
        final var home = "/home/J\u00fcrgen \u5c71";
        final var replacements = Redaction.replacements(home);
        // Both encodings of the path, each followed by "|", as bytes, one per char.
        final var data = (utf8(home) + "|" + new String(varints(home), StandardCharsets.ISO_8859_1) + "|").getBytes(StandardCharsets.ISO_8859_1);
        final var before = data.length;

        // Two matches are starred in place, and the array length does not change.
        assertEquals(2, Redaction.redact(data, replacements));
        assertEquals(before, data.length);
        final var starred = "/home/" + Redaction.star("J\u00fcrgen \u5c71");
        assertArrayEquals((utf8(starred) + "|" + new String(varints(starred), StandardCharsets.ISO_8859_1) + "|").getBytes(StandardCharsets.ISO_8859_1), data);
    }

    @Test
    void theSummaryStaysWithinItsLimitCountingTheSettingsItLeavesOut() {
        final var summary = new ProfileSummary();
        summary.frame(new ProfileSummary.FrameSecond(60, 16.7, 20, 25, 4, 6));
        for (int i = 0; i < 40; i++)
            summary.timer("Effect number " + i, 0.1 + i / 100.0, 0.2);
        for (int i = 0; i < 300; i++)
            summary.feature(ProfileFeature.SETTING, "options.someLongSettingName" + i, "true", false);

        final var text = summary.text("general");
        assertTrue(text.length() <= ProfileSummary.LIMIT, () -> text.length() + "");
        // Effect 39 has the largest GPU time, 0.1 + 39/100 = 0.49 ms, so it leads the Effects line
        // and becomes the headline.
        assertTrue(text.contains("\nEffects (ms GPU/CPU, share of drawing): Effect number 39 0.49/0.20 (12%/3%), "), text);
        assertTrue(text.matches("(?s).*\nChanged: options\\.someLongSettingName0=true, .*, \\+\\d+ more"), text);
        assertEquals("Effect number 39", summary.headline().orElseThrow().effect());
    }

    private static String utf8(final String s) {
        // UTF-8 bytes reread as ISO-8859-1, one char per byte.
        return new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    /**
     * Encodes each UTF-16 char in 7-bit groups, low group first, setting the high bit on all but
     * the last. For example, 0xFC gives 0xFC then 0x01, and an ASCII char stays one byte.
     */
    private static byte[] varints(final String s) {
        final var out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            for (; c >= 0x80; c >>>= 7)
                out.write((c & 0x7F) | 0x80);
            out.write(c);
        }
        return out.toByteArray();
    }
}
