/*
 * Robolectric tests that drive the setup screen through a native build and read the results off
 * the screen. Each test grants storage access, lays out game files or an installer, opens setup,
 * and then starts the build: by the screen's action plus confirm(), or by calling
 * BuildService.start directly. service() then runs the service from the intent the app queued, and
 * ended() waits for it. NativeBuild.STATUS is static and shared by the service, the listeners and
 * these helpers, so service() must clear its end flags before each build. Checks cover the order
 * of stages, the cancel button and failure messages, the built library's use at game start, and an
 * installer unpacked into the game directory.
 */
package io.github.ixtavio.noitadroid;

import static io.github.ixtavio.noitadroid.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    /**
     * Runs the full activity lifecycle, then waits for more than ten visible texts, so the check
     * list has filled in before any test reads or clicks it.
     */
    private static SetupActivity setup() {
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        until(() -> texts(a).size() > 10);
        return a;
    }

    /** Answers the last confirm dialog with its positive button. */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets any work that the positive button posted on the main looper run before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service that the app started last, as the system would. */
    private static ServiceController<BuildService> service() {
        // Robolectric records the start intent but never runs the service, so it is taken from the
        // queue and the service is built with it here.
        Intent start = shadowOf(app()).getNextStartedService();
        // The last build's end is forgotten, so ended() waits for this one.
        NativeBuild.STATUS.done = NativeBuild.STATUS.failed = false;
        // create() and then startCommand with start id 1 stand for the system's first delivery of
        // that intent.
        return Robolectric.buildService(BuildService.class, start).create().startCommand(0, 1);
    }

    /**
     * Polls through until(), so a build that never ends fails the test after ten seconds.
     */
    private static void ended() {
        until(() -> !NativeBuild.STATUS.running && (NativeBuild.STATUS.done || NativeBuild.STATUS.failed));
    }

    @Test
    public void buildRunsItsStagesInOrderAndTheGameStartsOnTheBuiltLibrary() throws Exception {
        // Access and all required files exist, so of the checks only native code is left missing.
        access(true);
        gameFiles(new File(GameCheck.home(), "Noita"));
        SetupActivity a = setup();
        assertTrue(texts(a).contains(a.getString(R.string.native_missing)));
        click(a, R.string.native_action);
        confirm();
        List<String> stages = new ArrayList<>();
        // One-element arrays let the listener lambda set flags, since locals it captures must be
        // effectively final.
        boolean[] cancelShown = {false}, unnamed = {false};
        // Told after setup, so setup already shows this status.
        NativeBuild.Listener watch = s -> {
            // A stage is added only the first time a running status names it, so the list keeps
            // the order of first appearance, and blank stages are skipped.
            if (s.running && !s.stage.isEmpty() && !stages.contains(s.stage)) stages.add(s.stage);
            // With |=, the flag stays true once any running status showed the cancel button.
            cancelShown[0] |= s.running && texts(a).contains(a.getString(R.string.build_cancel));
            // The status line always names what runs, also while the tools start.
            unnamed[0] |= s.running && texts(a).stream().anyMatch(t -> t.startsWith(":"));
        };
        NativeBuild.listen(watch);
        // Listening starts before the service runs and ends only after ended(), so every status of
        // this one build is seen.
        service();
        ended();
        NativeBuild.unlisten(watch);
        // All eight stages must appear, and exactly in this order.
        assertEquals(Arrays.asList("prepare", "discover", "lift", "regsum", "bridges", "compile", "link", "check"), stages);
        assertTrue(cancelShown[0]);
        assertFalse(unnamed[0]);
        assertTrue(NativeBuild.gameLib(a).isFile() && NativeBuild.gameInfo(a).isFile());
        // NONE means the built library and its info file fit the current properties, so nothing
        // needs rebuilding.
        assertEquals(NativeBuild.Need.NONE, NativeBuild.need(a, NativeBuild.properties(a)));
        until(() -> texts(a).contains(a.getString(R.string.native_ok)));
        assertTrue(texts(a).contains(a.getString(R.string.build_done)));
        // The build left at least one notification posted.
        assertFalse(shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        click(a, R.string.start);
        NoitaActivity game = follow(a, NoitaActivity.class);
        assertFalse(SDLActivity.mBrokenLibraries);
        // The game screen loads the built library's path and not a packaged library.
        assertEquals(NativeBuild.gameLib(a).getPath(), game.getMainSharedObject());
    }

    @Test
    public void cancelFailureAndMissingToolsAreReported() throws Exception {
        access(true);
        gameFiles(new File(GameCheck.home(), "Noita"));
        SetupActivity a = setup();
        // Starts the build without the confirm dialog.
        BuildService.start(a, null);
        ServiceController<BuildService> service = service();
        until(() -> texts(a).contains(a.getString(R.string.build_cancel)));
        click(a, R.string.build_cancel);
        // The cancel click queued a second intent, and it is delivered to the same running service
        // as start id 2, as the system does.
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        ended();
        until(() -> texts(a).contains(a.getString(R.string.build_failed, a.getString(R.string.build_cancelled))));
        // A cancelled build leaves no library behind.
        assertFalse(NativeBuild.gameLib(a).exists());

        // Without noita.exe the next build fails, and its message names the game directory.
        new File(GameCheck.home(), "Noita/noita.exe").delete();
        BuildService.start(a, null);
        service();
        ended();
        String error = "no noita.exe in " + GameCheck.gameDir(a);
        until(() -> texts(a).contains(a.getString(R.string.build_failed, error)));

        // Unpacking an archive that is absent gives the build_unpack_missing text as its result.
        assertEquals(a.getString(R.string.build_unpack_missing),
                service.get().unpack("missing.zip", new File(a.getFilesDir(), "tools")));
    }

    @Test
    public void installerBuildsTheGameAndIsThenOfferedForDeletion() throws Exception {
        access(true);
        // The name is the exact installer prefix plus a suffix, so setup offers this file from
        // Downloads.
        File installer = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS),
                GameCheck.INSTALLER_PREFIX + "_(64bit)_(80000).exe");
        installer.getParentFile().mkdirs();
        // The installer is a zip with one entry per required file, each holding its own path as
        // text, so unpacking it yields a complete game directory.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(installer))) {
            for (String rel : GameCheck.REQUIRED) {
                zip.putNextEntry(new ZipEntry(rel));
                zip.write(rel.getBytes());
            }
        }
        SetupActivity a = setup();
        assertTrue(texts(a).contains(a.getString(R.string.files_installer, installer.getName())));
        click(a, R.string.files_installer_action);
        confirm();
        // Confirming starts the build service, which is run here and awaited.
        service();
        ended();
        until(() -> texts(a).contains(a.getString(R.string.native_ok)));
        assertTrue(new File(GameCheck.gameDir(a), "data/data.wak").isFile());
        // After unpacking, the files line gains a second line that notes the installer is still
        // there.
        assertTrue(texts(a).contains(a.getString(R.string.files_ok, GameCheck.gameDir(a)) + "\n"
                + a.getString(R.string.files_installer_left, installer.getName())));

        // Deleting the installer needs a confirm; afterwards the files line drops the note and the
        // file is gone.
        click(a, R.string.files_installer_delete);
        confirm();
        until(() -> texts(a).contains(a.getString(R.string.files_ok, GameCheck.gameDir(a))));
        assertFalse(installer.exists());
    }
}
