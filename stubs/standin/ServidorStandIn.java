/*
 * One synchronized handler, atender, serves every path, so the maps and the single counter
 * siguiente change one request at a time. That counter numbers meetings, archivos and mensajes
 * alike. /descargar/ paths skip the token check and answer 404 until publicar names an APK. A
 * repeated Idempotency-Key gets the same meeting id back. A PUT writes its body at the X-Desde
 * offset, and a mensaje succeeds only once the stored bytes reach the announced tamano. Empty
 * bodies are sent with length -1, so no body follows.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the Vertiza API server and its update site, which this machine can't reach.
 * JDK only, on loopback. Every /api call needs "Authorization: Bearer <token given at start>".
 * Keeps what it receives in memory and prints one line per request.
 * <pre>
 *   GET  /api/burbuja/destinos          the destinations of stubs/destinos.json
 *   POST /api/meeting?bot&amp;espacio&amp;...   keeps the audio; meeting_id, the same per Idempotency-Key
 *   POST /api/dictado                   transcription stand-in: a "texto" made from the audio
 *   POST /api/archivos  {tamano,...}    a new archivo id
 *   PUT  /api/archivos/{id}  X-Desde    keeps the bytes from that offset; 404 for an unknown id
 *   POST /api/mensajes  {archivo,...}   201 for a known, fully received archivo; else 404 / 400
 *   GET  /descargar/android-version.json, /descargar/Vertiza.apk   the APK given at start
 * </pre>
 * Usage: ServidorStandIn PORT TOKEN [APK VERSION_CODE VERSION_NAME]
 */
public final class ServidorStandIn {

    private final HttpServer http;
    private final String token;
    private final Path destinos;
    private Path apk;
    private long versionCode;
    private String versionName;
    private final Map<String, String> meetingPorClave = new HashMap<>();
    private final Map<String, byte[]> audios = new HashMap<>();
    private final Map<String, Long> tamanos = new HashMap<>();
    private final Map<String, byte[]> archivos = new HashMap<>();
    private int siguiente = 1;

    public ServidorStandIn(int puerto, String token, Path destinos) throws IOException {
        this.token = token;
        this.destinos = destinos;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ServidorStandIn s = new ServidorStandIn(Integer.parseInt(args[0]), args[1],
                Paths.get("stubs", "destinos.json"));
        if (args.length >= 5) s.publicar(Paths.get(args[2]), Long.parseLong(args[3]), args[4]);
        System.out.println("stand-in server on http://127.0.0.1:" + s.puerto());
    }

    public int puerto() { return http.getAddress().getPort(); }

