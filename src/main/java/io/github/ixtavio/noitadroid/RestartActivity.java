package io.github.ixtavio.noitadroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * A bare relauncher: waits up to five seconds for the app's main process to exit, then
 * starts Setup in a fresh task.
 */
public class RestartActivity extends Activity {
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // The wait sleeps between polls, so it runs off the UI thread.
    new Thread(() -> {
      ActivityManager am = getSystemService(ActivityManager.class);
      long until = SystemClock.elapsedRealtime() + 5000;
      while (SystemClock.elapsedRealtime() < until) {
        boolean engine = false;
        for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
          // Any running process named exactly like the package counts as the engine still being
          // alive.
          engine |= p.processName.equals(getPackageName());
        }
        // Leaves as soon as that process is gone. After five seconds Setup is started anyway.
        if (!engine) break;
        SystemClock.sleep(50);
      }
      runOnUiThread(() -> {
        startActivity(new Intent(this, SetupActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        overridePendingTransition(0, 0);
      });
    }, "noitadroid-restart").start();
  }
}
