package com.teltato.vertiza.burbuja;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Pedido del **permiso de micrófono**: se abre al tocar grabar, responde
 * el usuario y, si lo concede, se arranca la grabación.
 *
 * El diálogo de permiso del sistema necesita una activity en primer
 * plano que lo hospede; por eso esta pantalla vive hasta que el usuario
 * responde.
 *
 * Sin permiso no se graba.
 */
public class PermisoActivity extends Activity {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int CODIGO = 4102;
    static final String EXTRA_TIPO = "tipo";

    /**
     * Used when the intent has no "tipo" extra.
     */
    private String tipo = "nota";

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        String t = getIntent().getStringExtra(EXTRA_TIPO);
        if (t != null) tipo = t;
        // Already granted: no dialog is shown, and recording starts right away.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            terminar(true);
            return;
        }
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, CODIGO);
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permisos, int[] estados) {
        super.onRequestPermissionsResult(codigo, permisos, estados);
        // An empty result array, as with an interrupted request, counts as denied.
        boolean concedido = codigo == CODIGO && estados.length > 0
                && estados[0] == PackageManager.PERMISSION_GRANTED;
        terminar(concedido);
    }

    /**
     * Cierra la pedida. Concedido ⇒ pide al {@link BurbujaService} que arranque
     * la grabación; el permiso ya quedó otorgado.
     */
    private void terminar(boolean concedido) {
        if (concedido) {
            ContextCompat.startForegroundService(this,
                    new Intent(this, BurbujaService.class)
                            .setAction(BurbujaService.ACCION_GRABAR)
                            .putExtra(EXTRA_TIPO, tipo));
        }
        // The activity finishes on both answers, so it never stays open after the dialog.
        finish();
    }
}
