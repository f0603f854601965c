package io.github.ixtavio.noitadroid;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Moves the Noita save in and out as one zip.
 *
 * Import is two steps. Stage unpacks the zip into .import, and
 * requestApply touches .import-pending; applyPending then moves the live
 * save00 to a dated backup and the staged one into its place.
 */
final class SaveTransfer {
    private static final String TAG = "noitadroid";

    /** The directory Noita reads its saves from. */
    static final File SAVES = new File(Environment.getExternalStorageDirectory(),
            "noitadroid/save/AppData/LocalLow/Nolla_Games_Noita");

    private static final File STAGED = new File(SAVES, ".import");
    private static final File PENDING = new File(SAVES, ".import-pending");

    private SaveTransfer() {
    }

    static String stamp() {
        // Locale.ROOT keeps the digits of the backup name the same on every device locale.
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    }

    /**
     * Zips save00 and save_shared straight into the stream and returns
     * the number of file bytes written.
     */
    static long export(OutputStream out) throws IOException {
        // An array so the recursive add calls can share one running total.
        long[] total = new long[]{0};
        try (final ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String dir : new String[]{"save00", "save_shared"}) {
                add(zip, new File(SAVES, dir), dir, total);
            }
        }
        return total[0];
    }

    private static void add(final ZipOutputStream zip, final File file,
                            final String zipName, final long[] total) throws IOException {
        if (file.isDirectory()) {
            final File[] kids = file.listFiles();
            // An unreadable directory is skipped and gets no entry at all.
            if (kids == null) {
                return;
            }
            // The directory entry is written even when the folder is empty, so empty folders
            // survive the round trip.
            zip.putNextEntry(new ZipEntry(zipName + "/"));
            zip.closeEntry();

            for (final File kid : kids) {
                add(zip, kid, zipName + "/" + kid.getName(), total);
            }
        } else if (file.isFile()) {
            final ZipEntry entry = new ZipEntry(zipName);
            entry.setTime(file.lastModified());
            zip.putNextEntry(entry);

            try (final var in = new FileInputStream(file)) {
                total[0] += copy(in, zip);
            }
            zip.closeEntry();
        }
    }

    static final class Staged {
        long bytes;
        int files;
        boolean run, progress, stats;
    }

    /**
     * Takes a zip apart into the staging area. Either shape of zip is
     * accepted: one holding a save00 folder (at any depth), or the
     * contents of save00 on their own.
     */
    static Staged stage(final InputStream in) throws IOException {
        // Clears any earlier staging so stale files from another zip can't mix in.
        deleteTree(STAGED);
        final File root = new File(STAGED, "save00");
        if (!root.mkdirs()) {
            throw new IOException("can't create " + root);
        }

        final Staged s = new Staged();
        try (final ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                final String name = e.getName().replace('\\', '/');

                // Where the save00 folder starts in the name, if it is there at all.
                final String save = "save00/";
                // Finds where a save00 folder starts in the entry name. When "/save00/" is absent,
                // indexOf gives -1 and at becomes 0. In "backup/save00/player.xml" it is found at
                // 6, so at is 7 and rel is "player.xml".
                int at = name.startsWith(save) ? 0 : name.indexOf("/" + save) + 1;
                String rel;
                if (at <= 0 && !name.startsWith(save)) {
                    // No save00 folder: only the known pieces of a save tree are kept.
                    if (!name.matches("(world|persistent|stats)/.*"
                                    + "|player\\.xml|world_state\\.xml"
                                    + "|session_numbers\\.salakieli"
                                    + "|mod_config\\.xml|mod_settings\\.bin")) {
                        continue;
                    }
                    rel = name;
                } else {
                    rel = name.substring(at + save.length());
                }
                if (rel.isEmpty()) {
                    continue;
                }

                // Rejects absolute paths and any ".." segment. Wrapping rel in slashes also
                // catches ".." at the very start or end.
                if (rel.startsWith("/") || ("/" + rel + "/").contains("/../")) {
                    throw new IOException("bad path: " + name);
                }
                final File out = new File(root, rel);
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (var o = new FileOutputStream(out)) {
                    s.bytes += copy(zip, o);
                }
                s.files++;

                if (rel.equals("player.xml")) {
                    s.run = true;
                }
                if (rel.startsWith("persistent/")) {
                    s.progress = true;
                }
                if (rel.startsWith("stats/")) {
                    s.stats = true;
                }
            }
        }

        // At least one of player.xml, persistent/ or stats/ must have been written. Otherwise the
        // partial staging is wiped.
        if (!s.run && !s.progress && !s.stats) {
            deleteTree(STAGED);
            throw new IOException("no Noita save (save00) in it");
        }
        return s;
    }

    /** Marks the staged save00 to be moved into place by applyPending. */
    static void requestApply() throws IOException {
        // createNewFile returns false when the mark already exists, and that counts as success.
        if (!PENDING.createNewFile() && !PENDING.exists()) {
            throw new IOException("can't create " + PENDING);
        }
    }

    static void discardStaged() {
        deleteTree(STAGED);
    }

    /**
     * Moves a pending staged save into place. If the live save cannot be
     * moved to a backup, the import is left pending; if the staged one
     * cannot be moved in, the backup is put back and the import dropped.
     */
    static void applyPending() {
        if (!PENDING.exists()) {
            return;
        }

        final File staged = new File(STAGED, "save00");
        final File live = new File(SAVES, "save00");
        if (staged.isDirectory()) {
            final File backup = new File(SAVES, "save00.backup-" + stamp());
            // The live save must be out of the way before the staged one can take its name. A
            // save00 that doesn't exist yet needs no backup.
            if (live.exists() && !live.renameTo(backup)) {
                Log.e(TAG, "import: can't move " + live + " to " + backup
                        + "; the import waits");
                return;
            }

            if (staged.renameTo(live)) {
                Log.i(TAG, "import: save00 replaced; the old one is "
                        + backup.getName());
            } else {
                Log.e(TAG, "import: can't move " + staged + " to " + live
                        + "; the old save stays");
                backup.renameTo(live);
            }
        }

        // Also reached when nothing was staged, so a pending mark without a staged save is simply
        // cleared.
        PENDING.delete();
        deleteTree(STAGED);
    }

    private static long copy(final InputStream in, final OutputStream out) throws IOException {
        // A 64 KiB buffer (64 << 10 = 65536 bytes).
        final byte[] buf = new byte[64 << 10];
        long n = 0;
        int r;
        while ((r = in.read(buf)) > 0) {
            out.write(buf, 0, r);
            n += r;
        }
        return n;
    }

    /**
     * Children go first because a directory can only be deleted once it is empty.
     */
    private static void deleteTree(final File f) {
        final File[] kids = f.listFiles();
        if (kids != null) {
            for (final File k : kids) {
                deleteTree(k);
            }
        }
        f.delete();
    }
}
