/*
 * Bridges the web layer and the native bubble as the Capacitor plugin "Burbuja". Methods called
 * from JavaScript turn the bubble service on and off, save or forget the token, request the
 * overlay permission and the quick settings tile, and check or install updates. The static
 * `avisar*` and `pedirToken` methods let native code raise the events "actualizacionEstado",
 * "necesitaToken", "grabacionLista" and "subidaEstado" through the instance stored by `load`.
 * Until `load` has run, those static methods do nothing, and `pedirToken` returns false.
 */
package com.teltato.vertiza.burbuja;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.teltato.vertiza.R;

import java.io.File;
import java.io.IOException;

@CapacitorPlugin(name = "Burbuja")
public class BurbujaPlugin extends Plugin {

    /**
     * Marked volatile so that worker threads, such as the update threads below, see the instance
     * assigned in `load`. The most recent `load` replaces any earlier instance.
     */
    private static volatile BurbujaPlugin instancia;

    @Override
    public void load() {
        instancia = this;
        // Vuelve a mostrar la burbuja si quedó encendida.
        BurbujaEstado.restaurarSiCorresponde(getContext());
    }

    /**
     * Its signature fits the progress callback passed as a method reference to
     * `descargarEInstalar`. "motivo" is added only when it is non-null.
     */
    static void avisarActualizacion(String fase, int porciento, String motivo) {
        // Copying the field to a local keeps the null check and the later use on the same
        // instance.
        BurbujaPlugin self = instancia;
        if (self == null) return;
        JSObject datos = new JSObject();
        datos.put("fase", fase);
        datos.put("progreso", porciento);
        if (motivo != null) datos.put("motivo", motivo);
        self.notifyListeners("actualizacionEstado", datos);
    }

    /** Pide un token a la web. false si el plugin no está cargado. */
    static boolean pedirToken() {
        BurbujaPlugin self = instancia;
        if (self == null) return false;
        self.notifyListeners("necesitaToken", new JSObject());
        return true;
    }

    /** Avisa a la web de una grabación nueva. */
    static void avisarGrabacion(File audio, String tipo) {
        BurbujaPlugin self = instancia;
        if (self == null) return;
        JSObject datos = new JSObject();
        datos.put("archivo", audio.getName());
        datos.put("tipo", tipo);
        // `File.length()` gives 0 when the file does not exist.
        datos.put("bytes", audio.length());
        self.notifyListeners("grabacionLista", datos);
    }

    /** Avisa a la web del estado de subida de un pendiente. */
    static void avisarSubida(Pendiente pendiente, String estado, String motivo) {
        BurbujaPlugin self = instancia;
        if (self == null) return;
        JSObject datos = new JSObject();
        datos.put("archivo", pendiente.audio.getName());
        datos.put("tipo", pendiente.tipo());
        datos.put("estado", estado);
        datos.put("conversacion", pendiente.conversacion());
        // "meeting_id" is sent only when the JSON has a non-empty value for it.
        String id = pendiente.j.optString("meeting_id", "");
        if (!id.isEmpty()) datos.put("meeting_id", id);
        if (motivo != null) datos.put("motivo", motivo);
        self.notifyListeners("subidaEstado", datos);
    }

    @PluginMethod
    public void estado(PluginCall call) {
        JSObject r = new JSObject();
        // Returns a snapshot of the current state; nothing here changes state.
        r.put("superposicion", Settings.canDrawOverlays(getContext()));
        r.put("activa", BurbujaService.estaActivo());
        r.put("grabando", BurbujaService.estaGrabando());
        r.put("tieneToken", TokenStore.hay(getContext()));
        r.put("pendientes", Pendiente.pendientes(getContext()).size());
        call.resolve(r);
    }

    @PluginMethod
    public void pedirSuperposicion(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
        // Resolves right after opening the settings screen, not when the user decides. The caller
        // learns the outcome through `estado`.
        getActivity().startActivity(i);
        call.resolve();
    }

    @PluginMethod
    public void mostrar(PluginCall call) {
        Context ctx = getContext();
        // Rejecting before saving the flag means no "on" state is ever stored without the
        // permission.
        if (!Settings.canDrawOverlays(ctx)) {
            call.reject("sin_permiso_superposicion");
            return;
        }
        // The flag is saved first so that `restaurarSiCorresponde` brings the bubble back on a
        // later `load` or `sesionLista`.
        BurbujaEstado.poner(ctx, true);
        ContextCompat.startForegroundService(ctx, new Intent(ctx, BurbujaService.class));
        call.resolve();
    }

    @PluginMethod
    public void ocultar(PluginCall call) {
        Context ctx = getContext();
        // Clearing the flag stops `load` and `sesionLista` from starting the bubble again.
        BurbujaEstado.poner(ctx, false);
        ctx.stopService(new Intent(ctx, BurbujaService.class));
        call.resolve();
    }

