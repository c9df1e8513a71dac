/*
 * Checks a published JSON record for a newer build of this same app, downloads that APK into the
 * cache, verifies it and installs it through a PackageInstaller session. buscar turns the record
 * into an Info; descargarEInstalar then checks that the version is higher and that installs are
 * allowed, downloads while hashing, checks package name, versionCode and signers, and commits a
 * session whose result is broadcast to InstalacionReceiver. Each phase and each failure reaches
 * the caller through Escucha as a short code. instalar stores a timestamp that
 * alTerminarActualizacion later reads to decide whether to reopen the app, after it empties the
 * download folder.
 */
package com.teltato.vertiza.burbuja;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.teltato.vertiza.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actualizador de la app:
 *
 *   {@code android-version.json} público →
 *   descarga con tope de tamaño → verificación SHA-256 +
 *   paquete + versionCode + firma → instalación por sesión de PackageInstaller.
 */
final class Actualizador {

    private Actualizador() {}

    /**
     * The preference file and key that carry the install timestamp from instalar to
     * alTerminarActualizacion.
     */
    private static final String PREFS = "burbuja_actualizador";
    private static final String K_REABRIR = "reabrir_desde";
    private static final String CANAL = "actualizacion";
    /**
     * 200 MiB cap, checked against the declared Content-Length and again against the bytes
     * actually read.
     */
    private static final long MAX_APK_BYTES = 200L * 1024 * 1024;

    /** Versión del contrato nativo que se anuncia a la web. */
    static final int CONTRATO = 3;
    static final String VERSION_URL = "https://empresa.example/descargar/android-version.json";
    /**
     * Release builds accept only HTTPS URLs whose host equals this value exactly, for both the
     * version record and the APK.
     */
    private static final String HOST_PERMITIDO = "empresa.example";
    /**
     * The install session reports its result by broadcasting an Intent with this action, limited
     * to this app's own package.
     */
    static final String ACCION_INSTALACION = "com.teltato.vertiza.burbuja.INSTALACION";

    /** Funciones nativas que anuncia esta versión. */
    static final String[] FUNCIONES = {
            "burbuja", "token", "grabacion", "subida", "respaldoSesion",
            "reinicioBurbuja", "actualizador", "acopleBordes",
            "tileBurbuja", "reactivarDesdeAviso"
    };

    /* ------- identidad local ------- */

