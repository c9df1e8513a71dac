/*
 * Tests the plugin calls that need no recording: state and version, token storage, the backup and
 * restore of the rele_sesion cookie, and the overlay and tile requests. Each test goes through the
 * bridge with pagina.llamar. It checks the reply, and the stored state through TokenStore,
 * SesionRespaldo or Robolectric shadows. GalletasDelDispositivo and SistemaConTile supply device
 * behaviour that the test environment lacks.
 */
package com.teltato.vertiza.burbuja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.StatusBarManager;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import ejemplo.Pagina;
import ejemplo.SistemaConTile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowSettings;

/** Jobs 1-4, 9, 13 and 14: the app, its state, token, session backup and system requests. */
public class AppTest extends Prueba {

    /**
     * The origin under which the tests set and read the session cookie.
     */
    static final String SERVIDOR = "https://app.empresa.example";

    @Test
    public void arrancaConElPluginYRespondeEstadoYVersion() throws Exception {
        assertNotNull(pagina.controlador.get().getBridge().getPlugin("Burbuja"));
        JSONObject estado = datos(pagina.llamar("estado", null));
        // On a fresh install every flag is false and the queue is empty. The string comparison
        // also fixes the key order.
        assertEquals("{\"superposicion\":false,\"activa\":false,\"grabando\":false,"
                + "\"tieneToken\":false,\"pendientes\":0}", estado.toString());
        ShadowSettings.setCanDrawOverlays(true);
        // Queuing one "nota" entry raises pendientes from 0 to 1.
        encolar("nota", 10);
        estado = datos(pagina.llamar("estado", null));
        assertTrue(estado.getBoolean("superposicion"));
        assertEquals(1, estado.getInt("pendientes"));

        JSONObject version = datos(pagina.llamar("versionNativa", null));
        assertEquals(1, version.getLong("versionCode"));
        assertEquals("1.0", version.getString("versionName"));
        assertEquals(3, version.getInt("contrato"));
        // The tile feature is expected ninth in the list, at index 8.
        assertEquals("tileBurbuja", version.getJSONArray("funciones").getString(8));
    }

    @Test
    public void guardaElTokenRecortadoRechazaElVacioYLoOlvida() throws Exception {
        // Blank text and a missing token are both rejected, and nothing is stored.
        assertEquals("token_vacio", error(pagina.llamar("guardarToken", "{\"token\":\"   \"}")));
        assertEquals("token_vacio", error(pagina.llamar("guardarToken", "{}")));
        assertNull(TokenStore.leer(app));

        // Surrounding spaces are trimmed before storing, so "  abc  " is saved as "abc".
        datos(pagina.llamar("guardarToken", "{\"token\":\"  abc  \"}"));
        assertEquals("abc", TokenStore.leer(app));
        assertTrue(datos(pagina.llamar("estado", null)).getBoolean("tieneToken"));

        // With a session cookie present, sesionLista makes a backup. olvidarToken then removes
        // both the token and the backup.
        CookieManager.getInstance().setCookie(SERVIDOR, "rele_sesion=s1");
        datos(pagina.llamar("sesionLista", null));
        assertTrue(SesionRespaldo.hayCopia(app));
        datos(pagina.llamar("olvidarToken", null));
        assertNull(TokenStore.leer(app));
        assertFalse(SesionRespaldo.hayCopia(app));
    }

    @Test
    public void unTokenIlegibleCuentaComoNingunoYSeBorra() throws Exception {
        TokenStore.guardar(app, "abc");
        // The stored value "v" is overwritten with text that cannot be read back as the token.
        app.getSharedPreferences("burbuja_seguro", 0).edit().putString("v", "AAAAAAAAAAAAAAAA").commit();
        assertFalse(datos(pagina.llamar("estado", null)).getBoolean("tieneToken"));
        // Besides reporting no token, the app clears the whole "burbuja_seguro" store.
        assertTrue(app.getSharedPreferences("burbuja_seguro", 0).getAll().isEmpty());
    }

    /**
     * Host's part: the device's cookie store keeps a Max-Age cookie when Capacitor drops the
     * session cookies at start; Robolectric's reads only Expires.
     */
    @Implements(CookieManager.class)
    public static class GalletasDelDispositivo extends ShadowCookieManager {
        /**
         * One static store serves every caller of getInstance, so cookies set in a test stay there
         * until removed.
         */
        private static final CookieManager TIENDA = new RoboCookieManager() {
            @Override
            public void setCookie(String url, String valor) {
                // A Max-Age attribute is rewritten as an equivalent Expires date. Max-Age=3600
                // becomes an HTTP-format GMT date one hour from now.
                Matcher edad = Pattern.compile("Max-Age=(\\d+)").matcher(valor);
                if (edad.find()) {
                    SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    http.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // Long.parseLong returns a long, so 1000 * seconds is computed without int
                    // overflow.
                    valor = edad.replaceFirst("Expires=" + http.format(
                            new Date(System.currentTimeMillis() + 1000 * Long.parseLong(edad.group(1)))));
                }
                super.setCookie(url, valor);
            }
        };

        @Implementation
        protected static CookieManager getInstance() { return TIENDA; }
    }

    @Test
    @Config(shadows = GalletasDelDispositivo.class)
    public void respaldaLaSesionAlPausarYLaReponeSiFalta() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        // Passing null means no callback is wanted for the removal.
        cookies.removeAllCookies(null);
        cookies.setCookie(SERVIDOR, "otra=1");
        cookies.setCookie(SERVIDOR, "rele_sesion=abc123");
        // Pausing the activity is what triggers the backup.
        pagina.controlador.pause();
        assertTrue(SesionRespaldo.hayCopia(app));

        cookies.removeAllCookies(null);
        // A new page start puts back the backed-up cookie when the store has none.
        Pagina.abrir();
        assertEquals("rele_sesion=abc123", cookies.getCookie(SERVIDOR));

        // Present, it is left as it is.
        cookies.setCookie(SERVIDOR, "rele_sesion=nueva; Max-Age=3600");
        Pagina.abrir();
        // The existing cookie is left as it is, and the backup does not overwrite it.
        assertEquals("rele_sesion=nueva", cookies.getCookie(SERVIDOR));
    }

    @Test
    public void unaGalletaSinValorNoSeRespalda() throws Exception {
        // A cookie with an empty value does not count as a session to back up.
        CookieManager.getInstance().setCookie(SERVIDOR, "rele_sesion=");
        pagina.controlador.pause();
        assertFalse(SesionRespaldo.hayCopia(app));
    }

    @Test
    public void pedirSuperposicionAbreSusAjustes() throws Exception {
        datos(pagina.llamar("pedirSuperposicion", null));
        Intent abierto = shadowOf(pagina.controlador.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, abierto.getAction());
        // The settings screen is opened for the app's own package, in the "package:" URI form.
        assertEquals("package:com.teltato.vertiza", abierto.getDataString());
    }

    @Test
    public void pedirTileDevuelveLaRespuestaDelSistema() throws Exception {
        JSONObject r = datos(pagina.llamar("pedirTile", null));
        assertEquals(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED, r.getInt("resultado"));
        // The requested component must be BurbujaTile, as recorded by SistemaConTile.
        assertEquals(BurbujaTile.class.getName(), SistemaConTile.pedido.getClassName());
    }
}
