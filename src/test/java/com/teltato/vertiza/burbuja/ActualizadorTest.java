package com.teltato.vertiza.burbuja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import ejemplo.Pagina;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowSigningInfo;

/** Jobs 15 and 16: the version check, the verified install and what runs after an update. */
public class ActualizadorTest extends Prueba {

    /**
     * Signature(String) takes hex characters, so "a1b2c3" is a three-byte certificate. Equal
     * strings therefore mean the same certificate.
     */
    private static SigningInfo firmado(String certificado) {
        SigningInfo firmas = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(firmas)).setSignatures(new Signature[]{new Signature(certificado)});
        return firmas;
    }

    private File carpeta() {
        return new File(app.getCacheDir(), "actualizacion");
    }

    /** Version 2 on the update site; the host knows the APK as this package signed by firma. */
    private void publicar(String firma) throws Exception {
        Path apk = Files.createTempFile("Vertiza-", ".apk");
        Files.write(apk, "apk de la version 2".getBytes());
        servidor.publicar(apk, 2, "2.0");
        // The installed app is always signed with "a1b2c3". A published file signed with "a1b2c3"
        // passes the certificate check, while "d4e5f6" gives firma_distinta.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signingInfo = firmado("a1b2c3");
        PackageInfo archivo = new PackageInfo();
        archivo.packageName = app.getPackageName();
        archivo.setLongVersionCode(2);
        archivo.signingInfo = firmado(firma);
        // The archive info is keyed to the path cache/actualizacion/Vertiza-2.apk. A download
        // saved under any other name would not be found by this lookup.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(
                new File(carpeta(), "Vertiza-2.apk").getAbsolutePath(), archivo);
        // Installs are allowed by default. sinPermisoDeInstalarAbreSusAjustes turns this off
        // afterwards.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** The phases ("fase motivo") up to the one that ends the download thread's part. */
    private List<String> instalar() throws Exception {
        // The call resolves before the work ends; the phases arrive afterwards as events.
        datos(pagina.llamar("instalarActualizacion", null));
        List<String> fases = new ArrayList<>();
        Pagina.esperar(() -> {
            // Each event text starts with the event name, which is cut off at the first space.
            // "actualizacionEstado error sha256_no_coincide" becomes "error sha256_no_coincide",
            // and a phase without a reason stays as "buscando".
            for (String e : eventos("fase", "motivo")) fases.add(e.substring(e.indexOf(' ') + 1));
            String ultima = fases.isEmpty() ? "" : fases.get(fases.size() - 1);
            // Collection stops at instalando, at any error, or at necesita_permiso_instalar. These
            // are the phases after which the test expects no more from the download thread.
            return ultima.matches("instalando|error .*|necesita_permiso_instalar");
        });
        return fases;
    }

    /** Host's part: the system installer keeps the session's status receiver and answers later. */
    @Implements(PackageInstaller.Session.class)
    public static class Instalador extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so each test that uses it resets it to null before the install.
         */
        static IntentSender estado;

        @Implementation
        @Override
        protected void commit(IntentSender receptor) {
            // The receiver is kept and nothing is answered. The test answers later through
            // responderInstalador, as the system installer would.
            estado = receptor;
        }
    }

    private void responderInstalador(Intent resultado) throws Exception {
        // The status intent goes to the stored receiver. Idling the looper then delivers it.
        Instalador.estado.sendIntent(RuntimeEnvironment.getApplication(), 0, resultado, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void paqueteReemplazado() {
        // Addressed to the app's own package, as the system does after an update.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buscarDiceSiHayUnaVersionMayor() throws Exception {
        publicar("a1b2c3");
        JSONObject r = datos(pagina.llamar("buscarActualizacion", null));
        // The string comparison also fixes the key order and that no other fields are present.
        assertEquals("{\"hay\":true,\"versionCode\":2,\"versionName\":\"2.0\"}", r.toString());

        // Version 1 is not greater than the installed version, so "hay" is false and the install
        // stops at no_hay_version_mayor.
        servidor.publicar(Files.createTempFile("Vertiza-", ".apk"), 1, "1.0");
        assertFalse(datos(pagina.llamar("buscarActualizacion", null)).getBoolean("hay"));
        assertEquals(Arrays.asList("buscando", "error no_hay_version_mayor"), instalar());
    }

    @Test
    public void unaVersionSinSha256SeRechaza() throws Exception {
        // The update address is changed to a server that answers this body: a version and a URL
        // but no sha256.
        app.getSharedPreferences("burbuja_debug", Context.MODE_PRIVATE).edit().putString("update_url",
                otroServidor(200, "{\"versionCode\":2,\"url\":\"http://127.0.0.1/a.apk\"}")).commit();
        assertEquals("sin_respuesta: version_json_invalido",
                error(pagina.llamar("buscarActualizacion", null)));
    }

    @Test
    @Config(shadows = Instalador.class)
    public void instalaLaVersionVerificadaYTrasActualizarReabreLaApp() throws Exception {
        publicar("a1b2c3");
        Instalador.estado = null;
        assertEquals(Arrays.asList("buscando", "descargando", "verificando", "instalando"), instalar());
        // The session may be committed after the instalando phase is reported, so the test waits
        // for it.
        Pagina.esperar(() -> Instalador.estado != null);
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // When user action is pending, the installer's confirmation intent is expected to be
        // started as an activity.
        responderInstalador(new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmar));
        assertEquals(confirmar.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        responderInstalador(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        // Only events not read by instalar are returned, which is why exactly these two appear.
        assertEquals(Arrays.asList("actualizacionEstado pendiente_usuario", "actualizacionEstado instalada"),
                eventos("fase"));

        NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        paqueteReemplazado();
        // After the replacement, notification 4102 is posted, the download folder is emptied, and
        // the launcher activity is opened.
        assertNotNull(shadowOf(avisos).getNotification(4102));
        assertEquals(0, carpeta().listFiles().length);
        assertEquals(Intent.ACTION_MAIN, shadowOf(app).getNextStartedActivity().getAction());

        // A second replacement, with no update in progress, posts nothing.
        avisos.cancelAll();
        paqueteReemplazado();
        assertTrue(shadowOf(avisos).getAllNotifications().isEmpty());
    }

    @Test
    public void unSha256DistintoNoDejaElApk() throws Exception {
        publicar("a1b2c3");
        String apk = "http://127.0.0.1:" + servidor.puerto() + "/descargar/Vertiza.apk";
        app.getSharedPreferences("burbuja_debug", Context.MODE_PRIVATE).edit().putString("update_url",
                otroServidor(200, "{\"versionCode\":2,\"sha256\":\"" + "ab".repeat(32)
                        + "\",\"url\":\"" + apk + "\"}")).commit();
        assertEquals(Arrays.asList("buscando", "descargando", "error sha256_no_coincide"), instalar());
        assertEquals(0, carpeta().listFiles().length);
    }

    @Test
    public void unApkDeOtroCertificadoSeRechaza() throws Exception {
        publicar("d4e5f6");
        assertEquals(Arrays.asList("buscando", "descargando", "verificando", "error firma_distinta"),
                instalar());
        assertEquals(0, carpeta().listFiles().length);
        // A rejected certificate stops before any installer session is opened.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void sinPermisoDeInstalarAbreSusAjustes() throws Exception {
        publicar("a1b2c3");
        // This overrides the permission that publicar grants.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(Arrays.asList("buscando", "necesita_permiso_instalar"), instalar());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(app).getNextStartedActivity().getAction());
    }
}
