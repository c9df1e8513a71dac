/*
 * Stores in the "burbuja_estado" preferences whether the bubble is on and where it was last
 * placed: side, vertical y and docked flag. Each read falls back to off, left, undocked or the
 * caller's default when nothing is saved. `restaurarSiCorresponde` combines the saved on flag with
 * the live service state and the overlay permission to decide whether to start `BurbujaService` in
 * the foreground.
 */
package com.teltato.vertiza.burbuja;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

/**
 * Estado persistente de la burbuja: si está encendida y dónde está colocada.
 */
final class BurbujaEstado {

    private static final String PREFS = "burbuja_estado";
    private static final String K_ENCENDIDA = "encendida";

    private BurbujaEstado() {}

    static void poner(Context ctx, boolean encendida) {
        ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(K_ENCENDIDA, encendida).apply();
    }

    static boolean encendida(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(K_ENCENDIDA, false);
    }

    /**
     * The three placement values are written in one edit, so a reader sees either all of the old
     * values or all of the new ones after the commit.
     */
    static void guardarPosicion(Context ctx, boolean ladoDerecho, int y, boolean acoplada) {
        ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("lado_der", ladoDerecho)
                .putInt("y", y)
                .putBoolean("acoplada", acoplada)
                .apply();
    }

    static boolean ladoDerecho(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("lado_der", false);
    }

    static boolean acoplada(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("acoplada", false);
    }

    /**
     * `porDefecto` is returned until a position has been saved for the first time.
     */
    static int alturaY(Context ctx, int porDefecto) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt("y", porDefecto);
    }

    /**
     * Arranca el servicio solo si la burbuja quedó encendida, no está ya activo
     * y sigue habiendo permiso de superposición. Devuelve si se pudo arrancar.
     */
    static boolean restaurarSiCorresponde(Context ctx) {
        // The checks run from cheapest to most costly. Any failing check returns false without
        // touching the stored flag.
        if (!encendida(ctx)) return false;
        if (BurbujaService.estaActivo()) return false;
        if (!Settings.canDrawOverlays(ctx)) return false;
        try {
            ContextCompat.startForegroundService(ctx,
                    new Intent(ctx, BurbujaService.class));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
