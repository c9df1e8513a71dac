package com.teltato.vertiza.burbuja;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.teltato.vertiza.R;

import java.util.List;

/**
 * Cola de subida bajo un foreground service. La notificación persistente
 * ("Enviando audio…") solo existe mientras de verdad se sube algo; al
 * vaciar la cola, el servicio se detiene.
 */
public class SubidaService extends Service {

    private static final String CANAL = "subidas";
    private static final int ID_NOTIFICACION = 4103;

    /** 2 h por pasada. */
    private static final long PASADA_MAX_MS = 2L * 60 * 60 * 1000;
    private static final long ESPERA_INICIAL_MS = 5_000;
    private static final long ESPERA_MAX_MS = 5L * 60 * 1000;

    /**
     * volatile because the upload thread writes it while the main thread reads it.
     */
    private static volatile boolean corriendo = false;

    /**
     * The id of the latest start, so the finishing pass stops the service only if no start came
     * after it.
     */
    private int ultimoInicio;

    /**
     * Arranca la cola si hay algo pendiente y no está corriendo ya.
     */
    static void iniciarSiHayPendientes(Context context) {
        Context app = context.getApplicationContext();
        // Pending files are read from disk first, so nothing starts for an empty queue.
        if (corriendo || !Pendiente.hay(app)) return;
        try {
            ContextCompat.startForegroundService(app, new Intent(app, SubidaService.class));
        } catch (RuntimeException falla) {
            // El sistema rechazó el arranque: se ignora.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The dataSync type exists from API 29; 0 is passed before that.
        int tipo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0;
        // Called on every start, before anything else, so each startForegroundService is matched
        // by startForeground even when a pass is already running.
        ServiceCompat.startForeground(this, ID_NOTIFICACION,
                notificacion("Enviando audio…"), tipo);
        // Extra starts during a pass only refresh the notification; no second thread is created.
        synchronized (this) {
            ultimoInicio = startId;
            if (!corriendo) {
                corriendo = true;
                new Thread(this::procesar, "burbuja-subida").start();
            }
        }
        // NOT_STICKY: si lo matan no se reinicia; los pendientes siguen en disco.
        return START_NOT_STICKY;
    }

    private Notification notificacion(String texto) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id leaves it unchanged, so repeating this call
            // is harmless.
            nm.createNotificationChannel(new NotificationChannel(CANAL,
                    "Envío de audios", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_stat_norte)
                .setContentTitle("Vertiza")
                .setContentText(texto)
                .setOngoing(true)
                .build();
    }

    private void actualizar(String texto) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(ID_NOTIFICACION, notificacion(texto));
    }

    private void procesar() {
        Context context = getApplicationContext();
        // The pass limit uses wall-clock time: 2 h = 7,200,000 ms.
        long inicio = System.currentTimeMillis();
        long espera = ESPERA_INICIAL_MS;
        // La bandera se baja siempre antes de `stopSelf()`, también si algo lanza.
        try {
            Pendiente.limpiarEnviadas(context);
            pasada:
            while (System.currentTimeMillis() - inicio < PASADA_MAX_MS) {
                // Re-read from disk each round, so audios recorded during the pass join in
                // "creado" order.
                List<Pendiente> cola = Pendiente.pendientes(context);
                if (cola.isEmpty()) break;   // vaciada: ni foreground sobrante

                boolean hayReintento = false;
                for (Pendiente item : cola) {
                    if (item.vencida()) {
                        // Expiry is checked before any upload attempt. It is the only thing that
                        // ends retries, since "intentos" is only counted.
                        item.marcarError("expirada");
                        BurbujaPlugin.avisarSubida(item, Pendiente.ERROR, "expirada");
                        continue;
                    }
                    actualizar("Enviando " + ("meeting".equals(item.tipo()) ? "meeting" : "nota")
                            + " a " + item.j.optString("titulo"));
                    BurbujaPlugin.avisarSubida(item, "enviando", null);

                    Subidor.Resultado r = Subidor.subir(context, item);
                    switch (r) {
                        case HECHO:
                            BurbujaPlugin.avisarSubida(item, Pendiente.ENVIADO, null);
                            item.marcarEnviado(context);
                            // A success resets the backoff to 5 s.
                            espera = ESPERA_INICIAL_MS;
                            break;
                        case ERROR_FINAL:
                            // A server rejection is final and is never retried.
                            item.marcarError("rechazado_por_el_servidor");
                            BurbujaPlugin.avisarSubida(item, Pendiente.ERROR,
                                    "rechazado_por_el_servidor");
                            break;
                        case SIN_TOKEN:
                            // Sin token el resto de la cola fallaría igual:
                            // se pide uno y se termina la pasada.
                            BurbujaPlugin.pedirToken();
                            // Leaves both loops. The finally block still stops the service, and
                            // pending items stay on disk.
                            break pasada;
                        default:   // REINTENTAR
                            item.poner("intentos", item.j.optInt("intentos", 0) + 1);
                            item.guardarSinFallar();
                            BurbujaPlugin.avisarSubida(item, "reintentando", null);
                            hayReintento = true;
                            break;
                    }
                }
                // Espera creciente entre tandas con reintentos.
                if (hayReintento) {
                    actualizar("Sin conexión: reintentando el envío");
                    try { Thread.sleep(espera); } catch (InterruptedException nop) {
                        Thread.currentThread().interrupt();
                        // The interrupt flag is restored and the pass ends.
                        break;
                    }
                    // Backoff runs 5 s, 10 s, 20 s … up to a 300 s cap; for example, 160 s is
                    // followed by 300 s, not 320 s.
                    espera = Math.min(espera * 2, ESPERA_MAX_MS);
                }
            }
        } finally {
            // The flag goes down with stopSelf(ultimoInicio), so a start that arrives after this
            // launches a new thread and keeps the service running.
            synchronized (this) {
                corriendo = false;
                stopSelf(ultimoInicio);
            }
        }
    }

    /**
     * Not bindable: it only works through startService.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
