package io.github.ixtavio.noitadroid;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

/** FMOD's Android libraries imported into the app from the FMOD Engine's archive. */
final class FmodImport {
    private FmodImport() {}

    /** fmodstudioapi20312android.tar.gz holds version 2.03.12. */
    static final Pattern ARCHIVE = Pattern.compile("fmodstudioapi(\\d{5,})android\\.tar\\.gz");

    static File dir(Context c) {
        return new File(c.getFilesDir(), "fmod");
    }

    /** The imported version, or null unless both libraries are there. */
    static String version(Context c) {
        File dir = dir(c);
        if (!new File(dir, "libfmod.so").isFile() || !new File(dir, "libfmodstudio.so").isFile()) return null;
        try {
            return NativeBuild.read(new File(dir, "version"));
        } catch (IOException e) {
            return null;
        }
    }

    /** The newest FMOD Android archive in Downloads, the storage root or home. */
    static File findArchive() {
        File root = Environment.getExternalStorageDirectory();
        return GameCheck.newest(Arrays.asList(new File(root, Environment.DIRECTORY_DOWNLOADS), root, GameCheck.home()),
                (d, n) -> ARCHIVE.matcher(n).matches());
    }

    /** Why an import failed: the message's string id and its arguments. */
    static final class Failure extends Exception {
        final int message;
        final Object[] args;

        Failure(int message, Object... args) {
            this.message = message;
            this.args = args;
        }
    }

    /** Imports FMOD for this device's first ABI from `archive` into a fresh dir(c); returns its version. */
    static String install(Context c, File archive) throws Failure {
        return install(archive, dir(c), Build.SUPPORTED_ABIS[0], NativeBuild.properties(c).getProperty("fmod"));
    }

    /** The import into `dir`; `wanted` is the version the game needs, or null for any. */
    static String install(File archive, File dir, String abi, String wanted) throws Failure {
        Matcher m = ARCHIVE.matcher(archive.getName());
        if (!m.matches()) throw new Failure(R.string.fmod_not_archive, abi);
        String digits = m.group(1);
        int n = digits.length();
        String version = digits.substring(0, n - 4) + "." + digits.substring(n - 4, n - 2) + "." + digits.substring(n - 2);
        if (wanted != null && !wanted.equals(version)) throw new Failure(R.string.fmod_wrong_version, version, wanted);
        File fresh = new File(dir.getPath() + ".new");
        NativeBuild.delete(fresh);
        try {
            if (!fresh.mkdirs()) throw new IOException("can't create " + fresh);
            untar(archive, fresh, abi);
            if (!new File(fresh, "libfmod.so").isFile() || !new File(fresh, "libfmodstudio.so").isFile())
                throw new Failure(R.string.fmod_not_archive, abi);
            NativeBuild.write(new File(fresh, "version"), version);
            NativeBuild.delete(dir);
            if (!fresh.renameTo(dir)) throw new IOException("can't move " + fresh + " to " + dir);
            return version;
        } catch (ZipException | NumberFormatException e) {
            throw new Failure(R.string.fmod_not_archive, abi);
        } catch (IOException e) {
            throw new Failure(R.string.fmod_failed, e.getMessage());
        } finally {
            NativeBuild.delete(fresh);
        }
    }

    /** Takes the two libraries for `abi` out of a .tar.gz, whose entries are 512-byte headers, each followed by its data padded to 512 bytes. */
    private static void untar(File archive, File into, String abi) throws IOException {
        byte[] header = new byte[512], buf = new byte[65536];
        try (InputStream in = new GZIPInputStream(new FileInputStream(archive))) {
            while (read(in, header, 512) && header[0] != 0) {
                String name = field(header, 0, 100), prefix = field(header, 345, 155);
                if (field(header, 257, 5).equals("ustar") && !prefix.isEmpty()) name = prefix + "/" + name;
                String size = field(header, 124, 12).trim();
                long left = size.isEmpty() ? 0 : Long.parseLong(size, 8), padding = (512 - left % 512) % 512;
                String lib = null;
                for (String want : new String[] {"api/core/lib/" + abi + "/libfmod.so", "api/studio/lib/" + abi + "/libfmodstudio.so"})
                    if (name.equals(want) || name.endsWith("/" + want)) lib = want.substring(want.lastIndexOf('/') + 1);
                try (OutputStream out = lib != null ? new FileOutputStream(new File(into, lib)) : null) {
                    while (left > 0) {
                        int chunk = (int) Math.min(buf.length, left);
                        if (!read(in, buf, chunk)) throw new EOFException("truncated archive");
                        if (out != null) out.write(buf, 0, chunk);
                        left -= chunk;
                    }
                }
                if (!read(in, buf, (int) padding)) throw new EOFException("truncated archive");
            }
        }
    }

    /** Reads exactly `n` bytes; false at the end of the stream. */
    private static boolean read(InputStream in, byte[] buf, int n) throws IOException {
        for (int got = 0, r; got < n; got += r)
            if ((r = in.read(buf, got, n - got)) < 0) return false;
        return true;
    }

    /** A NUL-terminated text field of a tar header. */
    private static String field(byte[] header, int at, int length) {
        int end = at;
        while (end < at + length && header[end] != 0) end++;
        return new String(header, at, end - at, StandardCharsets.UTF_8);
    }
}
