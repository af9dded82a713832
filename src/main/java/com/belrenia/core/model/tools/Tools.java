package com.belrenia.core.model.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;

import com.belrenia.core.R;
import com.belrenia.core.model.Defaults;
import com.belrenia.core.model.Preferences;

import java.text.DateFormat;
import java.util.Date;

public class Tools {

    // Fecha y hora de un timestamp en milisegundos
    public static String timestampToString(long timestamp) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(timestamp));
    }

    // Comprueba que el punto esté dentro del radio de las opciones por defecto; si no, avisa
    public static boolean checkRadiusLocation(Double latitude, Double longitude, Context context) {
        Defaults defaults = Preferences.getInstance().getDefaults();

        if (defaults.admitOuterRadius()) {
            return true;
        }

        float[] distance = new float[1];
        Location.distanceBetween(defaults.getLocationLatitude(), defaults.getLocationLongitude(), latitude, longitude, distance);

        if (distance[0] <= defaults.getRadius()) {
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.incidence_error);
        builder.setMessage(R.string.incidence_out_of_bounds);
        builder.setPositiveButton(android.R.string.ok, (di, i) -> di.dismiss());
        builder.show();

        return false;
    }
}
