/*
 * Keeps the UI language under the "lang" key of the "ui" preferences, with Russian when none is
 * stored. wrap gives a context whose configuration carries that locale.
 */
package io.github.ixtavio.noitadroid;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** The app's own UI language, stored in preferences: Russian by default, or English. */
final class Lang {
    private Lang() {}

    static final String RU = "ru", EN = "en";
    static String get(Context c) {
        return c.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("lang", RU);
    }

    static void set(Context c, String lang) {
        c.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("lang", lang).apply();
    }

    static String other(Context c) {
        return RU.equals(get(c)) ? EN : RU;
    }

    static Context wrap(Context base) {
        Configuration conf = new Configuration(base.getResources().getConfiguration());
        // Any stored value other than RU, even an unknown code, falls back to English.
        conf.setLocale(RU.equals(get(base)) ? new Locale("ru") : Locale.ENGLISH);
        return base.createConfigurationContext(conf);
    }
}
