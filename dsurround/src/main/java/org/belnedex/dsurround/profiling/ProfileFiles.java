package org.belnedex.dsurround.profiling;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.Nullable;
import org.belnedex.dsurround.lib.logging.IModLog;

/**
 * Where finished recordings live, what they are called, and how many are kept.
 */
public final class ProfileFiles {

	/**
	 * How many finished recordings are kept by default.
	 */
	public static final int KEPT = 10;

	private static final String PREFIX = "dsurround-";
	private static final String EXTENSION = ".jfr";
	private static final String ZIPPED = ".zip";
	private static final String SUMMARY = ".txt";
	static final String UNFINISHED = ".part";

	/**
	 * Local time to the second; two recordings of the same scene in the same second share a name.
	 */
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

	private ProfileFiles() {
	}

	/**
	 * {@code dsurround-clouds-20260503-213500.jfr}. The scene is in the name so a folder of
	 * recordings reads without opening any of them.
	 */
	public static String name(final ProfileScene scene, final LocalDateTime when) {
		return PREFIX + scene.name().toLowerCase(Locale.ROOT) + "-" + when.format(STAMP) + EXTENSION;
	}

	/**
	 * Zips the recording, and the summary when there is one, next to the recording, then deletes
	 * the recording.
	 *
	 * <p>The zip is written under an unfinished name and renamed once complete, so a failure part
	 * way leaves nothing under the final name.
	 *
	 * @return the zip that replaced the recording
	 */
	public static Path zip(final Path recording, final @Nullable String summary) throws IOException {
		final var entryName = recording.getFileName().toString();
		// A name without ".jfr" keeps the whole name as the base. "dsurround-x.jfr" gives
		// "dsurround-x.zip", written first as "dsurround-x.zip.part".
		final var entryBase = entryName.endsWith(EXTENSION) ? entryName.substring(0, entryName.length() - EXTENSION.length()) : entryName;
		final var archive = recording.resolveSibling(entryBase + ZIPPED);
		final var unfinished = recording.resolveSibling(entryBase + ZIPPED + UNFINISHED);

		try {
			try (final var out = new ZipOutputStream(Files.newOutputStream(unfinished))) {
				// Stored under the file name only, not the full path.
				final var entry = new ZipEntry(entryName);
				entry.setLastModifiedTime(Files.getLastModifiedTime(recording));
				out.putNextEntry(entry);
				Files.copy(recording, out);
				out.closeEntry();

				if (summary != null) {
					final var readme = new ZipEntry(entryBase + SUMMARY);
					readme.setLastModifiedTime(Files.getLastModifiedTime(recording));
					out.putNextEntry(readme);
					out.write(summary.getBytes(StandardCharsets.UTF_8));
					out.closeEntry();
				}
			}
			// REPLACE_EXISTING overwrites an older zip with the same name.
			Files.move(unfinished, archive, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move there is nothing left to delete; after a failure this
			// removes the partial zip.
			Files.deleteIfExists(unfinished);
		}

		// The recording is deleted only once the zip stands under its final name; a failure above
		// leaves the recording in place.
		Files.delete(recording);
		return archive;
	}

	/**
	 * Deletes every recording outside of the newest {@code keep}, and every unfinished one. Only
	 * files named like ours are touched.
	 *
	 * @return how many were deleted
	 */
	public static int prune(final Path folder, final int keep, final IModLog logger) {
		// A missing folder means nothing to prune and returns zero.
		if (!Files.isDirectory(folder))
			return 0;

		var deleted = 0;
		try (var stream = Files.list(folder)) {
			// Newest first, with zips and recordings sharing the same quota. A file whose time
			// cannot be read sorts as oldest and goes first. A keep of zero or less deletes every
			// one.
			final var files = stream
				.filter(ProfileFiles::isOurs)
				.sorted(Comparator.comparing(ProfileFiles::modified).reversed())
				.toList();

			var kept = 0;
			for (final var file : files) {
				// Unfinished files are never kept.
				final var partial = file.getFileName().toString().endsWith(UNFINISHED);
				if (!partial && kept < keep) {
					kept++;
					continue;
				}

				try {
					Files.deleteIfExists(file);
					// Also counted when the file had already gone.
					deleted++;
				} catch (final IOException ex) {
					logger.warn("Unable to delete the old profile %s: %s", file.getFileName(), ex);
				}
			}
		} catch (final IOException ex) {
			logger.warn("Unable to look through the profiles in %s: %s", folder, ex);
		}

		if (deleted > 0)
			logger.info("Deleted %d old profile recording(s), keeping the newest %d", deleted, keep);

		return deleted;
	}

	/** A recording or zip of ours, finished or not. */
	private static boolean isOurs(final Path file) {
		var name = file.getFileName().toString();
		if (name.endsWith(UNFINISHED))
			name = name.substring(0, name.length() - UNFINISHED.length());

		// The ".part" is stripped first, so an unfinished zip or recording matches too; folders
		// never do.
		return name.startsWith(PREFIX) && (name.endsWith(ZIPPED) || name.endsWith(EXTENSION)) && Files.isRegularFile(file);
	}

	private static long modified(final Path file) {
		try {
			return Files.getLastModifiedTime(file).toMillis();
		} catch (final IOException ex) {
			return 0L;
		}
	}
}
