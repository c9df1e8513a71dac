/*
 * Records every script the bridge evaluates in the WebView, in order, so that Pagina can find
 * replies by callback id and read events.
 */
package ejemplo;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host's part: Robolectric's WebView keeps only the last script it was asked to run; this shadow
 * keeps every one, so that each reply and event that the bridge sends to the page can be read.
 */
@Implements(WebView.class)
public class GuionesWebView extends ShadowWebView {

    /**
     * Shared and static. A copy-on-write list lets Pagina iterate it while scripts are being
     * appended, without a ConcurrentModificationException.
     */
    static final List<String> GUIONES = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The parent call keeps Robolectric's own handling, including its last-script record.
        super.evaluateJavascript(script, callback);
        GUIONES.add(script);
    }
}
