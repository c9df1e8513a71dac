package com.teltato.vertiza.burbuja;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Grabadora de audio pura: un {@link MediaRecorder} que produce un `.m4a`
 * (AAC, mono, 44,1 kHz, 64 kbps) real en disco.
 *
 * Los archivos viven en `filesDir/grabaciones/` (privados de la app);
 * la fila {@link Pendiente} (JSON hermano) guía la subida más adelante.
 */
final class Grabador {

    /** Carpeta de trabajo: audios sin enviar y su metadata. */
    static File carpeta(Context context) {
        // mkdirs() returns false when the folder already exists, so its result is not checked.
        File dir = new File(context.getFilesDir(), "grabaciones");
        dir.mkdirs();
        return dir;
    }

    private MediaRecorder mr;
    private File archivo;
    private long inicioMs;

    /** ¿Hay una grabación en curso? */
    boolean grabando() { return mr != null; }

    /** Segundos transcurridos de la grabación en curso (0 si no hay). */
    int segundos() {
        if (mr == null) return 0;
        // Elapsed realtime keeps counting through sleep and ignores wall-clock changes. Integer
        // division truncates, e.g. 1999 ms gives 1 s.
        return (int) ((SystemClock.elapsedRealtime() - inicioMs) / 1000);
    }

    /**
     * Arranca a grabar `tipo` (`meeting`/`nota`). Lanza si no pudo
     * iniciar (por ejemplo, micrófono ocupado por otra app).
     */
    synchronized File iniciar(Context context, String tipo) throws IOException {
        // Only one recording at a time: a second call throws instead of replacing the running
        // recorder.
        if (mr != null) throw new IllegalStateException("ya_grabando");
        // The stamp has one-second resolution with ASCII digits, so two starts of the same type
        // within one second get the same file name.
        String sello = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                .format(new Date());
        File f = new File(carpeta(context), tipo + "-" + sello + ".m4a");
        // The Context constructor exists from API 31; older versions use the no-argument one.
        MediaRecorder nuevo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new MediaRecorder(context) : new MediaRecorder();
        // MediaRecorder needs this order: source, format, encoder, parameters and output file,
        // then prepare() and start(). Any other order throws IllegalStateException.
        try {
            nuevo.setAudioSource(MediaRecorder.AudioSource.MIC);
            nuevo.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            nuevo.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            nuevo.setAudioChannels(1);
            nuevo.setAudioSamplingRate(44100);
            nuevo.setAudioEncodingBitRate(64000);
            nuevo.setOutputFile(f.getAbsolutePath());
            nuevo.prepare();
            nuevo.start();
        } catch (IOException | RuntimeException falla) {
            // On failure the recorder is released and the partial file deleted. The fields stay
            // null, so grabando() stays false.
            nuevo.release();
            f.delete();
            throw falla;
        }
        // Fields are set only after start() succeeded.
        mr = nuevo;
        archivo = f;
        inicioMs = SystemClock.elapsedRealtime();
        return f;
    }

    /**
     * Cierra la grabación y devuelve el archivo listo. null si no había
     * grabación en curso. Si quedó corta/corrompida (tocó detener demasiado
     * pronto), `MediaRecorder.stop()` lanza y el archivo NO sirve: se lo
     * borra y se devuelve null para que el usuario reintente.
     */
    synchronized File detener() {
        if (mr == null) return null;
        File f = archivo;
        try {
            // stop() throws RuntimeException when no valid audio was captured.
            mr.stop();
        } catch (RuntimeException corta) {
            mr.release();
            mr = null;
            archivo = null;
            f.delete();
            return null;
        } catch (Throwable grave) {
            // `stop()` falló de otra forma: soltar el codec para no retenerlo vivo.
            mr.release();
            mr = null;
            archivo = null;
            throw grave;
        }
        mr.release();
        mr = null;
        archivo = null;
        return f;
    }

}
