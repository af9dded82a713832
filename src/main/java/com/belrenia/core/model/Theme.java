package com.belrenia.core.model;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.belrenia.core.model.tools.Color;

public class Theme {

    // Configura la activity con la paleta de colores
    public static void configureActivity(Activity activity, Toolbar toolbar) {

        if (toolbar != null) {

            int theme = Server.getInstance().getConfig().getMainColor();

            // Paleta de color en la barra principal
            toolbar.setBackgroundColor(theme);

            // Color del título entre blanco o negro
            int textTitleColor = android.graphics.Color.WHITE;
            if  ( Color.isBrightColor(theme) ) {
                textTitleColor = android.graphics.Color.DKGRAY;
            }
            toolbar.setTitleTextColor(textTitleColor);

            // Color en la barra de estado
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.change(theme,1f,1f,0.8f));
        }
    }
}
