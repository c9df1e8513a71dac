package com.teltato.vertiza;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.teltato.vertiza.burbuja.BurbujaPlugin;
import com.teltato.vertiza.burbuja.SesionRespaldoPublica;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the Capacitor bridge.
        // Restoring first lets the WebView start with the restored session.
        registerPlugin(BurbujaPlugin.class);
        // Restaura la sesión respaldada antes de que arranque la WebView.
        SesionRespaldoPublica.restaurar(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Respalda la sesión al salir de la app.
        if (getBridge() != null) {
            SesionRespaldoPublica.guardar(this, getBridge().getServerUrl());
        }
    }
}
