/*
 * Shows a draggable overlay bubble while the service runs in the foreground, and turns its taps
 * into recordings. onCreate places the bubble at the saved side, height and docking state.
 * onStartCommand puts the service in the foreground and, when started with ACCION_GRABAR, starts a
 * recording. A tap or long press calls grabar. grabar either asks for the microphone through
 * PermisoActivity, or fetches destinations on a background thread and posts iniciar to the main
 * thread to start the Grabador. The next tap calls detener, which hands the file to BurbujaPlugin
 * and Pendiente and starts SubidaService. The static actual lets other classes ask whether the
 * bubble is on or recording.
 */
package com.teltato.vertiza.burbuja;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.teltato.vertiza.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * La burbuja flotante bajo un foreground service: se arrastra, se acopla a un
 * borde y graba al tocarla (nota) o al mantenerla (meeting). Lo grabado queda
 * en la cola de {@link SubidaService}.
 */
public class BurbujaService extends Service {

    private static final String CANAL = "burbuja";
    private static final int ID_NOTIFICACION = 4101;
    static final String ACCION_GRABAR = "com.teltato.vertiza.burbuja.GRABAR";
    /** Lado de la burbuja en dp. */
    private static final int TAMANO_DP = 56;

    /** Servicio en marcha, o null. */
    private static volatile BurbujaService actual;

    /**
     * Owned by this service instance. grabar, iniciar, detener and onDestroy all go through it.
     */
    private final Grabador grabador = new Grabador();
    /**
     * Used to get back from the destinations thread to the main thread, where the views may be
     * touched.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());
    private WindowManager ventanas;
    private ImageView burbuja;
    private WindowManager.LayoutParams lp;
    private int tamano;
    /**
     * These two are restored from BurbujaEstado in onCreate and saved back by colocar whenever
     * they change.
     */
    private boolean ladoDerecho;
    private boolean acoplada;
    /**
     * Set by iniciar when a recording starts, and read by detener to tag and queue the file.
     */
    private String tipoEnCurso;
    private ApiCliente.Destino destinoEnCurso;

    static boolean estaActivo() { return actual != null; }

    static boolean estaGrabando() {
        // Reading the volatile field once means the null check and the grabando() call refer to
        // the same instance.
        BurbujaService s = actual;
        return s != null && s.grabador.grabando();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that estaActivo() is true as soon as the service exists and iniciar can
        // tell it is still current.
        actual = this;
        DisplayMetrics pantalla = getResources().getDisplayMetrics();
        // At density 2.0, 56 dp gives a 112-pixel square.
        tamano = Math.round(TAMANO_DP * pantalla.density);
        ladoDerecho = BurbujaEstado.ladoDerecho(this);
        acoplada = BurbujaEstado.acoplada(this);
        lp = new WindowManager.LayoutParams(tamano, tamano,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // Top-start gravity makes lp.x and lp.y offsets from the top-left corner, which posicionX
        // and the drag arithmetic assume.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = posicionX();
        // Without a saved height, the bubble starts a third of the way down: 800 px on a
        // 2400-pixel-tall screen.
        lp.y = BurbujaEstado.alturaY(this, pantalla.heightPixels / 3);
        burbuja = new ImageView(this);
        burbuja.setImageResource(R.drawable.ic_burbuja);
        burbuja.setOnTouchListener(new Arrastre());
        ventanas = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The window is not focusable, so the app underneath keeps keyboard focus. It may extend
        // past the screen edges, which docking relies on.
        ventanas.addView(burbuja, lp);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The microphone type is only allowed once RECORD_AUDIO is granted; specialUse covers
        // the bubble before that.
        int tipo = 0;
        // The special-use type only exists from API 34.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            tipo |= ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        }
        // The microphone type is added only from API 30 and only with the permission already
        // granted. Below API 30, tipo stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && microfono()) {
            tipo |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        ServiceCompat.startForeground(this, ID_NOTIFICACION, notificacion(), tipo);
        // PermisoActivity vuelve con GRABAR una vez concedido el micrófono.
        if (intent != null && ACCION_GRABAR.equals(intent.getAction())) {
            String t = intent.getStringExtra(PermisoActivity.EXTRA_TIPO);
            // A missing extra falls back to a tap recording ("nota").
            grabar(t != null ? t : "nota");
        }
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    private boolean microfono() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private Notification notificacion() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // This runs on every start. Creating a channel that already exists keeps the user's
        // settings for it.
        nm.createNotificationChannel(new NotificationChannel(CANAL,
                "Burbuja", NotificationManager.IMPORTANCE_LOW));
        return new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.drawable.ic_stat_norte)
                .setContentTitle("Vertiza")
                .setContentText("Burbuja activa: tócala para grabar")
                .setOngoing(true)
                .build();
    }

    /** x de la burbuja: pegada a su lado, o media burbuja fuera si está acoplada. */
    private int posicionX() {
        int ancho = getResources().getDisplayMetrics().widthPixels;
        // With a width of 1080 and a size of 112, the right side gives 968 and docked gives 1024,
        // half off screen. The left side docked gives -56.
        int borde = ladoDerecho ? ancho - tamano : 0;
        if (!acoplada) return borde;
        return borde + (ladoDerecho ? tamano / 2 : -tamano / 2);
    }

