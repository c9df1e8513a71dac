package com.teltato.vertiza.burbuja;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cliente HTTP mínimo hacia la API de Vertiza: una sola base, un solo token,
 * una sola forma de fallar.
 *
 * La base es fija en producción. Solo una build depurable acepta otra base.
 */
final class ApiCliente {

    private ApiCliente() {}

    static final String BASE_PRODUCCION = "https://app.empresa.example";

    private static final int TIMEOUT_CONEXION_MS = 20_000;
    static final int TIMEOUT_LECTURA_MS = 120_000;

    /**
     * Base de la API. Producción por defecto; otra SOLO si la build es depurable y
     * hay una base guardada en {@code burbuja_debug}.
     */
    static String base(Context contexto) {
        // The override applies only to debuggable builds with a non-blank stored base. The base is
        // joined to ruta without a separator, so ruta must start with "/".
        if ((contexto.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            String u = contexto.getSharedPreferences("burbuja_debug", Context.MODE_PRIVATE)
                    .getString("base", null);
            if (u != null && !u.trim().isEmpty()) return u.trim();
        }
        return BASE_PRODUCCION;
    }

    /** Error de respuesta HTTP: código + cuerpo. */
    static final class ErrorHttp extends IOException {
        final int codigo;
        final String cuerpo;
        ErrorHttp(int codigo, String cuerpo) {
            super("http_" + codigo);
            this.codigo = codigo;
            // A null body is stored as "", so readers never check for null.
            this.cuerpo = cuerpo == null ? "" : cuerpo;
        }
    }

    /** No hay token de sesión guardado. */
    static final class SinToken extends IOException {
        SinToken() { super("sin_token"); }
    }

    /** Destino de respuesta de la burbuja. */
    static final class Destino {
        final String bot;
        final long espacio;
        final long conversacion;
        final String asistente;
        final String titulo;

        Destino(String bot, long espacio, long conversacion, String asistente, String titulo) {
            this.bot = bot;
            this.espacio = espacio;
            this.conversacion = conversacion;
            this.asistente = asistente;
            this.titulo = titulo;
        }

        /** Nombre visible: título, asistente o "Chat" con el número de conversación. */
        String nombre() {
            // Empty strings fall through to the next choice. For example, conversation 42 with no
            // title or assistant gives "Chat 42".
            if (titulo != null && !titulo.isEmpty()) return titulo;
            if (asistente != null && !asistente.isEmpty()) return asistente;
            return "Chat " + conversacion;
        }
    }

    /** Abre una conexión autenticada hacia la API. */
    static HttpURLConnection abrir(Context contexto, String metodo, String ruta) throws IOException {
        String token = TokenStore.leer(contexto);
        // With no stored token, no network call is made and SinToken is thrown instead.
        if (token == null) throw new SinToken();
        URL url = new URL(base(contexto) + ruta);
        HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
        conexion.setRequestMethod(metodo);
        conexion.setConnectTimeout(TIMEOUT_CONEXION_MS);
        conexion.setReadTimeout(TIMEOUT_LECTURA_MS);
        conexion.setRequestProperty("Authorization", "Bearer " + token);
        conexion.setRequestProperty("Accept", "application/json");
        conexion.setRequestProperty("User-Agent", "VertizaBurbuja/1");
        return conexion;
    }

    /** Lee el cuerpo completo de un InputStream como UTF-8. */
    static String leer(InputStream entrada) throws IOException {
        // A null stream yields "", which covers getErrorStream returning null. The stream is
        // always closed, and the whole body is held in memory.
        if (entrada == null) return "";
        try (InputStream in = entrada) {
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            byte[] trozo = new byte[8192];
            int n;
            while ((n = in.read(trozo)) > 0) salida.write(trozo, 0, n);
            return new String(salida.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Lee la respuesta: devuelve el cuerpo si es 2xx o lanza {@link ErrorHttp} con el
     * código. Un 401 invalida el token guardado.
     */
    static String respuesta(Context contexto, HttpURLConnection c) throws IOException {
        int codigo = c.getResponseCode();
        if (codigo >= 200 && codigo < 300) {
            return leer(c.getInputStream());
        }
        String cuerpo = leer(c.getErrorStream());
        // A 401 deletes the stored token, so later calls fail with SinToken until a new token is
        // stored.
        if (codigo == 401) TokenStore.borrar(contexto);
        throw new ErrorHttp(codigo, cuerpo);
    }

    /**
     * Destinos de respuesta disponibles; descarta los que no traen bot, espacio o
     * conversación válidos.
     */
    static List<Destino> destinos(Context contexto) throws IOException {
        HttpURLConnection conexion = abrir(contexto, "GET", "/api/burbuja/destinos");
        try {
            // A missing "destinos" array or malformed JSON is reported as respuesta_no_valida. The
            // connection is always disconnected.
            JSONArray origenes = new JSONObject(respuesta(contexto, conexion)).getJSONArray("destinos");
            List<Destino> resultado = new ArrayList<>();
            for (int i = 0; i < origenes.length(); i++) {
                JSONObject origen = origenes.getJSONObject(i);
                String bot = origen.optString("bot", "");
                long espacio = origen.optLong("espacio", -1);
                long conversacion = origen.optLong("conversacion", -1);
                // Absent numbers default to -1 and are dropped, but 0 is valid. Invalid entries
                // are skipped silently, so the list can be empty.
                if (!bot.isEmpty() && espacio >= 0 && conversacion >= 0) {
                    resultado.add(new Destino(bot, espacio, conversacion,
                            origen.optString("asistente", ""), origen.optString("titulo", "")));
                }
            }
            return resultado;
        } catch (JSONException inesperado) {
            throw new IOException("respuesta_no_valida");
        } finally {
            conexion.disconnect();
        }
    }

}
