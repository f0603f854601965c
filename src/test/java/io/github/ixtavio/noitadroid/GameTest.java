/*
 * Tests the whole start from setup to a running game. A built library and a save import are staged
 * first; clicking start on the ready setup screen opens the game screen, which applies the import.
 * Giving the surface a size then lets the game draw frames. The checks cover the library SDL
 * loads, the exact argument list, and the surface width.
 */
package io.github.ixtavio.noitadroid;

import static io.github.ixtavio.noitadroid.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Test
    public void startLoadsTheGameHandsItsArgumentsAndAppliesAPendingImport() throws Exception {
        access(true);
        File game = gameFiles(new File(GameCheck.home(), "Noita"));
        // Places the built library and its info where NativeBuild looks, so setup reports native
        // code as ready.
        built();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("save00/player.xml"));
            out.write("<imported/>".getBytes());
        }
        write(new File(SaveTransfer.SAVES, "save00/player.xml"), "<old/>");
        SaveTransfer.stage(new ByteArrayInputStream(zip.toByteArray()));
        // The import is only staged and requested here; the game screen's start applies it.
        SaveTransfer.requestApply();

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        until(() -> find(setup.getWindow().getDecorView(), setup.getString(R.string.setup_ready)) != null);
        click(setup, R.string.start);
        NoitaActivity a = follow(setup, NoitaActivity.class);
        assertFalse(SDLActivity.mBrokenLibraries);
        // The import has been applied by the time the game screen is set up, before any surface
        // exists.
        assertEquals("<imported/>", new String(java.nio.file.Files.readAllBytes(
                new File(SaveTransfer.SAVES, "save00/player.xml").toPath())));

        surface(a, 1920, 1080);
        until(() -> NoitaActivity.nativeFrames() > 2);
        assertEquals(NativeBuild.gameLib(a).getPath(), SDLActivity.mainLibrary);
        // The expected order is home, game and FMOD directory, then one --env pair per Perf.env
        // entry, with the size pair last.
        List<String> expected = new ArrayList<>(Arrays.asList("--home", GameCheck.home().getPath(),
                "--game", game.getPath(), "--fmod-dir", a.getApplicationInfo().nativeLibraryDir));
        for (String e : Perf.env(a)) expected.addAll(Arrays.asList("--env", e));
        expected.addAll(Arrays.asList("--env", "NOITADROID_SIZE=" + ScaledSurface.size()));
        assertEquals(expected, Arrays.asList(SDLActivity.mainArguments));
        assertEquals(1920, SDLActivity.surfaceWidth);
        long before = NoitaActivity.nativeFrames();
        // Frames keep coming after the size check, so the game is still running.
        until(() -> NoitaActivity.nativeFrames() > before + 2);
    }
}
