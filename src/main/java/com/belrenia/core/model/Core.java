/*
 * Prepares shared services in one call. It configures the Server and Preferences singletons,
 * initialises ImageLoader once per process and builds the Prefs store named after the package.
 * When a callback is given, it also asks Server for defaults. Screens such as IncidencesFragment
 * read Server's config, which is set here.
 */
package com.belrenia.core.model;

import android.app.Activity;
import android.content.Context;

import com.belrenia.core.R;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pixplicity.easyprefs.library.Prefs;

public class Core {
    public static void init(Activity activity, Config config, FutureCallback<Boolean> callback) {
        Server.getInstance().configure(activity.getApplicationContext(), config);
        Preferences.getInstance().configure(activity);

        // The check skips setup on later calls, so the ImageLoader keeps its first configuration.
        if (!ImageLoader.getInstance().isInited()) {
            // Images show the downloading drawable while loading, fade in over 300 ms, respect
            // EXIF orientation and are cached in memory and on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .considerExifParams(true)
                    .showImageOnLoading(R.drawable.downloading_drawable)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(activity)
                    .defaultDisplayImageOptions(options)
                    .build();

            ImageLoader.getInstance().init(imageConfig);
        }

        new Prefs.Builder()
                .setContext(activity)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(activity.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        // With a null callback no defaults are requested, so callers that need them must pass one.
        if (callback != null) {
            Server.getInstance().getDefaults(callback);
        }
    }
}
