/*
 * Tests GameCheck's chain of states and NativeBuild.need. Without storage access, every later
 * check waits and the check is not ready. With access but no files, the check lists every required
 * file and picks the newest installer whose name starts with the exact prefix. need() compares a
 * built library's info with the properties' ABI and game hash.
 */
package io.github.ixtavio.noitadroid;

import static io.github.ixtavio.noitadroid.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameCheckTest {
    @Test
    public void withoutAccessEverythingElseWaits() {
        access(false);
        GameCheck c = new GameCheck(app());
        assertEquals(GameCheck.State.MISSING, c.access);
        assertEquals(Arrays.asList(GameCheck.State.WAITING, GameCheck.State.WAITING, GameCheck.State.WAITING),
                Arrays.asList(c.files, c.version, c.nativeCode));
        assertFalse(c.ready());
        assertNull(c.fmodArchive);
    }

    @Test
    public void missingFilesLookForTheNewestInstallerByItsExactPrefix() throws Exception {
        access(true);
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        // This name lacks the exact prefix, so it is ignored.
        write(new File(downloads, "setup_noita_2024.exe"), "other build");
        File old = new File(downloads, GameCheck.INSTALLER_PREFIX + "_a.exe");
        write(old, "old");
        // A time of 1000 ms after the epoch makes this installer older than the one written next.
        old.setLastModified(1000);
        // The newest one lies in home, not Downloads, and has an upper-case .EXE, yet it is still
        // chosen.
        File newest = new File(GameCheck.home(), GameCheck.INSTALLER_PREFIX + "_b.EXE");
        write(newest, "new");
        GameCheck c = new GameCheck(app());
        assertEquals(GameCheck.State.MISSING, c.files);
        assertEquals(Arrays.asList(GameCheck.REQUIRED), c.missing);
        assertEquals(GameCheck.State.WAITING, c.version);
        assertEquals(GameCheck.State.WAITING, c.nativeCode);
        assertEquals(newest, c.installer);
    }

    @Test
    public void builtLibraryFitsOnlyItsAbiAndGame() throws Exception {
        Properties props = new Properties();
        props.setProperty("native.abi", "2");
        props.setProperty("noita.exe.sha256", "ABCD");
        // No library gives MISSING, and so does a library without info. Info with abi 1 against 2
        // gives OLD, and a different hash gives OTHER_GAME. "abcd" against "ABCD" gives NONE, so
        // hashes match regardless of case. Info that is not JSON gives MISSING.
        assertEquals(NativeBuild.Need.MISSING, NativeBuild.need(app(), props));
        write(NativeBuild.gameLib(app()), "lib");
        assertEquals(NativeBuild.Need.MISSING, NativeBuild.need(app(), props));
        write(NativeBuild.gameInfo(app()), "{\"abi\": 1, \"noita.exe\": \"abcd\"}");
        assertEquals(NativeBuild.Need.OLD, NativeBuild.need(app(), props));
        write(NativeBuild.gameInfo(app()), "{\"abi\": 2, \"noita.exe\": \"ef01\"}");
        assertEquals(NativeBuild.Need.OTHER_GAME, NativeBuild.need(app(), props));
        write(NativeBuild.gameInfo(app()), "{\"abi\": 2, \"noita.exe\": \"abcd\"}");
        assertEquals(NativeBuild.Need.NONE, NativeBuild.need(app(), props));
        write(NativeBuild.gameInfo(app()), "not json");
        assertEquals(NativeBuild.Need.MISSING, NativeBuild.need(app(), props));
    }
}