    /** Indica si la build es depurable. */
    static boolean depurable(Context contexto) {
        return (contexto.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A non-blank update_url in burbuja_debug replaces the fixed address, and only in debuggable
     * builds; it still has to pass urlPermitida before buscar uses it.
     */
    private static String urlVersion(Context contexto) {
        if (depurable(contexto)) {
            String u = contexto.getSharedPreferences("burbuja_debug", Context.MODE_PRIVATE)
                    .getString("update_url", null);
            if (u != null && !u.trim().isEmpty()) return u.trim();
        }
        return VERSION_URL;
    }

    /**
     * Builds the record announced to the web layer: installed versionCode and versionName, the
     * CONTRATO number and every entry of FUNCIONES, in order.
     */
    static JSONObject versionNativa(Context contexto) throws Exception {
        PackageInfo info = contexto.getPackageManager()
                .getPackageInfo(contexto.getPackageName(), 0);
        JSONObject nativa = new JSONObject();
        nativa.put("versionCode", versionCode(info));
        nativa.put("versionName", info.versionName);
        nativa.put("contrato", CONTRATO);
        JSONArray funciones = new JSONArray();
        for (String funcion : FUNCIONES) funciones.put(funcion);
        nativa.put("funciones", funciones);
        return nativa;
    }

    /**
     * From Android 9 the long version code is read; older releases only expose the int field.
     */
    static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    /* ------- búsqueda de versión ------- */

    static final class Info {
        /**
         * Filled only by buscar, which rejects records whose sha256 is not 64 lowercase hex digits
         * or whose url fails the source policy.
         */
        long versionCode;
        String versionName = "";
        String sha256 = "";
        String url = "";
    }

    /** Política de fuentes: destino propio fijo; HTTP solo en builds depurables. */
    private static boolean urlPermitida(Context contexto, String direccion) {
        // Debuggable builds accept any http or https prefix, with no host check.
        if (depurable(contexto)) {
            return direccion.startsWith("http://") || direccion.startsWith("https://");
        }
        // A malformed address throws MalformedURLException, an IOException, so it counts as not
        // allowed. Host comparison is exact, so a subdomain of the allowed host is rejected.
        try {
            URL u = new URL(direccion);
            return "https".equals(u.getProtocol()) && HOST_PERMITIDO.equals(u.getHost());
        } catch (IOException inesperado) {
            return false;
        }
    }

    /** Consulta el JSON público. Sincrónica. */
    static Info buscar(Context contexto) throws IOException {
        String sitio = urlVersion(contexto);
        if (!urlPermitida(contexto, sitio)) {
            throw new IOException("url_no_permitida");
        }
        // Caches are disabled so every check reads the current record rather than a stored copy.
        HttpURLConnection conexion = (HttpURLConnection) new URL(sitio).openConnection();
        conexion.setConnectTimeout(15000);
        conexion.setReadTimeout(20000);
        conexion.setUseCaches(false);
        try {
            // A status other than 200 becomes the code "http_" plus the status, for example
            // "http_404".
            if (conexion.getResponseCode() != 200) {
                throw new IOException("http_" + conexion.getResponseCode());
            }
            JSONObject json = new JSONObject(ApiCliente.leer(conexion.getInputStream()));
            Info info = new Info();
            // versionCode, sha256 and url are required and throw JSONException when absent;
            // versionName falls back to an empty string.
            info.versionCode = json.getLong("versionCode");
            info.versionName = json.optString("versionName", "");
            // Lower-casing here lets an upper-case hash in the record match the lower-case hex
            // built in descargar.
            info.sha256 = json.getString("sha256").trim().toLowerCase(Locale.ROOT);
            info.url = json.getString("url").trim();
            if (!info.sha256.matches("[0-9a-f]{64}") || !urlPermitida(contexto, info.url)) {
                throw new IOException("version_json_invalido");
            }
            return info;
        } catch (JSONException inesperado) {
            throw new IOException("version_json_invalido");
        } finally {
            conexion.disconnect();
        }
    }

    /**
     * Returns false when the announced code is equal or lower, and also when the installed package
     * cannot be found, which blocks the update.
     */
    static boolean hayNueva(Context contexto, Info info) {
        try {
            PackageInfo actual = contexto.getPackageManager()
                    .getPackageInfo(contexto.getPackageName(), 0);
            return info.versionCode > versionCode(actual);
        } catch (PackageManager.NameNotFoundException inesperado) {
            return false;
        }
    }

    /* ------- descarga, verificación e instalación ------- */

    interface Escucha {
        /** Informa de la fase, el porcentaje y un detalle opcional. */
        void fase(String estado, int porciento, String detalle);
    }

    private static File carpeta(Context contexto) {
        File carpeta = new File(contexto.getCacheDir(), "actualizacion");
        carpeta.mkdirs();
        return carpeta;
    }

    /** Informa de cada fase y del error final mediante {@code Escucha}. */
    static void descargarEInstalar(Context contexto, Info info, Escucha escucha) {
        // One file per announced versionCode; every failure path below deletes it.
        File apk = new File(carpeta(contexto), "Vertiza-" + info.versionCode + ".apk");
        try {
            if (!hayNueva(contexto, info)) {
                escucha.fase("error", 0, "no_hay_version_mayor");
                return;
            }
            // From Android 8 the app needs permission to request installs. Without it the settings
            // screen is opened and the flow stops; nothing is downloaded until a later call finds
            // the permission granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !contexto.getPackageManager().canRequestPackageInstalls()) {
                contexto.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + contexto.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                escucha.fase("necesita_permiso_instalar", 0, null);
                return;
            }
            // The order matters: the hash is checked inside descargar, the package checks run on
            // the finished file, and only then is anything sent to the installer.
            descargar(contexto, info, apk, escucha);
            escucha.fase("verificando", 100, null);
            verificarArchivo(contexto, apk, info);
            escucha.fase("instalando", 100, null);
            instalar(contexto, apk);
        } catch (IOException | GeneralException | NoSuchAlgorithmException inesperado) {
            // Checked failures report their message, trimmed by motivo. Runtime failures report a
            // fixed code instead of their text.
            apk.delete();
            escucha.fase("error", 0, motivo(inesperado));
        } catch (RuntimeException inesperado) {
            apk.delete();
            escucha.fase("error", 0, "fallo_inesperado");
        }
    }

    /**
     * Streams the body into the file and the digest together, so the hash covers exactly the bytes
     * written.
     */
    private static void descargar(
            Context contexto,
            Info info,
            File destino,
            Escucha escucha) throws IOException, NoSuchAlgorithmException, GeneralException {
        HttpURLConnection conexion = (HttpURLConnection) new URL(info.url).openConnection();
        conexion.setConnectTimeout(20000);
        conexion.setReadTimeout(60000);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            if (conexion.getResponseCode() != 200) {
                throw new IOException("http_" + conexion.getResponseCode());
            }
            // Content-Length is -1 when the server omits it; then only the running count enforces
            // the cap and no progress is reported.
            long total = conexion.getContentLengthLong();
            if (total > MAX_APK_BYTES) throw new IOException("apk_demasiado_grande");
            try (InputStream entrada = conexion.getInputStream();
                    FileOutputStream salida = new FileOutputStream(destino)) {
                byte[] buffer = new byte[65536];
                long leido = 0;
                // Starting at -1 makes the first multiple of 5 reached, often 0, get reported.
                int porciento = -1, n;
                while ((n = entrada.read(buffer)) > 0) {
                    digest.update(buffer, 0, n);
                    salida.write(buffer, 0, n);
                    leido += n;
                    // leido never exceeds 200 MiB plus one buffer here, so 100 * leido below
                    // cannot overflow a long.
                    if (leido > MAX_APK_BYTES) throw new IOException("apk_demasiado_grande");
                    if (total > 0) {
                        // Progress is sent only when the integer percentage lands on a multiple of
                        // 5 and differs from the last one sent. With 64 KiB chunks and a total of
                        // 1,000,000 bytes, chunk 7 gives 458752 bytes, 100 * 458752 / 1000000 =
                        // 45, and 45 is reported; chunks 1 to 6 give 6, 13, 19, 26, 32 and 39 and
                        // are skipped.
                        int actual = (int) (100 * leido / total);
                        if (actual != porciento && actual % 5 == 0) {
                            porciento = actual;
                            escucha.fase("descargando", porciento, null);
                        }
                    }
                }
            }
        } finally {
            conexion.disconnect();
        }
        // Two lowercase hex digits per byte yield 64 characters, the same form buscar requires for
        // info.sha256.
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        if (!hex.toString().equals(info.sha256)) {
            throw new GeneralException("sha256_no_coincide");
        }
    }

