/*
 * Robolectric tests that drive the bubble through the page bridge and then act for the system with
 * Prueba's arrancar and destruir. Those two calls take the next service start or stop that the app
 * asked for, so each call must match one request, in order. Overlay windows come from the shadow
 * window manager. Gestures are synthetic touch events whose movement and length choose between a
 * drag, a tap and a long press.
 */
package com.teltato.vertiza.burbuja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import ejemplo.Pagina;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 5-8 and 12: show/hide, restore, the floating bubble, recording and the tile. */
public class BurbujaTest extends Prueba {

    /** The overlay windows on screen (the activity's own window aside). */
    private List<View> vistas() {
        // The shadow keeps every view added through the window manager, the activity's own window
        // included; the type filter drops that one.
        ShadowWindowManagerImpl ventanas = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return ventanas.getViews().stream().filter(v -> lugar(v).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).collect(Collectors.toList());
    }

    /**
     * Overlay permission is granted first, because without it "mostrar" fails with
     * sin_permiso_superposicion and no service starts. datos asserts that the call succeeded, and
     * arrancar returns the created service, which the recording test reads by reflection.
     */
    private BurbujaService mostrar() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        datos(pagina.llamar("mostrar", null));
        return arrancar(BurbujaService.class);
    }

    /** A finger on the bubble: down at (x, y), moved by (dx, dy), up after ms. */
    private static void tocar(View v, float x, float y, float dx, float dy, long ms) {
        // All three events share the down time t, and the up event is stamped t + ms, so ms is the
        // press length carried by the events. The tests use 50 for a tap and 2000 for a long
        // press.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * Views added through the window manager carry WindowManager.LayoutParams, so this cast holds
     * for the overlay views.
     */
    private static WindowManager.LayoutParams lugar(View v) {
        return (WindowManager.LayoutParams) v.getLayoutParams();
    }

    @Test
    public void mostrarPideSuperposicionYOcultarNoVuelveAlCargar() throws Exception {
        // With no overlay permission, no service start is recorded and the on flag stays off.
        assertEquals("sin_permiso_superposicion", error(pagina.llamar("mostrar", null)));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(BurbujaEstado.encendida(app));

        mostrar();
        assertTrue(BurbujaService.estaActivo());
        assertTrue(datos(pagina.llamar("estado", null)).getBoolean("activa"));
        assertEquals(1, vistas().size());

        datos(pagina.llamar("ocultar", null));
        // destruir asserts that "ocultar" made the app stop BurbujaService; only then is the
        // window gone.
        destruir(BurbujaService.class);
        assertFalse(BurbujaService.estaActivo());
        assertTrue(vistas().isEmpty());
        // Reopening the page starts nothing, because hiding cleared the on flag.
        Pagina.abrir();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void laBurbujaEncendidaVuelveSoloConPermiso() throws Exception {
        // The flag alone is not enough. Once permission is granted, "sesionLista" is the call that
        // brings the bubble back.
        BurbujaEstado.poner(app, true);
        Pagina.abrir();
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        datos(pagina.llamar("sesionLista", null));
        arrancar(BurbujaService.class);
    }

    @Test
    public void soltadaCercaDelBordeDerechoQuedaAhiYLaRecuerda() throws Exception {
        mostrar();
        View burbuja = vistas().get(0);
        int ancho = app.getResources().getDisplayMetrics().widthPixels;
        int lado = burbuja.getLayoutParams().width;
        int y = lugar(burbuja).y;
        assertEquals(0, lugar(burbuja).x);

        // The drag alone would leave the bubble 30 px short of the right edge, and it must snap to
        // ancho - lado. For example, with a width of 320 and a side of 60, the drag ends at 230
        // and x becomes 260. The 100 px move down is saved as the height.
        tocar(burbuja, 10, y + 10, ancho - lado - 30, 100, 50);
        assertEquals(ancho - lado, lugar(burbuja).x);
        assertTrue(BurbujaEstado.ladoDerecho(app));
        assertFalse(BurbujaEstado.acoplada(app));
        assertEquals(y + 100, BurbujaEstado.alturaY(app, -1));

        datos(pagina.llamar("ocultar", null));
        destruir(BurbujaService.class);
        // The new window is placed from the saved side and height.
        mostrar();
        assertEquals(ancho - lado, lugar(vistas().get(0)).x);
        assertEquals(y + 100, lugar(vistas().get(0)).y);
    }

    @Test
    public void enParteFueraSeAcoplaYUnToqueLaSacaEntera() throws Exception {
        mostrar();
        View burbuja = vistas().get(0);
        int lado = burbuja.getLayoutParams().width;
        // Moving left by half the side pushes half the bubble off screen. With a side of 60, dx is
        // -30.0 and x must be exactly -30, which counts as docked.
        tocar(burbuja, 10, 10, -lado / 2f, 0, 50);
        assertEquals(-lado / 2, lugar(burbuja).x);
        assertTrue(BurbujaEstado.acoplada(app));

        // A tap on a docked bubble only pulls it fully back; it neither records nor opens an
        // activity.
        tocar(burbuja, 10, 10, 0, 0, 50);
        assertEquals(0, lugar(burbuja).x);
        assertFalse(BurbujaEstado.acoplada(app));
        assertFalse(BurbujaService.estaGrabando());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unToqueGrabaUnaNotaYOtroLaEncolaParaSuDestino() throws Exception {
        // A tap records only with both a saved token and the microphone permission; later tests
        // cover each one missing.
        TokenStore.guardar(app, TOKEN);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        BurbujaService servicio = mostrar();
        View burbuja = vistas().get(0);

        tocar(burbuja, 10, 10, 0, 0, 50);
        Pagina.esperar(BurbujaService::estaGrabando);
        // The microphone's bytes: Robolectric's recorder writes none.
        Field grabador = BurbujaService.class.getDeclaredField("grabador");
        Field archivo = Grabador.class.getDeclaredField("archivo");
        grabador.setAccessible(true);
        archivo.setAccessible(true);
        // Reflection reaches the recorder's file so that 1234 known bytes can be written to it and
        // then seen in the queue event.
        File audio = (File) archivo.get(grabador.get(servicio));
        Files.write(audio.toPath(), new byte[1234]);

        tocar(burbuja, 10, 10, 0, 0, 50);
        assertFalse(BurbujaService.estaGrabando());
        List<Pendiente> cola = Pendiente.pendientes(app);
        assertEquals(1, cola.size());
        // The queued destination matches Prueba.DESTINO.
        assertEquals("nota", cola.get(0).tipo());
        assertEquals("asistente", cola.get(0).bot());
        assertEquals(42, cola.get(0).conversacion());
        assertEquals("Notas de voz", cola.get(0).j.getString("titulo"));
        assertEquals(Arrays.asList("grabacionLista 1234"), eventos("bytes"));
        // Stopping the recording also asked for SubidaService.
        arrancar(SubidaService.class);
    }

    @Test
    public void sinTokenNoGrabaYLoPide() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mostrar();
        tocar(vistas().get(0), 10, 10, 0, 0, 50);
        // Lets the burbuja- workers finish and delivers what they posted before the events are
        // read.
        esperarHilos();
        assertFalse(BurbujaService.estaGrabando());
        assertEquals(Arrays.asList("necesitaToken"), eventos());
    }

    @Test
    public void sinMicrofonoUnaPulsacionLargaPidePermisoYLuegoGrabaUnMeeting() throws Exception {
        mostrar();
        // A long press without the microphone permission opens PermisoActivity instead of
        // recording, with the kind "meeting".
        tocar(vistas().get(0), 10, 10, 0, 0, 2000);
        Intent pedido = shadowOf(app).getNextStartedActivity();
        assertEquals(PermisoActivity.class.getName(), pedido.getComponent().getClassName());
        assertEquals("meeting", pedido.getStringExtra(PermisoActivity.EXTRA_TIPO));

        PermisoActivity permiso = Robolectric.buildActivity(PermisoActivity.class, pedido).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(permiso).getLastRequestedPermission().requestedPermissions[0]);
        permiso.onRequestPermissionsResult(shadowOf(permiso).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // On denial the activity finishes and starts nothing.
        assertTrue(permiso.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission already held, a new PermisoActivity starts the recording at once and
        // passes the kind on.
        Robolectric.buildActivity(PermisoActivity.class, pedido).setup();
        Intent grabar = shadowOf(app).getNextStartedService();
        assertEquals(BurbujaService.ACCION_GRABAR, grabar.getAction());
        assertEquals("meeting", grabar.getStringExtra(PermisoActivity.EXTRA_TIPO));
    }

    /** Host's part: the panel's answer to the PendingIntent form, which Robolectric lacks. */
    @Implements(TileService.class)
    public static class Panel extends ShadowTileService {
        /**
         * Static so that the test can read the PendingIntent captured during onClick; it keeps the
         * last value for the rest of the JVM.
         */
        static PendingIntent abierto;

        @Implementation
        protected void startActivityAndCollapse(PendingIntent pantalla) {
            abierto = pantalla;
        }
    }

    /**
     * The Config applies Panel to every TileService, BurbujaTile included.
     */
    @Test
    @Config(shadows = Panel.class)
    public void elTileMuestraElEstadoYEnciendeOApaga() throws Exception {
        BurbujaTile tile = Robolectric.setupService(BurbujaTile.class);
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("Oculta", tile.getQsTile().getSubtitle());

        // Without overlay permission, a click opens the overlay settings through a PendingIntent
        // and starts no service.
        tile.onClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(Panel.abierto).getSavedIntent().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        tile.onClick();
        assertEquals("Activa", tile.getQsTile().getSubtitle());
        assertTrue(BurbujaEstado.encendida(app));
        arrancar(BurbujaService.class);

        // A third click turns the flag off and makes the app stop the service, which destruir
        // checks.
        tile.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertFalse(BurbujaEstado.encendida(app));
        destruir(BurbujaService.class);
    }
}
