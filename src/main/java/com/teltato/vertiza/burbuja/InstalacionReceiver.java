package com.teltato.vertiza.burbuja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Recibe el resultado del **instalador de paquetes** y lo avisa al plugin:
 * instalada, pendiente de confirmación del usuario o error.
 *
 * Cuando el sistema pide confirmación, se abre la pantalla que trae el
 * propio resultado. Tras la actualización (MY_PACKAGE_REPLACED) cede a
 * {@link Actualizador#alTerminarActualizacion}.
 */
public class InstalacionReceiver extends BroadcastReceiver {

    /**
     * Covers the untyped getParcelableExtra(String) used below.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context contexto, Intent intent) {
        // Tras actualizarse, la versión nueva limpia los APK y reabre la app.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            Actualizador.alTerminarActualizacion(contexto);
            return;
        }
        // A broadcast without a status defaults to failure and is reported as an error.
        int estado = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        if (estado == PackageInstaller.STATUS_SUCCESS) {
            BurbujaPlugin.avisarActualizacion("instalada", 100, null);
            return;
        }

        if (estado == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmar = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // Without a confirmation intent, nothing is reported.
            if (confirmar != null) {
                // Se abre desde un receptor: hace falta NEW_TASK.
                confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                contexto.startActivity(confirmar);
                BurbujaPlugin.avisarActualizacion("pendiente_usuario", 100, null);
            }
            return;
        }

        String detalle = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        BurbujaPlugin.avisarActualizacion(
                "error", 0,
                "instalador_" + estado
                        + (detalle != null && detalle.length() < 80 ? ": " + detalle : ""));
    }
}
