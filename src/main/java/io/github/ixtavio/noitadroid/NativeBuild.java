package io.github.ixtavio.noitadroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** The game's native library built on the device: where it lives, whether it fits, and the build's shared status. */
final class NativeBuild {
    private NativeBuild() {}

    /** Told of every change to STATUS, on the main thread. */
    interface Listener {
        void onStatus(Status status);
    }

    /** What the built game library still needs. */
    enum Need {
        NONE,
        MISSING,
        OLD,
        /** The library was built for another noita.exe. */
        OTHER_GAME,
    }

    /** The current build state, shared by all listeners. */
    static final Status STATUS = new Status();

    /**
     * A missing asset leaves the properties empty: onDevice() is false and every expected value
     * falls back to its default.
     */
    static Properties properties(Context c) {
        Properties p = new Properties();
        try (InputStream in = c.getAssets().open("noitadroid.properties")) {
            p.load(in);
        } catch (IOException e) {
            // Without the asset the properties stay empty.
        }
        return p;
    }

    static boolean onDevice(Properties props) {
        return "device".equals(props.getProperty("native"));
    }

    static File gameLib(Context c) {
        return new File(c.getFilesDir(), "game/libmain.so");
    }

    static File gameInfo(Context c) {
        return new File(c.getFilesDir(), "game/libmain.json");
    }

    /** Whether the built library fits: it must have the expected ABI and be built for the expected noita.exe. */
    static Need need(Context c, Properties props) {
        File lib = gameLib(c), info = gameInfo(c);
        // Both the library and its JSON are needed. Either one alone counts as MISSING.
        if (!lib.isFile() || !info.isFile()) return Need.MISSING;
        try {
            JSONObject built = new JSONObject(new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8));
            // A missing "abi" on both sides is 0 against 0, which matches. A non-numeric
            // native.abi ends in MISSING.
            if (built.optInt("abi", 0) != Integer.parseInt(props.getProperty("native.abi", "0"))) return Need.OLD;
            // A missing "noita.exe" reads as "", so it matches only when noita.exe.sha256 is
            // missing too.
            if (!built.optString("noita.exe").equalsIgnoreCase(props.getProperty("noita.exe.sha256", ""))) return Need.OTHER_GAME;
            return Need.NONE;
        } catch (IOException | JSONException | NumberFormatException e) {
            return Need.MISSING;
        }
    }

    /** Unzips asset `zip` into a fresh `dir`, unless the version file in it already names `version`. */
    static void extract(Context c, String zip, File dir, String version) throws IOException {
        File mark = new File(dir, ".version");
        // The mark is written last. An interrupted extraction leaves no mark, so it is redone from
        // scratch.
        if (mark.isFile() && version.equals(read(mark))) return;
        // Deleting first keeps files from an earlier version from surviving into the new one.
        delete(dir);
        if (!dir.mkdirs()) throw new IOException("can't create " + dir);
        // The trailing separator keeps a sibling from passing: root "/x/lib/" rejects "/x/lib2/a".
        String root = dir.getCanonicalPath() + File.separator;
        byte[] buf = new byte[65536];
        try (ZipInputStream in = new ZipInputStream(c.getAssets().open(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                File f = new File(dir, e.getName());
                // Entries must not escape dir.
                if (!f.getCanonicalPath().startsWith(root)) throw new IOException("bad entry " + e.getName());
                if (e.isDirectory()) f.mkdirs();
                else {
                    f.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(f)) {
                        // in.read() returns only the bytes of the current entry.
                        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
                    }
                }
            }
        }
        write(mark, version);
    }

    static String read(File f) throws IOException {
        // trim() lets a trailing newline in the file still match the version.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
    }

    static void write(File f, String s) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void delete(File f) {
        if (!f.exists()) return;
        // Symbolic links are removed, not followed.
        File[] kids = f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
        if (kids != null) for (File k : kids) delete(k);
        // Failures to delete are ignored. extract() fails later at mkdirs() if dir survives.
        f.delete();
    }

    static final class Status {
        /**
         * Change these through post(), so every listener hears of it.
         */
        boolean running, done, unpacking, failed;
        String stage = "";
        String error;
        int permille;
        long startedAt;
    }

    /**
     * A plain ArrayList: add and remove on the main thread, where post() reads it.
     */
    private static final List<Listener> listeners = new ArrayList<>();

    private static final Handler main = new Handler(Looper.getMainLooper());

    /** Adds `listener` and tells it the current status at once. */
    static void listen(Listener listener) {
        listeners.add(listener);
        // This first call runs at once on the caller's thread, not through the handler.
        listener.onStatus(STATUS);
    }

    static void unlisten(Listener listener) {
        listeners.remove(listener);
    }

    /** Applies `change` to STATUS on the main thread, then tells every listener. */
    static void post(Consumer<Status> change) {
        // The change runs later on the main thread, not before post() returns.
        main.post(() -> {
            change.accept(STATUS);
            // Iterating over a copy lets a listener unlisten during the loop without a
            // ConcurrentModificationException.
            for (Listener listener : new ArrayList<>(listeners)) listener.onStatus(STATUS);
        });
    }
}
