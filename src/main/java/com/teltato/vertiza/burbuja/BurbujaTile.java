package com.teltato.vertiza.burbuja;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.core.content.ContextCompat;

import com.teltato.vertiza.R;

/**
 * El azulejo "Burbuja Vertiza" del **panel de ajustes rápidos**: permite
 * encender y apagar la burbuja flotante sin entrar a la app.
 *
 * Enciende y apaga el mismo {@link BurbujaService} y deja anotado el
 * estado en {@link BurbujaEstado}.
 *
 * El estado visual (Activa/Oculta) sigue a
 * {@link BurbujaService#estaActivo()} cada vez que el panel empieza a
 * escuchar.
 */
public class BurbujaTile extends TileService {

    /**
     * Runs each time the panel starts listening, so the tile shows whether the service is running,
     * not the saved on/off value.
     */
    @Override
    public void onStartListening() {
        actualizar(BurbujaService.estaActivo());
    }

    @Override
    public void onClick() {
        Context contexto = getApplicationContext();
        if (BurbujaService.estaActivo()) {
            // Apagado desde el panel: queda también anotada como apagada.
            BurbujaEstado.poner(contexto, false);
            contexto.stopService(new Intent(contexto, BurbujaService.class));
            actualizar(false);
            return;
        }
        // Sin permiso de superposición, el toque abre su pantalla de
        // ajustes y colapsa el panel.
        if (!Settings.canDrawOverlays(contexto)) {
            Intent ajustes = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + contexto.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 34 only the PendingIntent overload is used; below that, the Intent overload
            // is the only one available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(PendingIntent.getActivity(
                        contexto, 3, ajustes,
                        PendingIntent.FLAG_IMMUTABLE));
            } else {
                @SuppressWarnings("deprecation")
                Intent legado = ajustes;
                startActivityAndCollapse(legado);
            }
            return;
        }
        // Encendido con permiso: se anota como encendida y se arranca el
        // servicio en primer plano.
        BurbujaEstado.poner(contexto, true);
        // startForegroundService can throw when the system refuses the start; only
        // RuntimeException is caught.
        try {
            ContextCompat.startForegroundService(contexto,
                    new Intent(contexto, BurbujaService.class));
            actualizar(true);
        } catch (RuntimeException falla) {
            // El sistema rechazó el arranque: el azulejo queda como oculto.
            actualizar(false);
        }
    }

    private void actualizar(boolean activo) {
        Tile azulejo = getQsTile();
        // getQsTile() can return null, and then nothing is drawn.
        if (azulejo == null) return;
        azulejo.setLabel("Burbuja Vertiza");
        azulejo.setIcon(Icon.createWithResource(this, R.drawable.ic_stat_norte));
        azulejo.setState(activo ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        // setSubtitle exists only from API 29 (Q); older versions show just the label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            azulejo.setSubtitle(activo ? "Activa" : "Oculta");
        }
        azulejo.updateTile();
    }
}
