/*
 * Drives SetupActivity end to end under Robolectric. Play helpers fake storage access, lay out
 * game files, mark the native build present, click on texts and follow the activities that get
 * started. open() builds the activity and waits until it either finishes or shows more than eight
 * texts, because the screen fills in only after its checks report. Each test then reads the screen
 * through shows, which formats a string resource with its arguments and looks for that exact text.
 */
package io.github.ixtavio.noitadroid;

import static io.github.ixtavio.noitadroid.Play.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private static ActivityController<SetupActivity> open() {
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();
        until(() -> setup.get().isFinishing() || texts(setup.get()).size() > 8);
        return setup;
    }

    /**
     * The whole formatted string must match, so arguments such as folder paths must match exactly
     * too.
     */
    private static boolean shows(SetupActivity a, int text, Object... args) {
        return texts(a).contains(a.getString(text, args));
    }

    @Test
    public void readyAndSilentGoesStraightIntoTheGame() throws Exception {
        // With access granted, files present, the native build present and silent start chosen,
        // setup finishes at once and opens NoitaActivity.
        access(true);
        gameFiles(new File(GameCheck.home(), "Noita"));
        built();
        GameCheck.setSilent(app(), true);
        SetupActivity setup = open().get();
        assertTrue(setup.isFinishing());
        follow(setup, NoitaActivity.class);
    }

    @Test
    public void accessButtonOpensTheSystemSettingsAndIsCheckedAgainOnReturn() {
        // Without access, both the access row and the files row are pending.
        access(false);
        ActivityController<SetupActivity> setup = open();
        SetupActivity a = setup.get();
        assertTrue(shows(a, R.string.access_missing));
        assertTrue(shows(a, R.string.files_waiting));
        // The action asks Settings for all-files access for this package, using a package: data
        // URI.
        click(a, R.string.access_action);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
        // Access is granted while the app is away. Pausing and resuming runs the check again,
        // which turns the row to OK.
        access(true);
        setup.pause().resume();
        until(() -> shows(a, R.string.access_ok));
    }

    @Test
    public void pickingNoitaExeMakesItsFolderTheGameFolder() throws Exception {
        access(true);
        SetupActivity a = open().get();
        // With no game folder yet, the row names the default home/Noita folder and the installer
        // name prefix.
        assertTrue(shows(a, R.string.files_missing_all_or_installer, new File(GameCheck.home(), "Noita"),
                GameCheck.INSTALLER_PREFIX));
        // These files lie outside the default folder, so only the picker below can find them.
        File dir = gameFiles(new File(Environment.getExternalStorageDirectory(), "Games/Noita"));
        click(a, R.string.choose_file);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        // A file in the right folder that is not noita.exe is refused as unknown.
        pick(a, picker, "primary:Games/Noita/readme.txt");
        assertTrue(shows(a, R.string.pick_unknown));
        // A document from another provider has no file path, so it is refused too.
        shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://elsewhere/document/1")));
        assertTrue(shows(a, R.string.pick_no_path));

        // Picking noita.exe adopts its parent folder, which gameDir then returns.
        pick(a, picker, "primary:Games/Noita/noita.exe");
        until(() -> shows(a, R.string.files_ok, dir));
        assertEquals(dir, GameCheck.gameDir(a));
    }

    private static void pick(SetupActivity a, Intent picker, String document) {
        // Builds an external-storage document URI from an id such as
        // primary:Games/Noita/noita.exe. In these tests that id resolves to the same path under
        // shared storage.
        Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", document);
        shadowOf(a).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void versionWaitsForBothExecutablesThenMatches() throws Exception {
        access(true);
        File dir = gameFiles(new File(GameCheck.home(), "Noita"));
        // Removing one DLL leaves the version check waiting, and the files row names just that
        // file.
        new File(dir, "msvcp120.dll").delete();
        ActivityController<SetupActivity> setup = open();
        SetupActivity a = setup.get();
        assertTrue(shows(a, R.string.version_waiting));
        assertTrue(shows(a, R.string.files_missing_some, dir, "msvcp120.dll"));
        // Restoring the files and clicking Recheck lets the version match GOG_BUILD. Without
        // built(), the native row still reports it missing.
        gameFiles(dir);
        click(a, R.string.recheck);
        until(() -> shows(a, R.string.version_ok, GameCheck.GOG_BUILD));
        assertTrue(shows(a, R.string.native_missing));
    }

    @Test
    public void languageSwitchesTheScreenAtOnce() {
        access(true);
        ActivityController<SetupActivity> setup = open();
        // The screen starts in Russian. The language button switches the saved language to
        // English, and a newly built setup screen shows the English text.
        assertTrue(texts(setup.get()).contains("Доступ к памяти"));
        click(setup.get(), R.string.setup_language);
        assertEquals(Lang.EN, Lang.get(app()));
        SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
        until(() -> texts(again).contains("Storage access"));
    }

    @Test
    public void startOpensTheGameAndChoosesSilence() throws Exception {
        access(true);
        gameFiles(new File(GameCheck.home(), "Noita"));
        built();
        SetupActivity a = open().get();
        // Without silent start chosen, the ready screen stays up.
        assertFalse(a.isFinishing());
        assertTrue(shows(a, R.string.setup_ready));
        // Start opens the game and saves the choice, so startsAtOnce is true afterwards.
        click(a, R.string.start);
        assertTrue(a.isFinishing());
        follow(a, NoitaActivity.class);
        assertTrue(new GameCheck(app()).startsAtOnce(app()));
    }
}
