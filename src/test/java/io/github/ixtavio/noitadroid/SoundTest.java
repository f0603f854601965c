/*
 * Checks the FMOD import: the archive is found in Downloads or through the picker, installed by
 * FmodImport, and its folder is passed to the game. archive builds a real gzip-compressed tar by
 * hand with entry and put. Both libraries for one ABI sit under the core and studio lib folders,
 * so the importer sees the same layout as a downloaded archive. For this archive name,
 * importedShows expects version 2.03.12 on screen and in GameCheck.
 */
package io.github.ixtavio.noitadroid;

import static io.github.ixtavio.noitadroid.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * The file name the tests place. The flows that import it expect version 2.03.12.
     */
    private static final String NAME = "fmodstudioapi20312android.tar.gz";

    /** An FMOD Engine archive holding the two libraries for `abi`. */
    static File archive(File dir, String name, String abi) throws IOException {
        // Both libraries get the same short text body.
        return archive(dir, name, abi, "library".getBytes(StandardCharsets.UTF_8));
    }

    /** An FMOD Engine archive whose two libraries for `abi` hold `library`. */
    static File archive(File dir, String name, String abi, byte[] library) throws IOException {
        File f = new File(dir, name);
        // Creates the folder first so the output stream can open the file.
        dir.mkdirs();
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(f))) {
            // A non-library entry sits beside the two libraries.
            entry(out, "fmodstudioapi20312android/doc/readme.txt", "read me".getBytes(StandardCharsets.UTF_8));
            entry(out, "fmodstudioapi20312android/api/core/lib/" + abi + "/libfmod.so", library);
            entry(out, "fmodstudioapi20312android/api/studio/lib/" + abi + "/libfmodstudio.so", library);
            // Two zero-filled 512-byte blocks mark the end of a tar archive.
            out.write(new byte[1024]);
        }
        return f;
    }

    private static void entry(OutputStream out, String name, byte[] body) throws IOException {
        // Each entry is a 512-byte ustar header followed by the body, which is padded to a
        // multiple of 512.
        byte[] header = new byte[512];
        put(header, 0, name);
        // The size is written as eleven octal digits at offset 124. For example, the 7-byte readme
        // body is written as 00000000007.
        put(header, 124, String.format("%011o", body.length));
        put(header, 257, "ustar");
        // Type flag '0' marks a regular file.
        header[156] = '0';
        // The checksum is summed with its own eight-byte field read as spaces. An otherwise empty
        // header would sum to 8×32 = 256. The result is written back as six octal digits.
        put(header, 148, "        ");
        int sum = 0;
        for (byte b : header) sum += b & 0xFF;
        put(header, 148, String.format("%06o", sum));
        out.write(header);
        out.write(body);
        // Pads to the next 512 boundary. A 7-byte body gets 505 zero bytes, and the outer % 512
        // gives a 512-byte body none.
        out.write(new byte[(512 - body.length % 512) % 512]);
    }

    /**
     * Bytes not written stay zero, which ends each header field.
     */
    private static void put(byte[] header, int at, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, header, at, b.length);
    }

    private static File downloads() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Waits for the OK row, then checks the imported message. It also checks that GameCheck
     * reports OK and 2.03.12 and no longer offers to add sound.
     */
    private static void importedShows(SetupActivity a) {
        until(() -> texts(a).contains(a.getString(R.string.sound_ok, "2.03.12")));
        assertTrue(texts(a).contains(a.getString(R.string.sound_imported, "2.03.12")));
        GameCheck c = new GameCheck(app());
        assertEquals(GameCheck.State.OK, c.sound);
        assertEquals("2.03.12", c.fmodVersion);
        assertFalse(GameCheck.canAddSound(app()));
    }

    @Test
    public void archiveInDownloadsIsImportedFromSetup() throws Exception {
        access(true);
        // Built for the device's first ABI and placed in Downloads, the archive is named on the
        // missing-sound row before any import.
        archive(downloads(), NAME, Build.SUPPORTED_ABIS[0]);
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        until(() -> texts(a).contains(a.getString(R.string.sound_missing) + "\n" + a.getString(R.string.sound_archive, NAME)));
        click(a, R.string.sound_import);
        importedShows(a);
    }

    @Test
    public void importedFmodIsLoadedAndHandedToTheGame() throws Exception {
        access(true);
        gameFiles(new File(GameCheck.home(), "Noita"));
        built();
        // Libraries that load here: copies of the stand-in SDL library.
        archive(downloads(), NAME, Build.SUPPORTED_ABIS[0], Files.readAllBytes(Paths.get("target/native/libSDL2.so")));
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // The import button appears only after the checks run, so the test waits for it before
        // clicking.
        until(() -> find(setup.getWindow().getDecorView(), setup.getString(R.string.sound_import)) != null);
        click(setup, R.string.sound_import);
        // With sound settled, setup goes straight into the game.
        until(setup::isFinishing);
        NoitaActivity a = follow(setup, NoitaActivity.class);
        // The imported libraries loaded without marking SDL's libraries broken.
        assertFalse(SDLActivity.mBrokenLibraries);
        surface(a, 1920, 1080);
        List<String> args = Arrays.asList(SDLActivity.mainArguments);
        // Once the surface exists, the game arguments hold --fmod-dir followed by the import
        // folder.
        assertEquals(FmodImport.dir(a).getPath(), args.get(args.indexOf("--fmod-dir") + 1));
    }

    @Test
    public void pickedArchiveIsImported() throws Exception {
        access(true);
        // Outside Downloads, the archive can be reached only by picking it.
        archive(new File(Environment.getExternalStorageDirectory(), "fmod"), NAME, Build.SUPPORTED_ABIS[0]);
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        until(() -> texts(a).contains(a.getString(R.string.sound_missing)));
        click(a, R.string.choose_file);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:fmod/" + NAME)));
        importedShows(a);
    }

    @Test
    public void badArchivesFailAndLeaveNothingBehind() throws Exception {
        File dir = new File(app().getFilesDir(), "fmod");
        File garbage = new File(downloads(), NAME);
        write(garbage, "not a gzip");
        // Text that is not gzip is rejected as not an archive.
        fails(garbage, dir, null, R.string.fmod_not_archive);
        // An archive holding only mips libraries has nothing for x86, which also reads as not an
        // archive.
        fails(archive(downloads(), "fmodstudioapi20312android.tar.gz", "mips"), dir, null, R.string.fmod_not_archive);
        // A valid x86 archive is refused when version 2.02.22 is wanted.
        fails(archive(downloads(), "fmodstudioapi20312android.tar.gz", "x86"), dir, "2.02.22", R.string.fmod_wrong_version);
        // No failure leaves the target folder or its .new sibling behind.
        assertFalse(dir.exists());
        assertFalse(new File(dir.getPath() + ".new").exists());
        // The same call on a good archive succeeds and returns the installed version.
        assertEquals("2.03.12", FmodImport.install(archive(downloads(), NAME, "x86"), dir, "x86", "2.03.12"));
    }

    /**
     * Installs for x86 and passes only if install throws a Failure carrying message. A successful
     * install fails the test.
     */
    private static void fails(File archive, File dir, String wanted, int message) {
        try {
            FmodImport.install(archive, dir, "x86", wanted);
            fail("imported " + archive);
        } catch (FmodImport.Failure e) {
            assertEquals(message, e.message);
        }
    }
}
