/*
 * Checks the rules behind several settings objects under Robolectric, so the app context from
 * Play.app() and its shared preferences are real. Most tests change a setting and then build a
 * fresh object from the same preferences, which shows what was saved, what was clamped and what
 * was rejected. The zip and refused helpers pass in-memory archives to SaveTransfer.stage, so
 * staging and refusal are checked without real save files.
 */
package io.github.ixtavio.noitadroid;

import static io.github.ixtavio.noitadroid.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.InputDevice;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void padMapStaysAPermutationAndRejectsBrokenSaves() {
        PadMap pad = new PadMap(app());
        // Each set keeps the map a permutation. Sending A to X first gives the swap A↔X. Then
        // sending B to A gives the three-cycle A→X→B→A, so no two buttons share a target.
        pad.set(0, 2);
        assertEquals("A↔X", pad.summary());
        pad.set(1, 0);
        assertEquals("A→X→B→A", pad.summary());
        // A fresh PadMap reads the saved map, so the earlier set calls were stored, and A still
        // maps to index 2.
        assertEquals(2, new PadMap(app()).target(0));
        KeyEvent key = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD);
        // This keyboard-sourced A press comes back from apply as the very same object.
        assertSame(key, pad.apply(key));

        // Each broken save must load as the identity map, whose summary is empty. The cases are a
        // duplicate target, an out-of-range index 10, only two entries, and a non-number.
        for (String broken : new String[] {"1,1,2,3,4,5,6,7,8,9", "10,0,2,3,4,5,6,7,8,9", "1,0", "x,0,2,3,4,5,6,7,8,9"}) {
            app().getSharedPreferences("pad", 0).edit().putString("map", broken).commit();
            assertEquals(broken, "", new PadMap(app()).summary());
        }
        // A valid ten-entry swap is accepted, so the rejections above came from the saved content
        // itself.
        app().getSharedPreferences("pad", 0).edit().putString("map", "1,0,2,3,4,5,6,7,8,9").commit();
        assertEquals("A↔B", new PadMap(app()).summary());
    }

    /**
     * Each entry holds a single byte, so only the entry names differ between cases.
     */
    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(1);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Passes only if stage throws an IOException whose message starts with message. A successful
     * stage fails the test.
     */
    private static void refused(byte[] zip, String message) {
        try {
            SaveTransfer.stage(new ByteArrayInputStream(zip));
            fail("staged");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void saveZipsOfEitherShapeStageAndBadOnesAreRefused() throws Exception {
        // Top-level player.xml and persistent/ mark run and progress data, but only two of the
        // three entries count toward files.
        SaveTransfer.Staged bare = SaveTransfer.stage(new ByteArrayInputStream(zip("player.xml", "persistent/flags", "notes.txt")));
        assertTrue(bare.run && bare.progress && !bare.stats);
        assertEquals(2, bare.files);
        // The save may sit under any folder prefix. Here save00/stats marks stats, and only one of
        // the two entries counts.
        SaveTransfer.Staged deep = SaveTransfer.stage(new ByteArrayInputStream(zip("a/b/save00/stats/x", "a/save_shared/y")));
        assertTrue(deep.stats && !deep.run);
        assertEquals(1, deep.files);
        // An entry that climbs out with .. is refused before anything else.
        refused(zip("save00/../../evil"), "bad path");
        // A save_shared folder without save00 does not count as a save.
        refused(zip("notes.txt", "save_shared/y"), "no Noita save");
        // After these stages, no .import folder is left under SAVES.
        File staged = new File(SaveTransfer.SAVES, ".import");
        assertFalse(staged.exists());

        // Applying a requested import removes the pending marker, and with nothing staged no
        // save00 appears.
        SaveTransfer.requestApply();
        SaveTransfer.applyPending();
        assertFalse(new File(SaveTransfer.SAVES, ".import-pending").exists());
        assertFalse(new File(SaveTransfer.SAVES, "save00").exists());
    }

    @Test
    public void perfFallsBackForOldSettingsAndUnofferedModes() {
        // With nothing stored, the render scale defaults to 67.
        assertEquals(67, Perf.renderScale(app()));
        // An older height setting is converted: 540 reads as 50, and 0 reads as 100.
        app().getSharedPreferences("perf", 0).edit().putInt("height", 540).commit();
        assertEquals(50, Perf.renderScale(app()));
        app().getSharedPreferences("perf", 0).edit().putInt("height", 0).commit();
        assertEquals(100, Perf.renderScale(app()));
        Perf.setRenderScale(app(), 40);
        assertEquals(40, Perf.renderScale(app()));
        // Half of 1081 is 540.5, and the result is 540, so scaled rounds down.
        assertEquals(540, Perf.scaled(1081, 50));

        // An unknown cores mode falls back to BOOST when the device offers it, and to SYSTEM
        // otherwise.
        Perf.setCores(app(), "bogus");
        assertEquals(Perf.modes().contains(Perf.BOOST) ? Perf.BOOST : Perf.SYSTEM, Perf.cores(app()));
        assertEquals(Perf.SYSTEM, Perf.modes().get(0));
        // Applying the first profile makes it report on. Changing one of its settings, here the
        // hint, makes it report off again.
        Perf.Profile potato = Perf.PROFILES[0];
        potato.apply(app());
        assertTrue(potato.isOn(app()));
        Perf.setHint(app(), true);
        assertFalse(potato.isOn(app()));
    }

    @Test
    public void touchSizesAndOpacityAreClamped() {
        TouchControls controls = new TouchControls(app());
        // Opacity stays between 20 and 100 however large the step.
        controls.changeOpacity(-10);
        assertEquals(20, controls.opacity());
        controls.changeOpacity(20);
        assertEquals(100, controls.opacity());
        // Size stays between 0.6 and 2 however large the step.
        controls.changeSize(-7);
        assertEquals(0.6f, controls.size(), 0);
        controls.changeSize(30);
        assertEquals(2f, controls.size(), 0);
        // changeScale is saved: a new TouchControls reads 1.3 for the third control after three
        // steps.
        TouchControls.Control kick = controls.all.get(2);
        controls.changeScale(kick, 3);
        assertEquals(1.3f, new TouchControls(app()).all.get(2).scale, 0);
    }
}
