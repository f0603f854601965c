package io.github.ixtavio.noitadroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/** Checks storage access, sound, the game files and the native code, once, when constructed. */
final class GameCheck {
    static final String GOG_BUILD = "20250125-1640";
    static final String INSTALLER_PREFIX = "setup_noita_" + GOG_BUILD;
    static final String[] REQUIRED = {"noita.exe", "msvcp120.dll", "data/data.wak"};

    /** How one check came out. */
    enum State { OK, MISSING, WRONG, WAITING, INFO }

    /**
     * Read once per instance, so a check made before storage changes keeps the old path.
     */
    final File home = home();
    /** Whether the native game code is built on this device. */
    final boolean buildsOnDevice;
    /** Where the game files are: home/Noita by default, or a folder the user chose. */
    final File gameDir;
    /** The REQUIRED files that aren't in the game folder. */
    final List<String> missing = new ArrayList<>();
    /** The first file whose SHA-256 doesn't match the expected one, and the hash it has. */
    String wrongFile;
    String wrongHash;
    /**
     * Both stay -1 when storage access is missing. An expected size of -1 (no data.wak.size
     * property) accepts any size.
     */
    long wakSize = -1, wakExpected = -1;
    File installer;
    /** An FMOD archive to import, looked for only when there is no sound. */
    File fmodArchive;
    /** What the native game code still needs before it can be loaded. */
    NativeBuild.Need need = NativeBuild.Need.NONE;

    /** Whether FMOD can still be imported: the code is built on the device and no FMOD is present yet. */
    static boolean canAddSound(Context c) {
        // Sound can be added only to a device build that has neither an imported FMOD nor one in
        // the APK.
        Properties props = NativeBuild.properties(c);
        return NativeBuild.onDevice(props)
                && FmodImport.version(c) == null
                && !new File(c.getApplicationInfo().nativeLibraryDir, "libfmodstudio.so").exists();
    }
    static void setSilent(Context c, boolean silent) {
        // commit() writes before returning, so a check made right after sees the choice.
        c.getSharedPreferences("game", Context.MODE_PRIVATE).edit().putBoolean("silent", silent).commit();
    }

    /** Whether the game can start right away: everything is ready and sound can't be added or the user chose to play silent. */
    boolean startsAtOnce(Context c) {
        // "silent" defaults to false: until the user chooses, a device build without FMOD doesn't
        // start at once.
        return ready() && (!canAddSound(c) || c.getSharedPreferences("game", Context.MODE_PRIVATE).getBoolean("silent", false));
    }
    final State sound, access, version, files, nativeCode;
    /** The version of the FMOD in use, empty if there is none. */
    final String fmodVersion;

    /**
     * Every check, file I/O and hashing included, runs here on the calling thread. The result is a
     * snapshot and is never refreshed.
     */
    GameCheck(Context c) {
        Properties props = NativeBuild.properties(c);
        buildsOnDevice = NativeBuild.onDevice(props);
        gameDir = gameDir(c);
        boolean fmodInApk = new File(c.getApplicationInfo().nativeLibraryDir, "libfmodstudio.so").exists();
        String importedFmod = FmodImport.version(c);
        // FMOD in the APK wins over an imported one. Its version comes from the "fmod" property.
        fmodVersion = fmodInApk ? props.getProperty("fmod", "") : importedFmod != null ? importedFmod : "";
        sound = fmodInApk || importedFmod != null ? State.OK : State.INFO;
        access = Environment.isExternalStorageManager() ? State.OK : State.MISSING;
        // Without storage access the other checks can't run.
        if (access != State.OK) {
            version = files = State.WAITING;
            // A prebuilt native library has nothing to wait for, so it counts as OK even without
            // access.
            nativeCode = buildsOnDevice ? State.WAITING : State.OK;
            return;
        }
        // Searching for an archive needs storage access, so it happens only past the return above.
        if (sound != State.OK) fmodArchive = FmodImport.findArchive();
        boolean wholeGame = true;
        for (String rel : REQUIRED)
            if (!new File(gameDir, rel).isFile()) {
                missing.add(rel);
                wholeGame = false;
            }
        // data.wak is only compared by size: a mismatch means it isn't the expected file.
        wakExpected = Long.parseLong(props.getProperty("data.wak.size", "-1"));
        // length() is 0 for a missing file. A missing data.wak is already reported as MISSING.
        wakSize = new File(gameDir, "data/data.wak").length();
        if (!wholeGame) {
            files = State.MISSING;
            installer = findInstaller(c);
        } else if (wakExpected < 0 || wakSize == wakExpected) {
            files = State.OK;
            // Device builds look for the installer even when the game files are complete.
            if (buildsOnDevice) installer = findInstaller(c);
        } else files = State.WRONG;
        // Hashing needs both executables. If either is missing, version waits and nothing is
        // hashed.
        if (missing.contains("noita.exe") || missing.contains("msvcp120.dll")) {
            version = State.WAITING;
        } else {
            SharedPreferences cache = c.getSharedPreferences("hashes", Context.MODE_PRIVATE);
            for (String rel : new String[]{"noita.exe", "msvcp120.dll"}) {
                // A file with no expected hash in the properties passes. Only the first mismatch
                // is recorded.
                String expect = props.getProperty(rel + ".sha256");
                // An unreadable file hashes to "", which matches no expected hash, so it shows as
                // WRONG with an empty hash.
                String actual = sha256(new File(gameDir, rel), cache);
                if (expect != null && !expect.equalsIgnoreCase(actual)) {
                    wrongFile = rel;
                    wrongHash = actual;
                    break;
                }
            }
            version = wrongFile == null ? State.OK : State.WRONG;
        }
        // A device-built library is checked only once the files and version are OK, since need()
        // compares it against the noita.exe hash.
        if (!buildsOnDevice) nativeCode = State.OK;
        else if (files != State.OK || version != State.OK) nativeCode = State.WAITING;
        else {
            need = NativeBuild.need(c, props);
            nativeCode = need == NativeBuild.Need.NONE ? State.OK : State.MISSING;
        }
    }

