/*
 * Stand-in for EasyPrefs (com.pixplicity:easyprefs), which no registry here serves: only the
 * builder that Core calls. build() opens the SharedPreferences that the builder describes.
 */
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {

    private static SharedPreferences sPrefs;

    private Prefs() {
    }

    public static final class Builder {
        private Context mContext;
        private String mName;
        private int mMode = Context.MODE_PRIVATE;
        private boolean mUseDefault;

        public Builder setContext(Context context) {
            mContext = context;
            return this;
        }

        public Builder setMode(int mode) {
            mMode = mode;
            return this;
        }

        public Builder setPrefsName(String name) {
            mName = name;
            return this;
        }

        public Builder setUseDefaultSharedPreference(boolean useDefault) {
            mUseDefault = useDefault;
            return this;
        }

        public void build() {
            // The default preferences are the package's "<package>_preferences" file.
            String name = mUseDefault ? mContext.getPackageName() + "_preferences" : mName;
            sPrefs = mContext.getSharedPreferences(name, mMode);
        }
    }
}
