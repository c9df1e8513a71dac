/*
 * Uploads one queued entry to the server and maps the outcome to a Resultado for the caller. subir
 * picks the path by tipo: a meeting is a single POST of the audio file, while a note runs
 * transcribe, create archivo, PUT the bytes and post the message. Each note step is guarded by a
 * key already present in p.j, so a retried entry resumes at the first step not yet recorded. Every
 * request goes through ApiCliente.abrir, leerRespuesta and clasificar, and a 401 at any step
 * clears TokenStore.
 */
package com.teltato.vertiza.burbuja;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ejecuta una entrada de la cola. Para «meeting», un POST binario. Para una nota,
 * sube el audio al chat en pasos: transcribir, crear el archivo, fijar el medio con
 * un PUT de un disparo y guardar el mensaje con un POST. Los estados se persisten
 * en cada paso para reanudar sin repetir trabajo.
 */
final class Subidor {

    private Subidor() {}

    /** Resultado de los intentos de subida. */
    enum Resultado { HECHO, REINTENTAR, ERROR_FINAL, SIN_TOKEN }

    private static final String TIPO_AUDIO = "audio/mp4";
    /** Tope por PUT binario. */
    private static final int MAX_PUT = 4 * 1024 * 1024;

    /**
     * Network and encoding IOExceptions become REINTENTAR and ApiCliente.SinToken becomes
     * SIN_TOKEN. HTTP failures that did get an answer are classified inside each path instead, and
     * runtime exceptions propagate.
     */
    static Resultado subir(Context ctx, Pendiente p) {
        try {
            return "meeting".equals(p.tipo())
                    ? subirMeeting(ctx, p)
                    : subirNota(ctx, p);
        } catch (ApiCliente.SinToken sinToken) {
            return Resultado.SIN_TOKEN;
        } catch (IOException red) {
            return Resultado.REINTENTAR;
        }
    }

    // ---------------- meeting ----------------------------------------------

    private static Resultado subirMeeting(Context ctx, Pendiente p) throws IOException {
        String path = "/api/meeting?bot=" + enc(p.bot())
                + "&espacio=" + p.espacio()
                + "&conversacion=" + p.conversacion()
                + "&idioma=" + enc(p.idioma());
        // The length is fixed before streaming, so the body must be exactly this many bytes;
        // fixed-length streaming also keeps HttpURLConnection from buffering the whole file in
        // memory.
        long largo = p.audio.length();
        HttpURLConnection c = ApiCliente.abrir(ctx, "POST", path);
        try {
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(largo);
            c.setRequestProperty("Content-Type", TIPO_AUDIO);
            // The entry's key lets the server recognise a repeated upload of the same meeting when
            // a retry follows a lost response.
            c.setRequestProperty("Idempotency-Key", p.clave());
            IOException errorEnvio = null;
            try (InputStream in = new FileInputStream(p.audio);
                 OutputStream out = c.getOutputStream()) {
                byte[] buf = new byte[65536];
                // read returns 0 only for a zero-length buffer, so the > 0 test stops at end of
                // file, where it returns -1.
                for (int leido; (leido = in.read(buf)) > 0; ) {
                    out.write(buf, 0, leido);
                }
            } catch (IOException e) {
                // Se intenta leer la respuesta aunque el envío falle; si tampoco
                // hay respuesta, se propaga el error del envío.
                errorEnvio = e;
            }
            Resp r;
            try {
                r = leerRespuesta(c);
            } catch (IOException e) {
                throw errorEnvio != null ? errorEnvio : e;
            }
            if (r.exito()) {
                // meeting_id becomes an empty string when the body is not JSON or lacks the field,
                // and the result is still HECHO.
                p.poner("meeting_id", r.json().optString("meeting_id", ""));
                p.guardarSinFallar();
                return Resultado.HECHO;
            }
            return clasificar(ctx, r);
        } finally {
            c.disconnect();
        }
    }

    // ---------------- nota --------------------------------------------------