    @SuppressWarnings("deprecation")
    private static void verificarArchivo(Context contexto, File apk, Info anunciado)
            throws GeneralException {
        PackageManager pm = contexto.getPackageManager();
        // Flags que incluyen la información de firmas.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        // Returns null when the file cannot be parsed as a package, which is reported as
        // apk_ilegible.
        PackageInfo nuevo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        if (nuevo == null) throw new GeneralException("apk_ilegible");
        if (!contexto.getPackageName().equals(nuevo.packageName)) {
            throw new GeneralException("otro_paquete");
        }
        // The file has to carry exactly the versionCode the record announced, not merely a higher
        // one.
        if (versionCode(nuevo) != anunciado.versionCode) {
            throw new GeneralException("versionCode_distinto");
        }
        try {
            Set<String> firmasInstaladas = firmas(
                    pm.getPackageInfo(contexto.getPackageName(), flags));
            Set<String> firmasApk = firmas(nuevo);
            // Every signer of the downloaded file must appear among the installed app's signers,
            // and neither set may be empty, so a package with no readable signatures is rejected.
            if (firmasInstaladas.isEmpty() || firmasApk.isEmpty()
                    || !firmasInstaladas.containsAll(firmasApk)) {
                throw new GeneralException("firma_distinta");
            }
        } catch (PackageManager.NameNotFoundException inesperado) {
            throw new GeneralException("paquete_no_instalado");
        }
    }

