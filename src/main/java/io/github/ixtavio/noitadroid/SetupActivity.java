package io.github.ixtavio.noitadroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.format.Formatter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

/** The launcher: checks storage access, the game files, their version and the native code, then starts the game. */
public class SetupActivity extends Activity implements NativeBuild.Listener {
    static final int REQ_PICK = 7201;
    private static final int OK = 0xFF7BD88F, BAD = 0xFFFF6B5A, GREY = 0xFFB3ADBF, INFO = 0xFFFFCF66,
            TEXT = 0xFFF4EFE6;

    private LinearLayout column;
    /** The last check, or null while the first one runs. */
    private GameCheck check;
    /** A line about the last pick or import, shown under the rows, and its colour. */
    private String message;
    private int messageColor;
    /** The build's shared status, once heard, and whether it was running when last heard. */
    private NativeBuild.Status build;
    private boolean building;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Lang.wrap(base));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView scroll = new ScrollView(this);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(22), dp(18), dp(22), dp(18));
        scroll.addView(column);
        setContentView(scroll);
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeBuild.listen(this);
        recheck();
    }

    @Override
    protected void onPause() {
        NativeBuild.unlisten(this);
        super.onPause();
    }

    @Override
    public void onStatus(NativeBuild.Status s) {
        boolean ended = building && !s.running;
        build = s;
        building = s.running;
        // A build that ended changes the files and the native code: check again.
        if (ended) recheck();
        else render();
    }

    /** Runs GameCheck off the UI thread, then starts the game or shows the result. */
    private void recheck() {
        Context app = getApplicationContext();
        new Thread(() -> {
            GameCheck result = new GameCheck(app);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                check = result;
                if (result.startsAtOnce(this) && !building) play();
                else render();
            });
        }, "noitadroid-check").start();
    }

    private void play() {
        startActivity(new Intent(this, NoitaActivity.class));
        finish();
    }

    private void render() {
        column.removeAllViews();
        column.addView(Ui.text(this, "noitadroid", 22, INFO, true));
        column.addView(Ui.text(this, getString(R.string.setup_subtitle), 13, GREY, false));
        column.addView(Ui.text(this, getString(R.string.setup_intro), 13, TEXT, false), Ui.full(0, dp(8), 0, 0));
        GameCheck c = check;
        if (c != null) {
            row(R.string.access_title, c.access, getString(c.access == GameCheck.State.OK
                    ? R.string.access_ok : R.string.access_missing));
            if (c.access != GameCheck.State.OK) button(R.string.access_action, v -> askAccess());

            row(R.string.files_title, c.files, filesText(c));
            if (c.files != GameCheck.State.OK) button(R.string.choose_file, v -> pick());
            if (c.installer != null && c.buildsOnDevice && !building) {
                if (c.files == GameCheck.State.MISSING) button(R.string.files_installer_action, v -> confirmBuild(c.installer));
                else if (c.files == GameCheck.State.OK) button(R.string.files_installer_delete, v -> confirmDelete(c.installer));
            }

            row(R.string.version_title, c.version, c.version == GameCheck.State.OK
                    ? getString(R.string.version_ok, GameCheck.GOG_BUILD)
                    : c.version == GameCheck.State.WRONG ? getString(R.string.version_wrong, c.wrongFile, c.wrongHash)
                    : getString(R.string.version_waiting));

            if (c.buildsOnDevice) {
                row(R.string.native_title, c.nativeCode, nativeText(c));
                if (building) {
                    column.addView(Ui.text(this, getString(R.string.build_title), 15, INFO, true), Ui.full(0, dp(12), 0, 0));
                    column.addView(Ui.text(this, BuildService.stage(this, build), 13, TEXT, false));
                    button(R.string.build_cancel, v -> BuildService.cancel(this));
                } else {
                    if (build != null && (build.done || build.failed))
                        column.addView(Ui.text(this, build.done ? getString(R.string.build_done)
                                : getString(R.string.build_failed, build.error), 13, build.done ? OK : BAD, false));
                    if (c.nativeCode == GameCheck.State.MISSING) button(R.string.native_action, v -> confirmBuild(null));
                }
            }

            boolean canAdd = GameCheck.canAddSound(this);
            row(R.string.sound_title, c.sound, c.sound == GameCheck.State.OK
                    ? getString(R.string.sound_ok, c.fmodVersion)
                    : !canAdd ? getString(R.string.sound_missing_device)
                    : c.fmodArchive == null ? getString(R.string.sound_missing)
                    : getString(R.string.sound_missing) + "\n" + getString(R.string.sound_archive, c.fmodArchive.getName()));
            if (canAdd && c.fmodArchive != null) button(R.string.sound_import, v -> importFmod(c.fmodArchive));
        }
        if (message != null) column.addView(Ui.text(this, message, 13, messageColor, false), Ui.full(0, dp(12), 0, 0));

        button(R.string.setup_language, v -> {
            Lang.set(this, Lang.other(this));
            recreate();
        });
        button(R.string.recheck, v -> recheck());
        boolean ready = c != null && c.ready() && !building;
        column.addView(Ui.text(this, getString(ready ? R.string.setup_ready
                : building ? R.string.setup_building : R.string.setup_not_ready), 15,
                ready ? OK : GREY, true), Ui.full(0, dp(18), 0, 0));
        Button start = button(R.string.start, v -> {
            // While sound could still be added, starting is the choice to play silent.
            if (GameCheck.canAddSound(this)) GameCheck.setSilent(this, true);
            play();
        });
        start.setEnabled(ready);
    }

    private String filesText(GameCheck c) {
        switch (c.files) {
            case OK:
                return c.installer != null && c.buildsOnDevice
                        ? getString(R.string.files_ok, c.gameDir) + "\n" + getString(R.string.files_installer_left, c.installer.getName())
                        : getString(R.string.files_ok, c.gameDir);
            case WRONG:
                return getString(R.string.files_incomplete, Formatter.formatFileSize(this, c.wakSize),
                        Formatter.formatFileSize(this, c.wakExpected));
            case MISSING:
                if (c.missing.size() < GameCheck.REQUIRED.length)
                    return getString(R.string.files_missing_some, c.gameDir,
                            String.join(getString(R.string.list_sep), c.missing));
                if (c.installer != null) return getString(R.string.files_installer, c.installer.getName());
                return c.buildsOnDevice
                        ? getString(R.string.files_missing_all_or_installer, c.gameDir, GameCheck.INSTALLER_PREFIX)
                        : getString(R.string.files_missing_all, c.gameDir);
            default:
                return getString(R.string.files_waiting);
        }
    }

    private String nativeText(GameCheck c) {
        if (c.nativeCode == GameCheck.State.OK) return getString(R.string.native_ok);
        if (c.nativeCode == GameCheck.State.WAITING) return getString(R.string.native_waiting);
        return getString(c.need == NativeBuild.Need.OLD ? R.string.native_old
                : c.need == NativeBuild.Need.OTHER_GAME ? R.string.native_other : R.string.native_missing);
    }

    /** Asks before a build, which takes long and drains the battery; with an installer, the game is unpacked first. */
    private void confirmBuild(File installer) {
        String text = getString(R.string.build_confirm);
        if (!getSystemService(BatteryManager.class).isCharging()) text += "\n\n" + getString(R.string.build_confirm_charger);
        if (installer != null) text += "\n\n" + getString(R.string.build_confirm_installer, installer.getName());
        new AlertDialog.Builder(this).setTitle(R.string.build_confirm_title).setMessage(text)
                .setPositiveButton(R.string.build_confirm_go, (d, w) -> {
                    // The build's progress shows in a notification, which needs the user's leave.
                    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                        requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
                    BuildService.start(this, installer);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void confirmDelete(File installer) {
        new AlertDialog.Builder(this).setTitle(R.string.installer_delete_title)
                .setMessage(getString(R.string.installer_delete_text, installer.getName()))
                .setPositiveButton(R.string.installer_delete_go, (d, w) -> {
                    if (installer.delete()) {
                        message = null;
                        recheck();
                    } else say(getString(R.string.installer_delete_failed, installer.getName()), BAD);
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void askAccess() {
        startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName())));
    }

    private void pick() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try {
            startActivityForResult(i, REQ_PICK);
        } catch (ActivityNotFoundException e) {
            say(getString(R.string.pick_no_picker), BAD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        File file = path(data.getData());
        if (file == null) say(getString(R.string.pick_no_path), BAD);
        else if (file.getName().equalsIgnoreCase("noita.exe")) {
            GameCheck.setGameDir(this, file.getParentFile());
            message = null;
            recheck();
        } else if (FmodImport.ARCHIVE.matcher(file.getName()).matches()) importFmod(file);
        else say(getString(R.string.pick_unknown), BAD);
    }

    /** Imports FMOD off the UI thread, then checks again. */
    private void importFmod(File archive) {
        say(getString(R.string.fmod_importing), INFO);
        Context app = getApplicationContext();
        new Thread(() -> {
            try {
                String version = FmodImport.install(app, archive);
                runOnUiThread(() -> imported(getString(R.string.sound_imported, version), OK));
            } catch (FmodImport.Failure e) {
                runOnUiThread(() -> imported(getString(e.message, e.args), BAD));
            }
        }, "noitadroid-fmod").start();
    }

    private void imported(String text, int color) {
        message = text;
        messageColor = color;
        recheck();
    }

    /** The file behind a picked document on a storage volume, or null. */
    private static File path(Uri uri) {
        if ("file".equals(uri.getScheme())) return new File(uri.getPath());
        if (!"com.android.externalstorage.documents".equals(uri.getAuthority())) return null;
        String id = DocumentsContract.getDocumentId(uri);
        int colon = id.indexOf(':');
        if (colon < 0) return null;
        String volume = id.substring(0, colon);
        File root = "primary".equals(volume) ? Environment.getExternalStorageDirectory() : new File("/storage", volume);
        return new File(root, id.substring(colon + 1));
    }

    private void say(String text, int color) {
        message = text;
        messageColor = color;
        render();
    }

    private void row(int title, GameCheck.State state, String text) {
        column.addView(Ui.text(this, getString(title), 15, TEXT, true), Ui.full(0, dp(18), 0, 0));
        int color = state == GameCheck.State.OK ? OK : state == GameCheck.State.WAITING ? GREY
                : state == GameCheck.State.INFO ? INFO : BAD;
        column.addView(Ui.text(this, text, 13, color, false), Ui.full(0, dp(4), 0, 0));
    }

    private Button button(int label, android.view.View.OnClickListener listener) {
        Button b = Ui.button(this, getString(label), listener);
        column.addView(b, Ui.full(0, dp(8), 0, 0));
        return b;
    }

    private int dp(float v) {
        return Ui.dp(this, v);
    }
}
