/*
 * Stands in for the system's answer to a tile request. It records the component asked for and
 * always answers that the tile was added.
 */
package ejemplo;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatusBarManager;

/** Host's part: the system's answer to requestAddTileService, which Robolectric lacks. */
@Implements(StatusBarManager.class)
public class SistemaConTile extends ShadowStatusBarManager {
    /**
     * Static, and never cleared here. It keeps the last request across runs until the next one
     * overwrites it.
     */
    public static ComponentName pedido;

    @Implementation
    protected void requestAddTileService(ComponentName tile, CharSequence etiqueta, Icon icono,
            Executor ejecutor, Consumer<Integer> respuesta) {
        pedido = tile;
        // The answer goes through the caller's executor, so it arrives wherever that executor runs
        // it, not inside this call.
        ejecutor.execute(() -> respuesta.accept(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED));
    }
}
