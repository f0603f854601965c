/*
 * Tests of the drawer over the running game: opening it with an edge drag holds the game's frames,
 * and back keys walk up its pages. Other tests cover save export and import through document
 * pickers, pad remapping as seen by SDL, language choice, sound setup and relaunch arguments.
 * Every test starts the game with game() and opens the drawer with drag(), and PerfTest reuses
 * drag(). Import and sound setup end in restarted(), which checks that the restart screen was
 * started and this process killed. An import is staged first and only applied by the next game()
 * start in the same process.
 */
package io.github.ixtavio.noitadroid;

import static io.github.ixtavio.noitadroid.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLControllerManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /** Opens the drawer with a drag from the left edge. */
    static void drag(NoitaActivity a) {
        // The drag starts 5 px from the left edge and moves right in two steps to x 200, where the
        // finger lifts.
        touch(a, MotionEvent.ACTION_DOWN, 5, 100);
        touch(a, MotionEvent.ACTION_MOVE, 60, 100);
        touch(a, MotionEvent.ACTION_MOVE, 200, 100);
        touch(a, MotionEvent.ACTION_UP, 200, 100);
        // The drawer counts as open once its resume item is visible.
        until(() -> texts(a).contains(s(a, R.string.menu_resume)));
    }

    /**
     * The native frame count is sampled, 100 ms of real time pass, and it is sampled again; the
     * same count means the game drew no frame in that time.
     */
    private static boolean frozen() throws InterruptedException {
        long frames = NoitaActivity.nativeFrames();
        Thread.sleep(100);
        return NoitaActivity.nativeFrames() == frames;
    }

    @Test
    public void dragOpensAndHoldsBackWalksBackAndResumeReleases() throws Exception {
        NoitaActivity a = game();
        drag(a);
        assertTrue(frozen());
        click(a, R.string.menu_perf_edit);
        assertTrue(texts(a).contains(s(a, R.string.perf_title)));
        // Gamepad B on the performance page goes back one level, to the paused menu.
        key(a, KeyEvent.KEYCODE_BUTTON_B, InputDevice.SOURCE_GAMEPAD);
        assertTrue(texts(a).contains(s(a, R.string.menu_paused)));
        // Escape from a keyboard on the top page closes the drawer, and frames start again.
        key(a, KeyEvent.KEYCODE_ESCAPE, InputDevice.SOURCE_KEYBOARD);
        until(() -> !texts(a).contains(s(a, R.string.menu_paused)));
        assertFalse(frozen());

        drag(a);
        click(a, R.string.menu_resume);
        until(() -> !texts(a).contains(s(a, R.string.menu_resume)));
        assertFalse(frozen());
    }

    private static Intent picked(NoitaActivity a, String action, File file) {
        // Takes the picker intent the drawer started, checks its action, and returns RESULT_OK
        // with the file's URI, as if the user had picked it.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return picker;
    }

    private static void restarted(NoitaActivity a) {
        // A restart starts RestartActivity and kills this process; ShadowProcess records the kill.
        assertEquals(RestartActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void exportZipsTheSaveAndShowsItsSize() throws Exception {
        // The two files hold 4 and 1 bytes of text, which matches the 5 bytes the done message is
        // expected to show.
        write(new File(SaveTransfer.SAVES, "save00/player.xml"), "<p/>");
        write(new File(SaveTransfer.SAVES, "save_shared/flags"), "f");
        NoitaActivity a = game();
        drag(a);
        click(a, R.string.menu_export);
        File out = new File(a.getCacheDir(), "save.zip");
        picked(a, Intent.ACTION_CREATE_DOCUMENT, out);
        until(() -> texts(a).contains(s(a, R.string.export_done, Formatter.formatFileSize(a, 5))));
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(out)) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        // containsAll allows other entries; the names are paths relative to the saves folder.
        assertTrue(names.containsAll(Arrays.asList("save00/player.xml", "save_shared/flags")));
    }

    @Test
    public void importReadsConfirmsRestartsAndIsAppliedAtTheNextStart() throws Exception {
        File saves = SaveTransfer.SAVES;
        write(new File(saves, "save00/player.xml"), "<old/>");
        File in = new File(app().getCacheDir(), "in.zip");
        // The save sits under a backup/ folder and readme.txt has no data, so the expected size of
        // 6 bytes is just the length of <new/>.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(in))) {
            zip.putNextEntry(new ZipEntry("backup/save00/player.xml"));
            zip.write("<new/>".getBytes());
            zip.putNextEntry(new ZipEntry("readme.txt"));
        }
        NoitaActivity a = game();
        drag(a);
        click(a, R.string.menu_import);
        picked(a, Intent.ACTION_OPEN_DOCUMENT, in);
        until(() -> texts(a).contains(s(a, R.string.import_what, s(a, R.string.import_has_run), 1,
                Formatter.formatFileSize(a, 6))));
        click(a, R.string.import_go);
        restarted(a);
        // A tap 5 px from the right edge, followed by one idle step from until(() -> true), must
        // leave the import screen showing until the process is gone.
        int right = a.getWindow().getDecorView().getWidth() - 5;
        touch(a, MotionEvent.ACTION_DOWN, right, 100);
        touch(a, MotionEvent.ACTION_UP, right, 100);
        until(() -> true);
        assertTrue("busy until the restart", texts(a).contains(s(a, R.string.import_title)));

        // The next start in this process applies the import: save00 gets the new file, and the old
        // folder survives as exactly one save00.backup- copy.
        game();
        assertEquals("<new/>", new String(Files.readAllBytes(new File(saves, "save00/player.xml").toPath())));
        File[] backups = saves.listFiles((d, n) -> n.startsWith("save00.backup-"));
        assertEquals(1, backups.length);
        assertEquals("<old/>", new String(Files.readAllBytes(new File(backups[0], "player.xml").toPath())));

        NoitaActivity b = game();
        drag(b);
        click(b, R.string.menu_import);
        // in.zip is overwritten with plain text, so this import fails with a message.
        write(in, "not a zip with a save");
        picked(b, Intent.ACTION_OPEN_DOCUMENT, in);
        until(() -> texts(b).contains(s(b, R.string.import_failed, "no Noita save (save00) in it")));
    }

    @Test
    public void remappedButtonReachesSdlAsItsNewKeyUntilReset() {
        NoitaActivity a = game();
        drag(a);
        click(a, R.string.menu_pad_edit);
        // A row reading "A   →   A" maps A to itself; clicking it and then B maps A to B, and Back
        // closes the pad page.
        click(a, "A   →   A");
        click(a, "B");
        key(a, KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD);
        assertTrue(texts(a).contains(s(a, R.string.menu_pad_swapped, "A↔B")));
        click(a, R.string.menu_resume);
        until(() -> !texts(a).contains(s(a, R.string.menu_resume)));
        // After resuming, pressing A reaches SDL as B.
        assertEquals(KeyEvent.KEYCODE_BUTTON_B, padKey(a, KeyEvent.KEYCODE_BUTTON_A));

        drag(a);
        click(a, R.string.menu_pad_edit);
        click(a, R.string.pad_reset);
        // Reset brings back the identity row.
        assertTrue(texts(a).contains("A   →   A"));
        click(a, R.string.menu_back);
        click(a, R.string.menu_resume);
        until(() -> !texts(a).contains(s(a, R.string.menu_resume)));
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, padKey(a, KeyEvent.KEYCODE_BUTTON_A));
    }

    /** The key SDL's pad holds while gamepad button `code` is down. */
    private static int padKey(NoitaActivity a, int code) {
        // The down and up events use device id 7, the seventh argument of KeyEvent.
        long now = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD));
        // The set of keys held for device 7 is copied before the up event, so it holds what the
        // down left, whatever the up does to SDL's set.
        Set<Integer> held = new HashSet<>(SDLControllerManager.padKeys.get(7));
        a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD));
        // Exactly one key must be held for the one button pressed.
        assertEquals(1, held.size());
        return held.iterator().next();
    }

    @Test
    public void languageSwitchesThePageAndStays() {
        NoitaActivity a = game();
        drag(a);
        // The drawer first shows the Russian resume label; choosing English changes the page at
        // once, and a new game screen keeps English.
        assertTrue(texts(a).contains("Продолжить"));
        click(a, "English");
        assertTrue(texts(a).contains("Resume"));
        NoitaActivity b = game();
        drag(b);
        assertTrue(texts(b).contains("Resume"));
    }

    @Test
    public void soundSetupClearsSilenceAndRestartsIntoSetup() {
        GameCheck.setSilent(app(), true);
        NoitaActivity a = game();
        drag(a);
        click(a, R.string.menu_sound_setup);
        restarted(a);
        // getBoolean's default is true, so the check passes only if setup stored false.
        assertFalse(app().getSharedPreferences("game", 0).getBoolean("silent", true));
    }

    @Test
    public void relaunchArgumentsComeAfterTheEnvPairsOnce() {
        NoitaActivity a = game();
        // The command line includes the program name and a double space; neither one may appear
        // among the arguments that are handed on.
        a.relaunch("noita -debug  -seed 5");
        restarted(a);
        NoitaActivity b = org.robolectric.Robolectric.buildActivity(NoitaActivity.class).setup().get();
        List<String> args = Arrays.asList(b.getArguments());
        int lastEnv = args.lastIndexOf("--env");
        // lastEnv + 2 skips the last "--env" and its value, so the relaunch arguments must come
        // right after the env pairs.
        assertEquals(Arrays.asList("-debug", "-seed", "5"), args.subList(lastEnv + 2, args.size()));
        // A second getArguments call no longer has -debug, so relaunch arguments are handed out
        // only once.
        assertFalse(Arrays.asList(b.getArguments()).contains("-debug"));
    }
}