    private static Resultado subirNota(Context ctx, Pendiente p) throws IOException {
        // Worked case: a 5,000,000-byte file exceeds MAX_PUT (4,194,304), so step 1 stores an
        // empty texto without calling the server, step 2 still creates the archivo, and step 3
        // returns ERROR_FINAL.
        long largo = p.audio.length();

        // 1) Transcribir. Si el audio excede el tope o el error no es
        //    recuperable, la nota se guarda sin texto.
        if (!p.j.has("texto")) {
            String texto = "";
            if (largo <= MAX_PUT) {
                String path = "/api/dictado?bot=" + enc(p.bot())
                        + "&espacio=" + p.espacio()
                        + "&idioma=" + enc(p.idioma());
                HttpURLConnection c = ApiCliente.abrir(ctx, "POST", path);
                try {
                    c.setDoOutput(true);
                    c.setFixedLengthStreamingMode(largo);
                    c.setRequestProperty("Content-Type", TIPO_AUDIO);
                    copiar(p.audio, 0L, largo, c);
                    Resp r = leerRespuesta(c);
                    if (r.exito()) {
                        texto = r.json().optString("texto", "");
                    } else {
                        // Only SIN_TOKEN and REINTENTAR stop here without recording texto, so the
                        // next attempt transcribes again; ERROR_FINAL falls through and records an
                        // empty text.
                        Resultado alto = clasificar(ctx, r);
                        if (alto == Resultado.SIN_TOKEN || alto == Resultado.REINTENTAR) {
                            return alto;
                        }
                        // Error no recuperable: la nota se guarda sin transcripción.
                    }
                } finally {
                    c.disconnect();
                }
            }
            // From here on p.j has texto, so later attempts skip transcription even when the
            // stored text is empty.
            p.poner("texto", texto);
            p.guardarSinFallar();
        }

        // 2) Crear el archivo una sola vez por entrada de cola.
        if (!p.j.has("archivo_id")) {
            JSONObject ini = new JSONObject();
            try {
                ini.put("bot", p.bot());
                ini.put("espacio", p.espacio());
                ini.put("nombre", p.audio.getName());
                ini.put("tipo", TIPO_AUDIO);
                ini.put("tamano", largo);
            } catch (JSONException e) {
                return Resultado.ERROR_FINAL;
            }
            Resp r = postJson(ctx, "/api/archivos", ini, null);
            // Any non-2xx answer is classified without recording archivo_id, so the next attempt
            // repeats the creation.
            if (!r.exito()) {
                return clasificar(ctx, r);
            }
            String archivoId = r.json().optString("id", "");
            // A 2xx answer without a usable id gives nothing to resume from, so it is final.
            if (archivoId.isEmpty()) {
                return Resultado.ERROR_FINAL;
            }
            p.poner("archivo_id", archivoId);
            // recibido starts at 0 so step 3 knows the bytes are still pending; it becomes largo
            // only after a successful PUT.
            p.poner("recibido", 0L);
            p.guardarSinFallar();
        }

        // 3) Medio completo en un único PUT.
        if (p.j.optLong("recibido", 0L) < largo) {
            if (largo > MAX_PUT) {
                return Resultado.ERROR_FINAL;
            }
            HttpURLConnection c = ApiCliente.abrir(ctx, "PUT",
                    "/api/archivos/" + enc(p.j.optString("archivo_id")));
            try {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(largo);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                // X-Desde 0 together with a body of largo bytes sends the whole file from its
                // first byte in one request.
                c.setRequestProperty("X-Desde", "0");
                copiar(p.audio, 0L, largo, c);
                Resp r = leerRespuesta(c);
                if (!r.exito()) {
                    return clasificar(ctx, r);
                }
                p.poner("recibido", largo);
                p.guardarSinFallar();
            } finally {
                c.disconnect();
            }
        }

        // 4) Mensaje de voz.
        JSONObject msg = new JSONObject();
        try {
            msg.put("bot", p.bot());
            msg.put("espacio", p.espacio());
            msg.put("conversacion", p.conversacion());
            // texto comes from step 1 and is empty when transcription was skipped or ended in a
            // final error.
            msg.put("texto", p.j.optString("texto", ""));
            msg.put("archivo", p.j.optString("archivo_id"));
            msg.put("tipo_audio", "nota");
        } catch (JSONException e) {
            return Resultado.ERROR_FINAL;
        }
        // The entry's key makes a retry after a lost response post the same message, not a second.
        Resp m = postJson(ctx, "/api/mensajes", msg, p.clave());
        if (m.exito()) {
            return Resultado.HECHO;
        }
        return clasificar(ctx, m);
    }

