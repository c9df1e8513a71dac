/*
 * Base for the Robolectric tests. Before each test, it starts a ServidorStandIn on a free loopback
 * port that accepts only TOKEN, then points the page host at that port and opens a page. After
 * each test, it destroys every service still held, ends the burbuja- threads and stops every
 * server. arrancar and destruir act for the system by taking the next service start or stop that
 * the shadow application recorded.
 */
package com.teltato.vertiza.burbuja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import ejemplo.Pagina;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.ServidorStandIn;

/** The app started against the stand-in server, with the host's (system's) part at hand. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {

    /**
     * The only bearer token the server accepts; any other token, such as "caducado", gets a 401.
     */
    static final String TOKEN = "token-de-prueba";
    /**
     * The destination given to entries made by encolar.
     */
    static final ApiCliente.Destino DESTINO =
            new ApiCliente.Destino("asistente", 7, 42, "", "Notas de voz");

    Application app;
    ServidorStandIn servidor;
    Pagina pagina;
    /**
     * Controllers kept so that cerrar can destroy any service a test left running.
     */
    private final List<ServiceController<?>> servicios = new ArrayList<>();
    private final List<HttpServer> otros = new ArrayList<>();

    @Before
    public void abrir() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which puerto() reads back.
        servidor = new ServidorStandIn(0, TOKEN, Paths.get("stubs", "destinos.json").toAbsolutePath());
        Pagina.prepararHost(servidor.puerto());
        pagina = Pagina.abrir();
    }

    @After
    public void cerrar() throws Exception {
        for (ServiceController<?> s : servicios) s.destroy();
        // join has no timeout, so teardown waits until each burbuja- thread has ended before the
        // server stops.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("burbuja-")) { t.interrupt(); t.join(); }
        }
        servidor.detener();
        for (HttpServer s : otros) s.stop(0);
    }

    /** The system's part: creates and starts the service that the app asked for. */
    <T extends Service> T arrancar(Class<T> clase) {
        // Takes the oldest recorded start; null means the app asked for none, and the assert then
        // fails with that message.
        Intent pedido = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", pedido);
        assertEquals(clase.getName(), pedido.getComponent().getClassName());
        // create, then one startCommand with flags 0 and start id 1, as the system would deliver
        // it.
        ServiceController<T> c = Robolectric.buildService(clase, pedido).create().startCommand(0, 1);
        servicios.add(c);
        return c.get();
    }

    /** The system's part: ends a service that the app stopped. */
    void destruir(Class<?> clase) {
        Intent parado = shadowOf(app).getNextStoppedService();
        assertEquals(clase.getName(), parado.getComponent().getClassName());
        for (ServiceController<?> s : servicios) if (clase.isInstance(s.get())) s.destroy();
        // Destroyed controllers are dropped so that cerrar does not destroy them a second time.
        servicios.removeIf(s -> clase.isInstance(s.get()));
    }

    /** Waits for the named worker threads of the plugin to end, then delivers what they posted. */
    static void esperarHilos() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each thread is joined for at most 10 s first, so everything it posted is queued
            // before the main looper runs it.
            if (t.getName().startsWith("burbuja-")) t.join(10_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An http server on loopback that answers every request with this code and body. */
    String otroServidor(int codigo, String cuerpo) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
            // The request body is read in full before the reply, so the client's upload completes.
            ex.getRequestBody().readAllBytes();
            // An empty body gives length 0, which the JDK server sends as a chunked response with
            // no data.
            ex.sendResponseHeaders(codigo, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        otros.add(s);
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    /** A recorded audio of n bytes, queued as the bubble queues it. */
    Pendiente encolar(String tipo, int n) throws Exception {
        // The file name comes from the kind and size, e.g. "nota-100.m4a", so the same pair twice
        // writes the same file.
        File audio = new File(Grabador.carpeta(app), tipo + "-" + n + ".m4a");
        Files.write(audio.toPath(), new byte[n]);
        return Pendiente.crear(audio, tipo, DESTINO, "es");
    }

    static JSONObject datos(JSONObject respuesta) {
        assertEquals(respuesta.toString(), true, respuesta.optBoolean("success"));
        // The whole reply serves as the assert message. A missing data field gives an empty
        // object, never null.
        return respuesta.optJSONObject("data") == null ? new JSONObject() : respuesta.optJSONObject("data");
    }

    static String error(JSONObject respuesta) {
        assertEquals(respuesta.toString(), false, respuesta.optBoolean("success"));
        // A failed reply must carry an error object; without one, optJSONObject gives null and
        // this line throws.
        return respuesta.optJSONObject("error").optString("message");
    }

    /** The events that reached the page, each as its name and the non-empty named fields of its data. */
    List<String> eventos(String... campos) {
        // For example, a subidaEstado event whose data has estado "enviando", asked for with
        // "estado", gives "subidaEstado enviando". optString gives "" for a missing field, so
        // missing and empty fields are both left out.
        List<String> r = new ArrayList<>();
        try {
            for (JSONObject e : pagina.eventosNuevos()) {
                StringBuilder t = new StringBuilder(e.getString("evento"));
                for (String campo : campos) {
                    String valor = e.getJSONObject("data").optString(campo);
                    if (!valor.isEmpty()) t.append(' ').append(valor);
                }
                r.add(t.toString());
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return r;
    }
}
