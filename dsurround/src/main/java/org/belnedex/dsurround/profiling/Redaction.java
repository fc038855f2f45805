package org.belnedex.dsurround.profiling;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Redacts the player's home folder name out of a saved recording, in place.
 * <p>The replacement is stars, one per character, so a path keeps its shape - slashes,
 * the drive colon, the parent folders - while losing the part that identifies someone.
 * Each star has the same encoded length as the character it replaces, in UTF-8 as well
 * as in the constant pool's varint encoding, so the rest of the file is left untouched.
 */
final class Redaction {

    // Stars by encoded length: UTF-8 bytes first, varint bytes second.
    private static final char ONE_BYTE = '*';
    /**
     * U+00D7 is 2 bytes in UTF-8 and, being at least 0x80, also 2 bytes as a varint.
     */
    private static final char TWO_BYTES = '\u00d7';
    /**
     * U+2217 is 3 UTF-8 bytes but below 0x4000, so only 2 varint bytes.
     */
    private static final char THREE_TWO_BYTES = '\u2217';
    /**
     * U+FF0A is 3 bytes in both encodings.
     */
    private static final char THREE_BYTES = '\uff0a';

    private Redaction() {
    }

    /**
     * Stars the home folder name in the recording {@code file} has been written into
     * (as {@code home} is {@code user.home}).
     */
    static void redact(final Path file, final String home) throws IOException {
        // Nothing to rewrite means the file is never read.
        final var replacements = replacements(home);
        if (replacements.isEmpty())
            return;
        final var data = Files.readAllBytes(file);
        // The file is written back only when at least one match was rewritten.
        if (redact(data, replacements) > 0)
            Files.write(file, data);
    }

    /**
     * The byte-level rewrites to apply, keyed by what must never appear in the output.
     * Empty when the home folder has no usable name.
     */
    static Map<String, String> replacements(final String home) {
        final var result = new LinkedHashMap<String, String>();
        if (home == null)
            return result;
        // Trailing separators are dropped first, so "/home/someone/" becomes "/home/someone", with
        // cut 6 and name "someone".
        final var clean = home.replaceAll("[\\\\/]+$", "");
        // Plus one turns "no separator" (-1) into 0, so the whole string is the name.
        final var cut = Math.max(clean.lastIndexOf('/'), clean.lastIndexOf('\\')) + 1;
        final var name = clean.substring(cut);
        // A short name would blank out far more than the one it names.
        if (name.length() < 2)
            return result;
        // Only the last folder is starred, and one for one, so key and value keep the same length
        // in every encoding.
        final var starred = clean.substring(0, cut) + star(name);
        // Insertion order is kept. With no backslashes the next put has the same key and only
        // overwrites this entry.
        result.put(clean, starred);
        // The same path with forward slashes, as a file URL carries it.
        result.put(clean.replace('\\', '/'), starred.replace('\\', '/'));
        // A file URL escapes a space as %20.
        if (clean.contains(" "))
            result.put(clean.replace('\\', '/').replace(" ", "%20"),
                    starred.replace('\\', '/').replace(" ", "%20"));
        return result;
    }

    /**
     * Stars a name out one-for-one, picking for each character a star that takes as many
     * bytes as it does, both in UTF-8 and as varints. Spaces and surrogates are kept.
     */
    static String star(final String name) {
        final var result = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (c < 0x80) {
                // Spaces must stay spaces, or the %20 form of the key (3 bytes) would face a
                // 1-byte star and be skipped.
                result.append(c == ' ' ? ' ' : ONE_BYTE);
            } else if (c < 0x800) {
                result.append(TWO_BYTES);
            } else if (c < 0x4000) {
                result.append(THREE_TWO_BYTES);
            } else if (Character.isSurrogate(c)) {
                // A surrogate pair is 4 UTF-8 bytes but 3 + 3 varint bytes, and no single star
                // matches both, so it is kept.
                result.append(c);
            } else {
                result.append(THREE_BYTES);
            }
        }
        return result.toString();
    }

    /**
     * Rewrites the keys to the values, in each form they can take in the file: UTF-8,
     * varints and, where possible, Latin-1. Returns how many were rewritten.
     */
    static int redact(final byte[] data, final Map<String, String> replacements) {
        int replaced = 0;
        for (final var entry : replacements.entrySet()) {
            // Each form is tried on its own; replace() skips any whose key and value differ in
            // length.
            replaced += replace(data, utf8(entry.getKey()), utf8(entry.getValue()));
            replaced += replace(data, varints(entry.getKey()), varints(entry.getValue()));
            // Latin-1 only holds characters up to U+00FF.
            final var latin = latin1(entry.getKey());
            final var latinReplacement = latin1(entry.getValue());
            if (latin != null && latinReplacement != null)
                replaced += replace(data, latin, latinReplacement);
        }
        return replaced;
    }

    private static int replace(final byte[] data, final byte[] find, final byte[] with) {
        // An empty pattern would match everywhere without advancing, so it is refused. A different
        // length would shift the rest of the file.
        if (find.length == 0 || find.length != with.length)
            return 0;
        var hits = 0;
        for (int i = 0; i + find.length <= data.length; ) {
            var matched = true;
            for (int j = 0; j < find.length; j++) {
                if (data[i + j] != find[j]) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                System.arraycopy(with, 0, data, i, with.length);
                hits++;
                // Matches don't overlap: the search goes on after the bytes just written.
                i += find.length;
            } else {
                i++;
            }
        }
        return hits;
    }

    private static byte[] utf8(final String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] latin1(final String s) {
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) > 0xFF)
                return null;
        // Checked first because ISO-8859-1 would turn an unmappable character into '?' instead of
        // failing.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The constant pool's encoding: LEB128 per character, no surrogate pairing. */
    private static byte[] varints(final String s) {
        final var out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            // Seven bits at a time, low bits first, with the high bit meaning more follows. U+00D7
            // gives 0xD7 0x01.
            while (c >= 0x80) {
                out.write((c & 0x7F) | 0x80);
                c >>>= 7;
            }
            out.write(c);
        }
        return out.toByteArray();
    }
}
