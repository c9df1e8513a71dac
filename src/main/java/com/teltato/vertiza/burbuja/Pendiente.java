package com.teltato.vertiza.burbuja;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Un audio listo para subir, con su estado vivo en un JSON hermano
 * (`<audio>.m4a.json`). La cola de subida la conduce el {@link SubidaService}.
 *
 * Máquina de estados del JSON:
 *   `pendiente` →(arriba)→ `enviado` (se archiva 7 días) /
 *                          `error`   (terminal: no reintenta, se avisa)
 *
 * Tope de {@link #VIDA_MAX_MS} desde la creación: pasado ese tiempo, la nota
 * ya no se sube.
 */
final class Pendiente {

    /**
     * These strings are stored in the JSON "estado" field. Files already on disk carry the current
     * values.
     */
    static final String PENDIENTE = "pendiente";
    static final String ENVIADO = "enviado";
    static final String ERROR = "error";

    /** Dos días corriendo, incluida la noche entre medio. */
    private static final long VIDA_MAX_MS = 2L * 24 * 60 * 60 * 1000;
    /** Los enviados se archivan unos días y se barren solos. */
    private static final long CONSERVAR_ENVIADAS_MS = 7L * 24 * 60 * 60 * 1000;

    /** Audio `.m4a`. */
    final File audio;
    /** JSON hermano (estado + datos para el POST). */
    final File meta;
    /** JSON en memoria — **cuidado:** mutar acá NO persiste; usar poner() y guardar(). */
    final JSONObject j;

    private Pendiente(File audio, JSONObject j) {
        this.audio = audio;
        // The meta name is the audio name plus ".json", e.g. a.m4a → a.m4a.json.
        this.meta = metaDe(audio);
        this.j = j;
    }

    /** Ruta del JSON de un audio. */
    static File metaDe(File audio) {
        return new File(audio.getParentFile(), audio.getName() + ".json");
    }

    /** Carpeta de los ya enviados. */
    static File carpetaEnviadas(Context context) {
        File dir = new File(Grabador.carpeta(context), "enviadas");
        dir.mkdirs();
        return dir;
    }

    // --- creación -----------------------------------------------------

    /**
     * Registra un audio recién grabado como `pendiente`, con el `destino`
     * copiado completo en el JSON.
     */
    static Pendiente crear(File audio, String tipo, ApiCliente.Destino destino,
                           String idioma) throws IOException {
        JSONObject j = new JSONObject();
        try {
            j.put("tipo", tipo);
            j.put("bot", destino.bot);
            j.put("espacio", destino.espacio);
            j.put("conversacion", destino.conversacion);
            j.put("titulo", destino.nombre());
            j.put("idioma", idioma);
            // Clave única de 32 caracteres hexadecimales para esta subida.
            j.put("clave", UUID.randomUUID().toString().replace("-", ""));
            // Wall-clock milliseconds. Both vencida() and the queue order read this value.
            j.put("creado", System.currentTimeMillis());
            j.put("intentos", 0);
            j.put("estado", PENDIENTE);
        } catch (JSONException imposible) {
            // Rethrown as IOException so callers handle a single failure type.
            throw new IOException(imposible);
        }
        Pendiente p = new Pendiente(audio, j);
        // The JSON is on disk before returning, so the recording stays queued even if the process
        // dies before upload.
        p.guardar();
        return p;
    }

    // --- consulta -----------------------------------------------------

    /** Los `pendiente` con su audio aún en disco, el más viejo primero. */
    static List<Pendiente> pendientes(Context context) {
        List<Pendiente> out = new ArrayList<>();
        // Only names ending in ".m4a.json" are listed, so leftover ".json.tmp" files from
        // guardar() are skipped.
        File[] metas = Grabador.carpeta(context).listFiles(
                (dir, nombre) -> nombre.endsWith(".m4a.json"));
        // listFiles() returns null on I/O error; that case is treated as an empty queue.
        if (metas == null) return out;
        for (File meta : metas) {
            String nombreMeta = meta.getName();
            File audio = new File(meta.getParentFile(),
                    nombreMeta.substring(0, nombreMeta.length() - ".json".length()));
            try {
                JSONObject j = new JSONObject(ApiCliente.leer(new FileInputStream(meta)));
                // JSON sin audio: no hay nota que subir.
                if (audio.isFile() && PENDIENTE.equals(j.optString("estado", PENDIENTE))) {
                    out.add(new Pendiente(audio, j));
                }
            } catch (IOException | JSONException ignorado) {
                // JSON corrupto o ilegible: nada que mostrar ni subir.
            }
        }
        // Oldest first by "creado". A missing value reads as 0 and sorts first.
        Collections.sort(out, (a, b) -> Long.compare(a.j.optLong("creado"),
                b.j.optLong("creado")));
        return out;
    }

    /** ¿Queda algo por enviar? */
    static boolean hay(Context context) {
        // Lists and parses every JSON on each call.
        return !pendientes(context).isEmpty();
    }

    // --- lectura de datos --------------------------------------------

    String tipo() { return j.optString("tipo", "nota"); }
    String bot() { return j.optString("bot"); }
    long espacio() { return j.optLong("espacio"); }
    long conversacion() { return j.optLong("conversacion"); }
    String idioma() { return j.optString("idioma", "es"); }
    String clave() { return j.optString("clave"); }

    /** ¿Pasó el tope de días desde la creación? */
    boolean vencida() {
        // A missing "creado" reads as 0, so such an item is always expired. The limit is
        // 172,800,000 ms.
        return System.currentTimeMillis() - j.optLong("creado") > VIDA_MAX_MS;
    }

    // --- mutación y persistencia --------------------------------------

    /** Guarda el JSON en disco, atómico (tmp + sync + rename). */
    synchronized void guardar() throws IOException {
        // Written to a ".tmp" sibling and synced before the rename, so a crash mid-write leaves
        // the previous meta intact.
        File tmp = new File(meta.getParentFile(), meta.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(j.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        // On failure the ".tmp" file stays and the old meta is unchanged.
        if (!tmp.renameTo(meta)) {
            throw new IOException("no_se_pudo_guardar_meta");
        }
    }

    /** Muta un campo del JSON en memoria (para persistirlo, guardar()). */
    void poner(String clave, Object valor) {
        try {
            // With org.json, putting a null value removes the key.
            j.put(clave, valor);
        } catch (JSONException imposible) {
            // Valor no válido para JSON: se ignora.
        }
    }

    /** guardar() tragándose el IOException. */
    void guardarSinFallar() {
        // Errors are swallowed, so memory and disk may then differ.
        try { guardar(); } catch (IOException ignorado) {}
    }

    /**
     * Terminal: pendientes() only returns "pendiente", so this item is never picked up again.
     */
    void marcarError(String motivo) {
        poner("estado", ERROR);
        poner("error", motivo);
        guardarSinFallar();
    }

    /**
     * Pasa a `enviado` y mueve audio + meta a `enviadas/`, donde el
     * barrido de 7 días se los come.
     */
    void marcarEnviado(Context context) {
        // Saved as enviado before moving, so a failed rename leaves files that are no longer
        // listed as pending.
        poner("estado", ENVIADO);
        poner("enviado_en", System.currentTimeMillis());
        guardarSinFallar();
        File dest = carpetaEnviadas(context);
        // The results of renameTo are not checked.
        audio.renameTo(new File(dest, audio.getName()));
        meta.renameTo(new File(dest, meta.getName()));
    }

    /** Borra enviadas de más de 7 días. */
    static void limpiarEnviadas(Context context) {
        File[] archivos = carpetaEnviadas(context).listFiles();
        if (archivos == null) return;
        // Based on file modification time. The cutoff is now minus 604,800,000 ms.
        long corte = System.currentTimeMillis() - CONSERVAR_ENVIADAS_MS;
        for (File f : archivos) {
            if (f.lastModified() < corte) f.delete();
        }
    }
}
