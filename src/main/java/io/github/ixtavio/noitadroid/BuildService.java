package io.github.ixtavio.noitadroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the game's native library on the device in the foreground, posting its progress through NativeBuild. */
public class BuildService extends Service implements NativeBuild.Listener {
    private static final String EXTRA_INSTALLER = "installer", ACTION_CANCEL = "cancel", CHANNEL = "build";
    private static final int NOTE = 1;
    private static final List<String> STAGES =
            Arrays.asList("prepare", "discover", "lift", "regsum", "bridges", "compile", "link", "check");

    private Context text;
    private Thread worker;
    private volatile Process process;
    private volatile boolean cancelled;

    /** Starts a build; with an installer, the game is unpacked from it first. */
    static void start(Context c, File installer) {
        Intent i = new Intent(c, BuildService.class);
        if (installer != null) i.putExtra(EXTRA_INSTALLER, installer.getPath());
        c.startForegroundService(i);
    }

    static void cancel(Context c) {
        c.startService(new Intent(c, BuildService.class).setAction(ACTION_CANCEL));
    }

    /** What the build is doing now, as shown to the user. */
    static String stage(Context c, NativeBuild.Status s) {
        int id = c.getResources().getIdentifier("build_stage_" + (s.unpacking ? "unpack" : s.stage), "string",
                c.getPackageName());
        return c.getString(R.string.build_progress, id != 0 ? c.getString(id) : s.stage, s.permille / 10);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            Process p = process;
            if (p != null) p.destroy();
            if (worker == null) stopSelf();
            return START_NOT_STICKY;
        }
        if (worker != null) return START_NOT_STICKY;
        text = Lang.wrap(this);
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, text.getString(R.string.build_channel), NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTE, note(text.getString(R.string.build_stage_unpack), 0, true),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        NativeBuild.post(s -> {
            s.running = s.unpacking = true;
            s.done = s.failed = false;
            s.stage = "";
            s.error = null;
            s.permille = 0;
            s.startedAt = SystemClock.elapsedRealtime();
            NativeBuild.listen(this);
        });
        String installer = intent != null ? intent.getStringExtra(EXTRA_INSTALLER) : null;
        worker = new Thread(() -> build(installer), "noitadroid-build");
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onStatus(NativeBuild.Status s) {
        if (s.running) {
            getSystemService(NotificationManager.class).notify(NOTE, note(stage(text, s), s.permille, s.unpacking));
            return;
        }
        if (!s.done && !s.failed) return;
        NativeBuild.unlisten(this);
        stopForeground(STOP_FOREGROUND_DETACH);
        Notification end = new Notification.Builder(this, CHANNEL).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(text.getString(R.string.build_title))
                .setContentText(s.done ? text.getString(R.string.build_done) : text.getString(R.string.build_failed, s.error))
                .build();
        getSystemService(NotificationManager.class).notify(NOTE, end);
        stopSelf();
    }

    private Notification note(String what, int permille, boolean indeterminate) {
        PendingIntent cancel = PendingIntent.getService(this, 0,
                new Intent(this, BuildService.class).setAction(ACTION_CANCEL), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(text.getString(R.string.build_title)).setContentText(what)
                .setProgress(1000, permille, indeterminate).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, text.getString(R.string.build_cancel), cancel).build())
                .build();
    }

    /** Unpacks the asset `zip` of build tools into `dir`; returns the failure to show, or null. */
    String unpack(String zip, File dir) {
        try {
            NativeBuild.extract(this, zip, dir, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            return null;
        } catch (FileNotFoundException e) {
            return text.getString(R.string.build_unpack_missing);
        } catch (IOException | PackageManager.NameNotFoundException e) {
            return text.getString(R.string.build_unpack_failed, e.getMessage());
        }
    }

    private void build(String installer) {
        File tools = new File(getFilesDir(), "toolchain"), out = new File(getCacheDir(), "libmain.so");
        String error = unpack("toolchain.zip", tools);
        if (error != null) {
            end(false, error);
            return;
        }
        if (cancelled) {
            end(false, text.getString(R.string.build_cancelled));
            return;
        }
        // The tools start with their first stage, which is shown until they report it.
        NativeBuild.post(s -> {
            s.unpacking = false;
            s.stage = STAGES.get(0);
        });
        File build = new File(tools, "build");
        build.setExecutable(true);
        List<String> command = new ArrayList<>(Arrays.asList(build.getPath(), GameCheck.gameDir(this).getPath(), out.getPath()));
        if (installer != null) command.add(installer);
        String last = null;
        try {
            out.delete();
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // A cancel that came while the tools were starting found no process to stop.
            if (cancelled) process.destroy();
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null;) {
                    String[] words = line.trim().split("\\s+");
                    if (words.length == 2 && STAGES.contains(words[0]) && words[1].matches("\\d+")) {
                        int permille = Integer.parseInt(words[1]);
                        NativeBuild.post(s -> {
                            s.stage = words[0];
                            s.permille = permille;
                        });
                    } else if (!line.isBlank()) last = line.trim();
                }
            }
            int code = process.waitFor();
            if (cancelled) error = text.getString(R.string.build_cancelled);
            else if (code != 0) error = last != null ? last : text.getString(R.string.build_exit, code);
            else install(out);
        } catch (IOException | InterruptedException | JSONException e) {
            error = cancelled ? text.getString(R.string.build_cancelled) : String.valueOf(e.getMessage());
        }
        end(error == null, error);
    }

    /** Moves the built library into place and records what it was built for. */
    private void install(File built) throws IOException, JSONException {
        File lib = NativeBuild.gameLib(this);
        lib.getParentFile().mkdirs();
        Files.move(built.toPath(), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Properties props = NativeBuild.properties(this);
        JSONObject info = new JSONObject();
        if (props.getProperty("native.abi") != null) info.put("abi", Integer.parseInt(props.getProperty("native.abi")));
        if (props.getProperty("noita.exe.sha256") != null) info.put("noita.exe", props.getProperty("noita.exe.sha256"));
        NativeBuild.write(NativeBuild.gameInfo(this), info.toString());
    }

    private void end(boolean done, String error) {
        NativeBuild.post(s -> {
            s.running = s.unpacking = false;
            s.done = done;
            s.failed = !done;
            s.error = error;
        });
    }
}