    private void colocar() {
        lp.x = posicionX();
        ventanas.updateViewLayout(burbuja, lp);
        BurbujaEstado.guardarPosicion(this, ladoDerecho, lp.y, acoplada);
    }

    /** Arrastre con el dedo; sin movimiento, un toque o una pulsación larga. */
    private final class Arrastre implements View.OnTouchListener {
        /**
         * Raw screen coordinates are used, because the view itself moves with the window while
         * dragging.
         */
        private float dedoX, dedoY;
        private int inicioX, inicioY;
        private boolean movida;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dedoX = e.getRawX();
                    dedoY = e.getRawY();
                    inicioX = lp.x;
                    inicioY = lp.y;
                    movida = false;
                    // Consuming the down event is what makes MOVE and UP reach this listener.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - dedoX, dy = e.getRawY() - dedoY;
                    int umbral = ViewConfiguration.get(BurbujaService.this).getScaledTouchSlop();
                    // The offset is measured from the down point, so jitter within the touch slop
                    // never drags. Once past the slop, movida stays true for the rest of the
                    // gesture.
                    if (Math.abs(dx) > umbral || Math.abs(dy) > umbral) movida = true;
                    if (movida) {
                        lp.x = inicioX + Math.round(dx);
                        lp.y = inicioY + Math.round(dy);
                        ventanas.updateViewLayout(burbuja, lp);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (movida) {
                        // Al soltar va al lado más cercano; si quedó en parte fuera de la
                        // pantalla, se acopla a ese borde.
                        int ancho = getResources().getDisplayMetrics().widthPixels;
                        // The bubble's centre is compared with the middle of the screen. With lp.x
                        // 600, size 112 and width 1080, 656 > 540 puts it on the right.
                        ladoDerecho = lp.x + tamano / 2 > ancho / 2;
                        // Any part past either edge docks it. For example, lp.x = -20 docks it on
                        // the left, and colocar then moves it to -56.
                        acoplada = lp.x < 0 || lp.x + tamano > ancho;
                        colocar();
                    } else if (acoplada) {
                        // Acoplada, el toque solo la saca entera.
                        acoplada = false;
                        colocar();
                    } else if (grabador.grabando()) {
                        // While recording, any tap stops it, whatever the gesture's length.
                        detener();
                    } else {
                        // The gesture's length from down to up decides the type. A long hold is
                        // only recognised when the finger lifts, not while it is held.
                        boolean larga = e.getEventTime() - e.getDownTime()
                                >= ViewConfiguration.getLongPressTimeout();
                        grabar(larga ? "meeting" : "nota");
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Pide el micrófono si falta; si no, busca el destino fuera del hilo principal y
     * arranca la grabación.
     */
    private void grabar(String tipo) {
        // A service has no activity task of its own, so the activity is started with
        // FLAG_ACTIVITY_NEW_TASK. Once granted, the intent comes back through onStartCommand with
        // the same type.
        if (!microfono()) {
            startActivity(new Intent(this, PermisoActivity.class)
                    .putExtra(PermisoActivity.EXTRA_TIPO, tipo)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        new Thread(() -> {
            try {
                // The network call runs off the main thread. Only the first destination in the
                // list is ever used.
                List<ApiCliente.Destino> destinos = ApiCliente.destinos(this);
                // Sin destino no hay adónde mandar el audio: no se graba.
                if (destinos.isEmpty()) return;
                principal.post(() -> iniciar(tipo, destinos.get(0)));
            } catch (ApiCliente.SinToken sinToken) {
                // Without a token nothing is recorded; the page is asked for one instead.
                BurbujaPlugin.pedirToken();
            } catch (IOException red) {
                // Sin destinos por ahora: no se graba.
            }
        }, "burbuja-destinos").start();
    }

    private void iniciar(String tipo, ApiCliente.Destino destino) {
        // The service may have been stopped while the destinations were fetched.
        if (actual != this) return;
        try {
            // If starting fails, nothing is changed: the bubble is not tinted, and the tap that
            // follows starts a new attempt.
            grabador.iniciar(this, tipo);
        } catch (IOException | RuntimeException falla) {
            return;
        }
        tipoEnCurso = tipo;
        destinoEnCurso = destino;
        // The red tint is the only visible sign of recording. detener clears it.
        burbuja.setColorFilter(Color.RED);
    }

    private void detener() {
        File audio = grabador.detener();
        burbuja.clearColorFilter();
        // null: quedó demasiado corta y se descartó.
        if (audio == null) return;
        // The page is told about the recording before it is queued, even if queuing then fails.
        BurbujaPlugin.avisarGrabacion(audio, tipoEnCurso);
        try {
            // The queued entry is tagged with the device's language code, such as "es".
            Pendiente.crear(audio, tipoEnCurso, destinoEnCurso,
                    Locale.getDefault().getLanguage());
        } catch (IOException falla) {
            // Sin su JSON, el audio no entra a la cola.
        }
        // Called even when the entry could not be created.
        SubidaService.iniciarSiHayPendientes(this);
    }

    @Override
    public void onDestroy() {
        // A recording in progress is stopped and queued before the bubble goes.
        if (grabador.grabando()) detener();
        // Cleared before the view is removed. An iniciar still on its way from the destinations
        // thread then sees it is no longer current and returns.
        actual = null;
        ventanas.removeView(burbuja);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