    // ---------------- HTTP (JSON + bytes propios) ---------------------------

    private static final class Resp {
        final int codigo;
        final String cuerpo;
        Resp(int codigo, String cuerpo) { this.codigo = codigo; this.cuerpo = cuerpo; }
        /**
         * Only 2xx counts as success; any 3xx falls through to clasificar and ends as ERROR_FINAL.
         */
        boolean exito() { return codigo >= 200 && codigo < 300; }
        JSONObject json() {
            // A body that is not a JSON object yields an empty object, so callers get their
            // optString defaults instead of an exception.
            try { return new JSONObject(cuerpo); } catch (JSONException e) { return new JSONObject(); }
        }
    }

    /**
     * A null clave omits the Idempotency-Key header. The body is encoded first so its exact byte
     * count can be fixed before the output stream opens.
     */
    private static Resp postJson(Context ctx, String path, JSONObject cuerpo, String clave)
            throws IOException {
        byte[] bytes = cuerpo.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = ApiCliente.abrir(ctx, "POST", path);
        try {
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(bytes.length);
            c.setRequestProperty("Content-Type", "application/json");
            if (clave != null) c.setRequestProperty("Idempotency-Key", clave);
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
            return leerRespuesta(c);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Streams exactly largo bytes starting at offset desde. Example: largo 100,000 reads 65,536
     * bytes, then min(65,536, 34,464) = 34,464, then stops at restante 0.
     */
    private static void copiar(File archivo, long desde, long largo, HttpURLConnection c)
            throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(archivo, "r");
             OutputStream out = c.getOutputStream()) {
            in.seek(desde);
            byte[] buf = new byte[65536];
            long restante = largo;
            while (restante > 0) {
                int leido = in.read(buf, 0, (int) Math.min(buf.length, restante));
                // A file shorter than largo would leave the fixed-length body incomplete, so an
                // early end of file aborts with an IOException that subir turns into REINTENTAR.
                if (leido < 0) {
                    throw new IOException("archivo_truncado");
                }
                out.write(buf, 0, leido);
                restante -= leido;
            }
        }
    }

    private static Resp leerRespuesta(HttpURLConnection c) throws IOException {
        int codigo = c.getResponseCode();
        // From 400 up the body is in the error stream; getInputStream throws for those codes
        // instead of returning it.
        InputStream flujo = codigo >= 400 ? c.getErrorStream() : c.getInputStream();
        return new Resp(codigo, ApiCliente.leer(flujo));
    }

    /**
     * Example: 503, 429 and 409 retry; 400, 404 and any 3xx end the entry; 401 wipes the stored
     * credential before returning SIN_TOKEN.
     */
    private static Resultado clasificar(Context ctx, Resp r) {
        if (r.codigo == 401) {
            TokenStore.borrar(ctx);
            return Resultado.SIN_TOKEN;
        }
        if (r.codigo == 408 || r.codigo == 409 || r.codigo == 429 || r.codigo >= 500) {
            return Resultado.REINTENTAR;
        }
        return Resultado.ERROR_FINAL;
    }

    private static String enc(String valor) throws IOException {
        // Form encoding with UTF-8: reserved characters become percent escapes and spaces become
        // '+'.
        return URLEncoder.encode(valor, "UTF-8");
    }
}
