/*
 * Drives the bridge the way the page's JavaScript would. It posts JSON messages to the
 * androidBridge interface's postMessage by reflection. It then reads what the bridge evaluated
 * back from GuionesWebView.GUIONES. prepararHost is meant to run before abrir, so that the host
 * settings are in place when MainActivity starts. Replies are matched by the callback id
 * "llamada-N". Events arrive on the ids "evento-NAME" that abrir registers with addListener.
 * esperar and eventosNuevos idle the main looper, so work the bridge posted there actually runs.
 */
package ejemplo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.teltato.vertiza.MainActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.AndroidKeyStoreStandIn;

/**
 * The host's part and the web page, as far as the plugin sees them: sets the WebView package and
 * the keystore stand-in, marks the app debuggable and points it at a local server, launches
 * MainActivity, and calls the Burbuja plugin through the bridge's "androidBridge" interface.
 */
public final class Pagina {

    /**
     * abrir registers one listener per name here. An event whose name is not in this list never
     * reaches eventosNuevos under its own id.
     */
    public static final String[] EVENTOS = {
            "actualizacionEstado", "necesitaToken", "grabacionLista", "subidaEstado"};

    public final ActivityController<MainActivity> controlador;
    private final Object androidBridge;
    private final Method postMessage;
    /**
     * Index in GUIONES of the first script eventosNuevos has not scanned yet. It only grows, so
     * each script is looked at once.
     */
    private int leidos;
    /**
     * Per-page call counter. The first call gets the id "llamada-1".
     */
    private int siguiente;

    private Pagina(ActivityController<MainActivity> controlador) throws ReflectiveOperationException {
        this.controlador = controlador;
        // The object registered as "androidBridge" is the one the page's JavaScript calls.
        // postMessage is looked up on its runtime class and invoked reflectively.
        androidBridge = shadowOf(controlador.get().getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        postMessage = androidBridge.getClass().getMethod("postMessage", String.class);
    }

    /** Host's part before the app starts, with the local server on this port. */
    public static void prepararHost(int puerto) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AndroidKeyStoreStandIn.instalar();
        Context app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        String base = "http://127.0.0.1:" + puerto;
        // commit writes synchronously, so the values are stored before the activity is launched.
        app.getSharedPreferences("burbuja_debug", Context.MODE_PRIVATE).edit()
                .putString("base", base)
                .putString("update_url", base + "/descargar/android-version.json")
                .commit();
    }

    /** Launches MainActivity (the launcher) with the real bridge. */
    public static Pagina abrir() throws ReflectiveOperationException {
        // Every Pagina restarts its ids at "llamada-1". Without this clear, buscar could match an
        // earlier page's reply under the same id.
        GuionesWebView.GUIONES.clear();
        Pagina p = new Pagina(Robolectric.buildActivity(MainActivity.class).setup());
        for (String evento : EVENTOS) {
            // Each addListener call uses "evento-" plus the name as its callback id. Events later
            // sent on that callback are recognised by this prefix.
            p.enviar("evento-" + evento, "addListener", "{\"eventName\":\"" + evento + "\"}");
        }
        return p;
    }

    /**
     * The options text is inserted as raw JSON and must be a valid object. The callback id and
     * method are not escaped, so they must not contain quotes.
     */
    private void enviar(String callbackId, String metodo, String opciones) throws ReflectiveOperationException {
        postMessage.invoke(androidBridge, "{\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"Burbuja\",\"methodName\":\"" + metodo
                + "\",\"options\":" + (opciones == null ? "{}" : opciones) + ",\"type\":\"message\"}");
    }

    /** Calls a plugin method as the page does and waits for its reply. */
    public JSONObject llamar(String metodo, String opciones) throws Exception {
        String id = "llamada-" + ++siguiente;
        enviar(id, metodo, opciones);
        JSONObject[] respuesta = new JSONObject[1];
        // The reply is taken from the first evaluated script that carries this id. If none appears
        // within 10 s, esperar throws an AssertionError.
        esperar(() -> (respuesta[0] = buscar(id)) != null);
        return respuesta[0];
    }

    /** Events that reached the page since the last look, as {evento, data}. */
    public List<JSONObject> eventosNuevos() throws JSONException {
        // Delivers what the bridge has posted to the WebView first.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> eventos = new ArrayList<>();
        // Reply scripts are skipped here but still counted, so a later call does not report them
        // again.
        for (; leidos < GuionesWebView.GUIONES.size(); leidos++) {
            JSONObject m = mensaje(GuionesWebView.GUIONES.get(leidos));
            String id = m.optString("callbackId");
            if (id.startsWith("evento-")) {
                // The 7 characters of "evento-" are dropped: "evento-subidaEstado" becomes
                // "subidaEstado". A missing or non-object data becomes null.
                eventos.add(new JSONObject().put("evento", id.substring(7))
                        .put("data", m.optJSONObject("data")));
            }
        }
        return eventos;
    }

    /**
     * Scans the whole list from the start on every call, and the first match wins.
     */
    private static JSONObject buscar(String callbackId) {
        for (String guion : GuionesWebView.GUIONES) {
            JSONObject m = mensaje(guion);
            if (callbackId.equals(m.optString("callbackId"))) return m;
        }
        return null;
    }

    private static JSONObject mensaje(String guion) {
        try {
            // The JSON is the text between the first '(' and the last ')': for a script f({...})
            // this is {...}. A script without both brackets makes substring throw. A body that is
            // not a JSON object makes the constructor throw. Either way the result is an empty
            // object, whose callbackId is "" and matches nothing.
            return new JSONObject(guion.substring(guion.indexOf('(') + 1, guion.lastIndexOf(')')));
        } catch (JSONException | RuntimeException e) {
            return new JSONObject();
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // The deadline is 10 000 ms from the first check, counting the time spent idling the
        // looper.
        long limite = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling before the check lets replies and events already posted to the main thread be
            // delivered first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > limite) throw new AssertionError("timed out");
            // The short sleep gives background threads, such as network calls, time to post their
            // results.
            Thread.sleep(10);
        }
    }
}
