package com.belrenia.core.model.tools;

public class Color {

    // Un color es claro cuando su brillo percibido pasa de la mitad
    public static boolean isBrightColor(int color) {
        int r = android.graphics.Color.red(color);
        int g = android.graphics.Color.green(color);
        int b = android.graphics.Color.blue(color);

        double brightness = Math.sqrt(r * r * 0.241 + g * g * 0.691 + b * b * 0.068);

        return brightness >= 130;
    }

    // Escala el tono, la saturación y el valor del color
    public static int change(int color, float hue, float saturation, float value) {
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(color, hsv);
        hsv[0] = Math.min(hsv[0] * hue, 359.99f);
        hsv[1] = Math.min(hsv[1] * saturation, 1f);
        hsv[2] = Math.min(hsv[2] * value, 1f);

        return android.graphics.Color.HSVToColor(android.graphics.Color.alpha(color), hsv);
    }
}
