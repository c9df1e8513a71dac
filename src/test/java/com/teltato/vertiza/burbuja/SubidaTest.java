/*
 * Tests the upload queue. Entries come from encolar, and a page call or iniciarSiHayPendientes
 * asks for SubidaService. subir then starts that service for the system, waits for the burbuja-
 * workers and delivers their events. Results are read from disk: a sent entry is moved to
 * carpetaEnviadas, while a failing entry keeps its meta file with estado, error and intentos.
 */
package com.teltato.vertiza.burbuja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ejemplo.Pagina;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 10 and 11: session ready and the upload queue against the stand-in server. */
public class SubidaTest extends Prueba {

    /** The system starts the queue that the app asked for; the pass runs to its end. */
    private void subir() throws Exception {
        arrancar(SubidaService.class);
        esperarHilos();
    }

    /**
     * Checks that the audio now sits in the sent folder and no longer at its queued path, then
     * returns the meta file kept there.
     */
    private JSONObject enviada(Pendiente p) throws Exception {
        File meta = new File(Pendiente.carpetaEnviadas(app), p.meta.getName());
        assertTrue(new File(Pendiente.carpetaEnviadas(app), p.audio.getName()).isFile());
        assertFalse(p.audio.exists());
        return new JSONObject(ApiCliente.leer(new FileInputStream(meta)));
    }

    private JSONObject meta(Pendiente p) throws Exception {
        return new JSONObject(ApiCliente.leer(new FileInputStream(p.meta)));
    }

    @Test
    public void sesionListaPideTokenOReanudaLaCola() throws Exception {
        encolar("meeting", 100);
        // Without a token, sesionLista emits necesitaToken and starts nothing, even though an
        // entry is waiting.
        assertFalse(datos(pagina.llamar("sesionLista", null)).getBoolean("tieneToken"));
        assertEquals(Arrays.asList("necesitaToken"), eventos());
        assertNull(shadowOf(app).getNextStartedService());

        TokenStore.guardar(app, TOKEN);
        assertTrue(datos(pagina.llamar("sesionLista", null)).getBoolean("tieneToken"));
        // With the token saved, the same call starts the queue.
        subir();
        assertEquals(Arrays.asList("subidaEstado enviando", "subidaEstado enviado"), eventos("estado"));
    }

    @Test
    public void unMeetingSeSubeEnUnPostYSeArchiva() throws Exception {
        Pendiente p = encolar("meeting", 5000);
        datos(pagina.llamar("guardarToken", "{\"token\":\"" + TOKEN + "\"}"));
        subir();
        JSONObject hecho = enviada(p);
        assertEquals("enviado", hecho.getString("estado"));
        // The server's counter starts at 1 and a new server runs for each test, so the first
        // meeting is meeting-1.
        assertEquals("meeting-1", hecho.getString("meeting_id"));
        assertEquals(Arrays.asList("subidaEstado enviando", "subidaEstado enviado"), eventos("estado"));
        assertTrue(Pendiente.pendientes(app).isEmpty());
    }

    @Test
    public void unaNotaPasaPorDictadoArchivoPutYMensaje() throws Exception {
        TokenStore.guardar(app, TOKEN);
        Pendiente p = encolar("nota", 3000);
        SubidaService.iniciarSiHayPendientes(app);
        subir();
        JSONObject hecho = enviada(p);
        // The server's dictation text begins with the byte count, and the assert message shows the
        // whole text.
        assertTrue(hecho.getString("texto"), hecho.getString("texto").startsWith("Nota de voz de 3000 bytes"));
        // The id is archivo-1 because dictation takes no number from the server's shared counter.
        assertEquals("archivo-1", hecho.getString("archivo_id"));
        assertEquals(3000, hecho.getLong("recibido"));
        assertEquals("enviado", hecho.getString("estado"));
    }

    @Test
    public void un401BorraElTokenPideOtroYDejaLaEntradaPendiente() throws Exception {
        // A token other than TOKEN draws a 401. The stored token must then be cleared, another one
        // asked for and the entry left pending.
        TokenStore.guardar(app, "caducado");
        Pendiente p = encolar("nota", 100);
        SubidaService.iniciarSiHayPendientes(app);
        subir();
        assertNull(TokenStore.leer(app));
        assertEquals(Arrays.asList("subidaEstado enviando", "necesitaToken"), eventos("estado"));
        assertEquals("pendiente", meta(p).getString("estado"));
    }

    @Test
    public void un5xxSeReintenta() throws Exception {
        Pendiente p = contraOtroServidor(503);
        arrancar(SubidaService.class);
        List<String> vistos = new ArrayList<>();
        // Events are gathered across polls into vistos until a retry shows up.
        Pagina.esperar(() -> vistos.addAll(eventos("estado")) && vistos.contains("subidaEstado reintentando"));
        assertEquals(1, meta(p).getInt("intentos"));
        assertEquals("pendiente", meta(p).getString("estado"));
    }

    @Test
    public void unRechazoEsFinal() throws Exception {
        Pendiente p = contraOtroServidor(422);
        subir();
        assertEquals("rechazado_por_el_servidor", meta(p).getString("error"));
        assertEquals(Arrays.asList("subidaEstado enviando", "subidaEstado error"), eventos("estado"));
    }

    private Pendiente contraOtroServidor(int codigo) throws Exception {
        TokenStore.guardar(app, TOKEN);
        // The "base" preference receives the local server's URL; that server answers every request
        // with the given code. commit writes synchronously, so the value is stored before the
        // service starts.
        app.getSharedPreferences("burbuja_debug", Context.MODE_PRIVATE).edit()
                .putString("base", otroServidor(codigo, "")).commit();
        Pendiente p = encolar("meeting", 100);
        SubidaService.iniciarSiHayPendientes(app);
        return p;
    }

    @Test
    public void unaEntradaDeMasDeDosDiasVence() throws Exception {
        TokenStore.guardar(app, TOKEN);
        Pendiente p = encolar("nota", 100);
        // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which is beyond two days.
        p.poner("creado", System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000);
        p.guardar();
        SubidaService.iniciarSiHayPendientes(app);
        subir();
        assertEquals("error", meta(p).getString("estado"));
        assertEquals("expirada", meta(p).getString("error"));
        // The state goes straight to error with no enviando before it, so the expired entry is not
        // sent.
        assertEquals(Arrays.asList("subidaEstado error"), eventos("estado"));
    }
}