    /** Whether everything needed to start the game is in place: access, game files, game version and native code. */
    boolean ready() {
        return access == State.OK && files == State.OK && version == State.OK && nativeCode == State.OK;
    }

    static File home() {
        return new File(Environment.getExternalStorageDirectory(), "noitadroid");
    }

    /** The game folder the user chose, or home/Noita if none was chosen. */
    static File gameDir(Context c) {
        String dir = c.getSharedPreferences("game", Context.MODE_PRIVATE).getString("dir", null);
        return dir != null ? new File(dir) : new File(home(), "Noita");
    }

    /** Stores the game folder to use; null goes back to home/Noita. */
    static void setGameDir(Context c, File dir) {
        SharedPreferences.Editor e = c.getSharedPreferences("game", Context.MODE_PRIVATE).edit();
        (dir == null ? e.remove("dir") : e.putString("dir", dir.getPath())).apply();
    }

    /** The newest GOG installer found in Downloads, the storage root or home, on every storage volume. */
    static File findInstaller(Context c) {
        // The emulated volume's Downloads, its root and home come first. Other volumes follow.
        List<File> volumes = new ArrayList<>();
        File emulated = Environment.getExternalStorageDirectory();
        volumes.add(new File(emulated, Environment.DIRECTORY_DOWNLOADS));
        volumes.add(emulated);
        volumes.add(home());
        for (File dir : c.getExternalFilesDirs(null)) {
            // getExternalFilesDirs has a null entry for a volume that isn't available.
            if (dir == null) continue;
            // The volume root lies four levels above our external files dir, /Android/data/<package>/files.
            File volume = dir.getParentFile().getParentFile().getParentFile().getParentFile();
            // The primary volume resolves to the emulated root, which is already listed, so only
            // other volumes add their root and Downloads.
            if (!volume.equals(emulated)) {
                volumes.add(volume);
                volumes.add(new File(volume, Environment.DIRECTORY_DOWNLOADS));
            }
        }
        // The prefix must match exactly. Only the ".exe" ending ignores case.
        return newest(volumes, (d, n) -> n.startsWith(INSTALLER_PREFIX) && n.toLowerCase(Locale.ROOT).endsWith(".exe"));
    }

    /** The most recently modified file that `filter` accepts in any of `dirs`, or null. */
    static File newest(List<File> dirs, FilenameFilter filter) {
        File newest = null;
        for (File dir : dirs) {
            File[] entries = dir.listFiles(filter);
            if (entries == null) continue; // an unreadable folder is not a reason to give up on the others
            for (File f : entries)
                if (f.isFile() && (newest == null || f.lastModified() > newest.lastModified())) newest = f;
        }
        return newest;
    }

    /** SHA-256 of a file, cached by path, size and modification time; empty if it can't be read. */
    private static String sha256(File file, SharedPreferences cache) {
        // A change in size or modification time gives a new key, so the file is hashed again.
        String key = file.getPath() + ":" + file.length() + ":" + file.lastModified();
        String hex = cache.getString(key, null);
        if (hex != null) return hex;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // 1 << 20 = 1,048,576 bytes per read.
            byte[] buf = new byte[1 << 20];
            for (int n; (n = in.read(buf)) > 0;) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits: 32 bytes give 64 characters.
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            hex = sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            // A failed read isn't cached, so the next check tries again.
            return "";
        }
        cache.edit().putString(key, hex).apply();
        return hex;
    }
}
