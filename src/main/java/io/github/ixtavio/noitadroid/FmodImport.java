package io.github.ixtavio.noitadroid;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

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
        File newest = null;
        for (File dir : new File[] {new File(root, Environment.DIRECTORY_DOWNLOADS), root, GameCheck.home()}) {
            File[] found = dir.listFiles((d, n) -> ARCHIVE.matcher(n).matches());
            if (found == null) continue;
            for (File f : found)
                if (f.isFile() && (newest == null || f.lastModified() > newest.lastModified())) newest = f;
        }
        return newest;
    }
}