    /** The update site announces this APK under this version. */
    public synchronized void publicar(Path apk, long versionCode, String versionName) {
        this.apk = apk;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public void detener() { http.stop(0); }

    private synchronized void atender(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] cuerpo = ex.getRequestBody().readAllBytes();
            String metodo = ex.getRequestMethod();
            String ruta = ex.getRequestURI().getPath();
            Map<String, String> q = consulta(ex.getRequestURI());
            if (ruta.startsWith("/descargar/")) {
                sitio(ex, ruta);
                return;
            }
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                responder(ex, 401, "{\"error\":\"token\"}", metodo + " " + ruta + ": 401, bad token");
            } else if ("GET".equals(metodo) && ruta.equals("/api/burbuja/destinos")) {
                responder(ex, 200, Files.readString(destinos), "destinos sent");
            } else if ("POST".equals(metodo) && ruta.equals("/api/meeting")) {
                String clave = ex.getRequestHeaders().getFirst("Idempotency-Key");
                String id = meetingPorClave.get(clave);
                if (id == null) {
                    id = "meeting-" + siguiente++;
                    meetingPorClave.put(clave, id);
                    audios.put(id, cuerpo);
                }
                responder(ex, 201, "{\"meeting_id\":\"" + id + "\"}", "meeting " + id + ": "
                        + audios.get(id).length + " bytes kept for conversacion " + q.get("conversacion"));
            } else if ("POST".equals(metodo) && ruta.equals("/api/dictado")) {
                String texto = "Nota de voz de " + cuerpo.length + " bytes (" + sha256(cuerpo).substring(0, 8) + ")";
                responder(ex, 200, "{\"texto\":\"" + texto + "\"}", "dictado: " + texto);
            } else if ("POST".equals(metodo) && ruta.equals("/api/archivos")) {
                Matcher m = Pattern.compile("\"tamano\"\\s*:\\s*(\\d+)").matcher(texto(cuerpo));
                if (!m.find()) {
                    responder(ex, 400, "{\"error\":\"tamano\"}", "archivo without tamano: 400");
                    return;
                }
                String id = "archivo-" + siguiente++;
                tamanos.put(id, Long.parseLong(m.group(1)));
                archivos.put(id, new byte[0]);
                responder(ex, 201, "{\"id\":\"" + id + "\"}", id + " created, " + m.group(1) + " bytes expected");
            } else if ("PUT".equals(metodo) && ruta.startsWith("/api/archivos/")) {
                String id = ruta.substring("/api/archivos/".length());
                byte[] antes = archivos.get(id);
                if (antes == null) {
                    responder(ex, 404, "{\"error\":\"archivo\"}", "PUT " + id + ": unknown, 404");
                    return;
                }
                int desde = Integer.parseInt(ex.getRequestHeaders().getFirst("X-Desde"));
                byte[] junto = Arrays.copyOf(antes, Math.max(antes.length, desde + cuerpo.length));
                System.arraycopy(cuerpo, 0, junto, desde, cuerpo.length);
                archivos.put(id, junto);
                responder(ex, 200, "{\"recibido\":" + junto.length + "}",
                        id + ": " + cuerpo.length + " bytes kept from " + desde);
            } else if ("POST".equals(metodo) && ruta.equals("/api/mensajes")) {
                Matcher m = Pattern.compile("\"archivo\"\\s*:\\s*\"([^\"]*)\"").matcher(texto(cuerpo));
                String id = m.find() ? m.group(1) : "";
                if (!archivos.containsKey(id)) {
                    responder(ex, 404, "{\"error\":\"archivo\"}", "mensaje for unknown " + id + ": 404");
                } else if (archivos.get(id).length < tamanos.get(id)) {
                    responder(ex, 400, "{\"error\":\"incompleto\"}", "mensaje for incomplete " + id + ": 400");
                } else {
                    String msg = "mensaje-" + siguiente++;
                    responder(ex, 201, "{\"id\":\"" + msg + "\"}", msg + " kept: " + texto(cuerpo));
                }
            } else {
                responder(ex, 404, "{\"error\":\"ruta\"}", metodo + " " + ruta + ": 404");
            }
        }
    }

    private void sitio(HttpExchange ex, String ruta) throws IOException {
        if (apk == null) {
            responder(ex, 404, "", ruta + ": no APK published, 404");
        } else if (ruta.equals("/descargar/android-version.json")) {
            byte[] bytes = Files.readAllBytes(apk);
            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/descargar/Vertiza.apk";
            responder(ex, 200, "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName
                    + "\",\"sha256\":\"" + sha256(bytes) + "\",\"url\":\"" + url + "\"}",
                    "version " + versionCode + " announced");
        } else if (ruta.equals("/descargar/Vertiza.apk")) {
            byte[] bytes = Files.readAllBytes(apk);
            System.out.println("[stand-in] APK sent, " + bytes.length + " bytes");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        } else {
            responder(ex, 404, "", ruta + ": 404");
        }
    }

    private static void responder(HttpExchange ex, int codigo, String json, String linea) throws IOException {
        System.out.println("[stand-in] " + linea);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(codigo, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static Map<String, String> consulta(URI uri) {
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() == null) return q;
        for (String par : uri.getRawQuery().split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                q.put(par.substring(0, igual),
                        URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String texto(byte[] b) { return new String(b, StandardCharsets.UTF_8); }

    private static String sha256(byte[] b) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
