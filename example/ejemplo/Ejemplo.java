package ejemplo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ServidorStandIn;

/**
 * Example: starts the stand-in server, launches MainActivity in Robolectric with the real
 * Capacitor bridge, and posts the page's calls to the Burbuja plugin, one per line of the given
 * file ("method {options}"), printing each reply and each event.
 * Usage: Ejemplo CALLS_FILE
 */
public class Ejemplo {

    /** The token that the stand-in server accepts; the calls file hands it to guardarToken. */
    static final String TOKEN = "token-de-ejemplo";

    public static void main(String[] args) throws Exception {
        // Port 0 is passed here, and the port actually used is read back through puerto() for the
        // page's settings.
        ServidorStandIn servidor = new ServidorStandIn(0, TOKEN, Paths.get("stubs", "destinos.json").toAbsolutePath());
        // The update site announces version 2 of a placeholder APK.
        Path apk = Files.createTempFile("Vertiza-", ".apk");
        Files.write(apk, "placeholder apk".getBytes());
        servidor.publicar(apk, 2, "2.0");
        // With no argument, args[0] throws before anything runs. The path is made absolute so that
        // it still resolves inside the Robolectric run.
        System.setProperty("ejemplo.llamadas", Paths.get(args[0]).toAbsolutePath().toString());
        System.setProperty("ejemplo.puerto", String.valueOf(servidor.puerto()));
        // Corrida runs in this same JVM, which is why the two system properties set above reach
        // it.
        Result r = JUnitCore.runClasses(Corrida.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The server is stopped before System.exit, whatever the result.
        servidor.detener();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The run inside Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    public static class Corrida {
        @Test
        public void correr() throws Exception {
            Pagina.prepararHost(Integer.parseInt(System.getProperty("ejemplo.puerto")));
            Pagina pagina = Pagina.abrir();
            for (String linea : Files.readAllLines(Paths.get(System.getProperty("ejemplo.llamadas")))) {
                linea = linea.trim();
                if (linea.isEmpty() || linea.startsWith("#")) continue;
                // The method name ends at the first space, and everything after it is passed as
                // the options text. "estado" gives null options, which enviar sends as {}.
                // "guardarToken {"token":"x"}" gives the method guardarToken and the options
                // {"token":"x"}.
                int espacio = linea.indexOf(' ');
                String metodo = espacio < 0 ? linea : linea.substring(0, espacio);
                String opciones = espacio < 0 ? null : linea.substring(espacio + 1);
                JSONObject r = pagina.llamar(metodo, opciones);
                System.out.println("> " + linea);
                // A reply whose success flag is missing counts as rejected and prints its error.
                System.out.println("  " + (r.optBoolean("success")
                        ? "resolved " + r.opt("data") : "rejected " + r.opt("error")));
                // Events sent by work that the call started go on for a moment.
                Thread.sleep(300);
                // Only events not yet shown are returned, so each line prints just what followed
                // its own call.
                for (JSONObject e : pagina.eventosNuevos()) {
                    System.out.println("  event " + e.get("evento") + " " + e.opt("data"));
                }
            }
        }
    }
}
