/*
 * Shared harness for the actividad_portada tests. iniciar builds the activity through its full
 * lifecycle and must run first, since the other helpers read the fields it sets. Small helpers
 * expose the last loaded URL and the last evaluated script, and fire the page-finished callback.
 * llamar calls a bridge method on a separate thread while pumping the main looper, the way a real
 * page's calls arrive off the UI thread.
 */
package lanriria.visualgolf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;

import lanriria.visualgolf.activities.actividad_portada;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// actividad_portada tal como la arranca Android, con el puente "BRIDGE" llamado como lo llama la página, desde otro hilo
@RunWith(RobolectricTestRunner.class)
public abstract class PortadaBase {
    protected ActivityController<actividad_portada> controlador;
    protected actividad_portada actividad;
    protected WebView webView;

    protected void iniciar(Intent intent) {
        controlador = Robolectric.buildActivity(actividad_portada.class, intent).setup();
        actividad = controlador.get();
        webView = actividad.webView;
    }

    protected String cargada() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected void paginaCargada() {
        // Robolectric loads nothing, so this fires the client's finished callback with the last
        // URL to run the activity's post-load code.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, cargada());
    }

    protected String js() {
        // Only the latest evaluated script is kept, and this is null if none has run.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    // Espera el JS que llega tras un trabajo en segundo plano
    protected String esperarJs(String funcion) throws InterruptedException {
        // Polls up to 60 times at 50 ms, about 3 seconds, idling the main looper each time so
        // posts from background work run. It then returns the last script even if it belongs to
        // another function, or null if none has run.
        for (int i = 0; i < 60 && (js() == null || !js().startsWith(funcion)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return js();
    }

    protected void llamar(String metodo, String... args) throws Exception {
        // The object the activity registered under the name "BRIDGE".
        Object puente = shadowOf(webView).getJavascriptInterface("BRIDGE");
        for (Method m : puente.getClass().getMethods()) {
            // Only @JavascriptInterface methods count, since only those are reachable from the
            // page, and the first method with a matching name is used.
            if (m.getName().equals(metodo) && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                // A one-element array lets the lambda hand its failure back to this thread.
                Throwable[] fallo = {null};
                Thread hilo = new Thread(() -> {
                    try {
                        m.invoke(puente, (Object[]) args);
                    } catch (Throwable e) {
                        fallo[0] = e;
                    }
                });
                hilo.start();
                // Joins in 20 ms slices and idles the main looper between them, so work the bridge
                // posts to the main thread runs while the caller thread is still alive.
                while (hilo.isAlive()) {
                    hilo.join(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // A final idle runs anything posted just before the thread ended.
                shadowOf(Looper.getMainLooper()).idle();
                if (fallo[0] != null) {
                    // getCause unwraps the InvocationTargetException to the bridge method's own
                    // exception.
                    throw new AssertionError(fallo[0].getCause());
                }
                return;
            }
        }
        fail("BRIDGE no tiene " + metodo);
    }
}
