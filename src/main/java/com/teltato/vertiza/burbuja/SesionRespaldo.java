package com.teltato.vertiza.burbuja;

import android.content.Context;
import android.webkit.CookieManager;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cápsula de respaldo de la galleta de sesión `rele_sesion`.
 *
 * La galleta se lee del `CookieManager` de plataforma tras una navegación y
 * se guarda; si más tarde falta, se re-emite con `HttpOnly`, `SameSite=Strict`
 * y, en orígenes https, `Secure`.
 *
 * Persistencia (guardar/leer) delegada a {@link BovedaCifrada}.
 */
final class SesionRespaldo {

    /** Fragmento que debe contener el nombre de la galleta. */
    private static final String FRAGMENTO = "rele_sesion";

    /** Vida de la galleta re-emitida: 30 días. */
    private static final int MAX_AGE_SEG = 2592000;
    private static final BovedaCifrada BOVEDA =
            new BovedaCifrada("vertiza_sesion_respaldo", "burbuja_sesion");

    private SesionRespaldo() {}

    /** esquema://host[:puerto] de la URL, o null si no es válida. */
    private static String origen(String url) {
        try {
            URI u = new URI(url);
            if (u.getScheme() == null || u.getHost() == null) return null;
            return u.getScheme() + "://" + u.getHost()
                    + (u.getPort() > 0 ? ":" + u.getPort() : "");
        } catch (Exception e) {
            // Any parse failure, including a null URL, gives null.
            return null;
        }
    }

    /** La galleta rele_sesion completa ("nombre=valor") para un origen, o null. */
    private static String galleta(String url) {
        String todas = CookieManager.getInstance().getCookie(url);
        if (todas == null) return null;
        // The cookie string has the form "a=1; b=2". The first cookie whose name contains the
        // fragment wins.
        for (String parte : todas.split(";")) {
            String p = parte.trim();
            int igual = p.indexOf('=');
            // A non-empty name and a non-empty value are required, so "rele_sesion=" is skipped.
            // The match is by substring, so "x_rele_sesion" also matches.
            if (igual > 0 && p.substring(0, igual).contains(FRAGMENTO)
                    && igual < p.length() - 1) {
                return p;
            }
        }
        return null;
    }

    /** Atrapa la galleta de origen tras una navegación y la guarda. */
    static void guardar(Context ctx, String url) {
        try {
            String p = origen(url);
            if (p == null) return;
            // The origin, not the full URL, is both the lookup key and what gets stored, so
            // restore writes back to that same origin.
            String completa = galleta(p);
            if (completa == null) return;
            // galleta() guarantees '=' sits after a non-empty name.
            int igual = completa.indexOf('=');
            JSONObject sesion = new JSONObject();
            sesion.put("origen", p);
            sesion.put("nombre", completa.substring(0, igual));
            sesion.put("valor", completa.substring(igual + 1));
            BOVEDA.guardar(ctx, sesion.toString());
        } catch (Exception ignorado) {
            // Respaldo best-effort: nunca a costa de la app.
        }
    }

    /**
     * Re-emite la galleta si el CookieManager ya no la tiene. Con la galleta
     * presente es no-op: no pisa la actual. Sin copia guardada, tampoco hace
     * nada.
     */
    static void restaurarSiHaceFalta(Context ctx) {
        try {
            String guardado = BOVEDA.leer(ctx);
            if (guardado == null) return;
            JSONObject sesion = new JSONObject(guardado);
            String p = sesion.getString("origen");
            // Presence is checked by the name fragment, not by the exact stored name.
            if (galleta(p) != null) return;   // ya la tiene, no pisar
            // Secure is added only for https origins; an http origin gets the cookie without it.
            boolean seguro = p.startsWith("https://");
            String cabecera = sesion.getString("nombre") + "=" + sesion.getString("valor")
                    + "; Max-Age=" + MAX_AGE_SEG + "; Path=/; HttpOnly; SameSite=Strict"
                    + (seguro ? "; Secure" : "");
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setCookie(p, cabecera);
            // flush() writes the cookie to persistent storage now instead of waiting for the
            // periodic sync.
            cm.flush();
        } catch (JSONException | RuntimeException ignorado) {
            // Respaldo best-effort.
        }
    }

    /** Borra la cápsula. */
    static void borrar(Context ctx) {
        BOVEDA.borrar(ctx);
    }

    /** ¿Hay una cápsula guardada? */
    static boolean hayCopia(Context ctx) {
        // Checks presence only; the content is not parsed.
        return BOVEDA.leer(ctx) != null;
    }
}