    @PluginMethod
    public void guardarToken(PluginCall call) {
        String t = call.getString("token");
        // Null, empty and whitespace-only tokens are rejected, and the stored token is trimmed.
        // For example, " abc " is saved as "abc".
        if (t == null || t.trim().isEmpty()) {
            call.reject("token_vacio");
            return;
        }
        try {
            TokenStore.guardar(getContext(), t.trim());
            SubidaService.iniciarSiHayPendientes(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("no_se_pudo_guardar");
        }
    }

    /**
     * La web ya tiene sesión. Guarda la URL del servidor, restaura la burbuja y
     * pide un token si no hay; si lo hay, reanuda las subidas pendientes.
     */
    @PluginMethod
    public void sesionLista(PluginCall call) {
        // The server URL is saved before the token check, so it is stored whether or not a token
        // exists.
        SesionRespaldo.guardar(getContext(), getBridge().getServerUrl());
        BurbujaEstado.restaurarSiCorresponde(getContext());
        boolean hayToken = TokenStore.hay(getContext());
        if (!hayToken) {
            // Raises the event directly on this instance, which is the same event `pedirToken`
            // sends.
            notifyListeners("necesitaToken", new JSObject());
        } else {
            SubidaService.iniciarSiHayPendientes(getContext());
        }
        JSObject r = new JSObject();
        r.put("tieneToken", hayToken);
        call.resolve(r);
    }

    @PluginMethod
    public void olvidarToken(PluginCall call) {
        TokenStore.borrar(getContext());
        SesionRespaldo.borrar(getContext());
        call.resolve();
    }

    /**
     * Pide al sistema añadir el mosaico de ajustes rápidos (Android 13 o superior).
     * Devuelve el resultado que da el sistema.
     */
    @PluginMethod
    public void pedirTile(PluginCall call) {
        // `StatusBarManager.requestAddTileService` exists only from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.reject("no_disponible_en_este_android");
            return;
        }
        Context ctx = getContext();
        StatusBarManager manager = (StatusBarManager) ctx.getSystemService(Context.STATUS_BAR_SERVICE);
        if (manager == null) {
            call.reject("no_disponible");
            return;
        }
        ComponentName componente = new ComponentName(ctx, BurbujaTile.class);
        // The call stays open until the system runs the callback on the main executor. The integer
        // result code is then passed on unchanged as "resultado".
        manager.requestAddTileService(
                componente,
                "Burbuja Vertiza",
                Icon.createWithResource(ctx, R.drawable.ic_stat_norte),
                ContextCompat.getMainExecutor(ctx),
                resultado -> {
                    JSObject r = new JSObject();
                    r.put("resultado", resultado);
                    call.resolve(r);
                });
    }

    @PluginMethod
    public void versionNativa(PluginCall call) {
        try {
            call.resolve(JSObject.fromJSONObject(Actualizador.versionNativa(getContext())));
        } catch (Exception e) {
            call.reject("version_no_disponible");
        }
    }

    /** Consulta si hay una versión nueva. No descarga ni instala nada. */
    @PluginMethod
    public void buscarActualizacion(PluginCall call) {
        Context ctx = getContext();
        // The network check runs off the calling thread, and the call is resolved or rejected from
        // that worker thread.
        new Thread(() -> {
            try {
                Actualizador.Info info = Actualizador.buscar(ctx);
                JSObject r = new JSObject();
                r.put("hay", Actualizador.hayNueva(ctx, info));
                r.put("versionCode", info.versionCode);
                r.put("versionName", info.versionName);
                call.resolve(r);
            } catch (IOException e) {
                // The exception message follows "sin_respuesta: ", and nothing follows it when the
                // message is null.
                call.reject("sin_respuesta: " + (e.getMessage() == null ? "" : e.getMessage()));
            }
        }, "burbuja-buscar-actualizacion").start();
    }

    /**
     * Busca y descarga la actualización en un hilo aparte. La llamada vuelve al
     * instante; el progreso llega por "actualizacionEstado".
     */
    @PluginMethod
    public void instalarActualizacion(PluginCall call) {
        Context ctx = getContext();
        // Resolving before the work starts means later failures reach JavaScript only as an
        // "actualizacionEstado" event with phase "error".
        call.resolve();
        new Thread(() -> {
            try {
                avisarActualizacion("buscando", 0, null);
                Actualizador.Info info = Actualizador.buscar(ctx);
                // `avisarActualizacion` is passed as the callback, so download progress reaches
                // the same event listeners.
                Actualizador.descargarEInstalar(ctx, info, BurbujaPlugin::avisarActualizacion);
            } catch (IOException e) {
                avisarActualizacion("error", 0, "sin_respuesta");
            }
        }, "burbuja-actualizar").start();
    }
}
