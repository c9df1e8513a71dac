package com.teltato.vertiza.burbuja;

import android.content.Context;

/**
 * Puente público para que código de otros paquetes pueda pedir el respaldo
 * de sesión sin exponer la lógica interna de SesionRespaldo.
 */
public final class SesionRespaldoPublica {
    private SesionRespaldoPublica() {}

    /**
     * Forwards unchanged; both targets swallow their own errors.
     */
    public static void restaurar(Context ctx) {
        SesionRespaldo.restaurarSiHaceFalta(ctx);
    }

    public static void guardar(Context ctx, String url) {
        SesionRespaldo.guardar(ctx, url);
    }
}