    @SuppressWarnings("deprecation") // info.signatures está obsoleto desde Android 9.
    private static Set<String> firmas(PackageInfo info) {
        // Each certificate is stored as its character encoding, so matching is plain string
        // equality.
        Set<String> resultado = new HashSet<>();
        Signature[] firmas = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo != null) {
                // With several signers the current ones are used; with a single signer the whole
                // certificate history is used, so the installed set also holds earlier
                // certificates.
                firmas = info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getApkContentsSigners()
                        : info.signingInfo.getSigningCertificateHistory();
            }
        } else {
            firmas = info.signatures;
        }
        if (firmas != null) {
            for (Signature firma : firmas) resultado.add(firma.toCharsString());
        }
        return resultado;
    }

    /** Error del actualizador con un código corto. */
    private static final class GeneralException extends Exception {
        GeneralException(String codigo) {
            super(codigo);
        }
    }

    private static void instalar(Context contexto, File apk) throws IOException {
        PackageInstaller instalador = contexto.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to this package name, so the installer accepts only an APK of the same
        // package.
        params.setAppPackageName(contexto.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Pide instalar sin confirmación cuando el sistema lo permite.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        // The session id is also the PendingIntent request code below, giving each session its own
        // PendingIntent.
        int sesion = instalador.createSession(params);
        try (PackageInstaller.Session sesionInstalar = instalador.openSession(sesion)) {
            try (InputStream entrada = new FileInputStream(apk)) {
                // The declared size is the file length, so the installer expects exactly as many
                // bytes as the copy loop writes.
                try (OutputStream salida = sesionInstalar.openWrite("vertiza.apk", 0, apk.length())) {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = entrada.read(buffer)) > 0) salida.write(buffer, 0, n);
                    // Flushes the staged bytes to storage before the session is committed.
                    sesionInstalar.fsync(salida);
                }
            } catch (IOException | RuntimeException falla) {
                // A failed copy drops the session and its staged bytes before the error goes on.
                sesionInstalar.abandon();
                throw falla;
            }
            // Guarda la hora para reabrir la app tras la actualización.
            contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putLong(K_REABRIR, System.currentTimeMillis()).apply();
            // The timestamp is written before the commit, so it is already stored if the app is
            // replaced while the install runs.
            PendingIntent estado = PendingIntent.getBroadcast(contexto, sesion,
                    new Intent(contexto, InstalacionReceiver.class)
                            .setAction(ACCION_INSTALACION)
                            .setPackage(contexto.getPackageName()),
                    // Desde Android 12 hay que indicar la mutabilidad; el sistema añade extras al intent.
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ? PendingIntent.FLAG_MUTABLE : 0));
            // Commit returns at once; the outcome arrives later as the broadcast described by
            // estado.
            sesionInstalar.commit(estado.getIntentSender());
        }
    }

    /** Limpia los APK descargados y reabre la app si la instalación se lanzó hace poco. */
    static void alTerminarActualizacion(Context contexto) {
        // Deletes every file in the download folder, not only the last APK.
        File[] archivos = carpeta(contexto).listFiles();
        if (archivos != null) {
            for (File archivo : archivos) archivo.delete();
        }
        SharedPreferences prefs = contexto.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The key is removed before the time check, so one install triggers at most one reopen. A
        // launch 20 minutes ago gives 1,200,000 ms, within the 1,800,000 ms limit, and reopens; 31
        // minutes does not.
        long puesto = prefs.getLong(K_REABRIR, 0);
        prefs.edit().remove(K_REABRIR).apply();
        // Solo si la instalación se lanzó hace menos de 30 minutos.
        if (puesto == 0 || System.currentTimeMillis() - puesto > 30 * 60000) return;
        Intent apertura = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
        if (apertura != null) {
            apertura.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // El sistema puede impedir abrir la actividad desde segundo plano.
            try { contexto.startActivity(apertura); } catch (RuntimeException ignorado) { }
            // Notificación para reabrir la app con un toque.
            NotificationManager notif = (NotificationManager)
                    contexto.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notif.createNotificationChannel(new NotificationChannel(
                        CANAL, "Actualizaciones", NotificationManager.IMPORTANCE_DEFAULT));
            }
            // The notification reuses the same launch Intent, so tapping it works even when the
            // direct start above was blocked.
            PendingIntent alTocar = PendingIntent.getActivity(contexto, 0, apertura,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notif.notify(4102, new NotificationCompat.Builder(contexto, CANAL)
                    .setSmallIcon(R.drawable.ic_stat_norte)
                    .setContentTitle("Vertiza se actualizó")
                    .setContentText("Toca para volver a abrirla. Tu sesión sigue activa.")
                    .setContentIntent(alTocar)
                    .setAutoCancel(true)
                    .build());
        }
    }

    /**
     * Without a message the code is "fallo"; longer messages are cut to their first 60 characters,
     * so an 80-character message keeps characters 0 to 59.
     */
    private static String motivo(Exception inesperado) {
        String codigo = inesperado.getMessage();
        if (codigo == null) return "fallo";
        return codigo.length() > 60 ? codigo.substring(0, 60) : codigo;
    }
}
