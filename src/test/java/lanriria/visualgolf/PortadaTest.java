package lanriria.visualgolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.lang.reflect.Proxy;
import java.util.Scanner;

import lanriria.visualgolf.activities.actividad_portada;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Covers actividad_portada's main behaviour: opening the portada page behind a loader, keeping
 * portal links inside the WebView and sending others out, and telling the page about resume and
 * back. It also covers the bridge actions (reload, toast, minimise, close with confirmation, QR
 * scanner) and the fallback to a bundled error page with a detail message. Requests and errors are
 * built locally so onReceivedError can be called directly.
 */
public class PortadaTest extends PortadaBase {
    /**
     * The bundled asset page that replaces the portal when offline or after a main-frame load
     * error.
     */
    private static final String ERROR = "file:///android_asset/www/index.html";

    private String portada() {
        // The start page is the host, then the tenant, then portada/index.php.
        return actividad_portada.app_host + "/lanriria/portada/index.php";
    }

    @Test
    public void abrePortadaYMuestraLaWebAlTerminar() {
        iniciar(null);
        View loader = actividad.findViewById(R.id.loader);
        // Comparing against a literal also fixes the value app_host holds at start.
        assertEquals("https://app.portal.example/lanriria/portada/index.php", cargada());
        assertEquals(View.VISIBLE, loader.getVisibility());
        // The WebView stays hidden until the page finishes.
        assertNotEquals(View.VISIBLE, webView.getVisibility());
        paginaCargada();
        assertEquals(View.GONE, loader.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void enlacesDelPortalEnLaWebLosDemasFuera() {
        iniciar(null);
        WebViewClient cliente = shadowOf(webView).getWebViewClient();
        String enPortal = actividad_portada.app_host + "/lanriria/hoyos.php";
        // Returning true means the activity handles the URL: a portal address is loaded into the
        // same WebView and no other activity starts.
        assertTrue(cliente.shouldOverrideUrlLoading(webView, enPortal));
        assertEquals(enPortal, cargada());
        assertNull(shadowOf(actividad).getNextStartedActivity());

        // This address starts with the same characters as app_host but names another host, and it
        // must open outside through ACTION_VIEW while the WebView keeps the portal page.
        String fuera = actividad_portada.app_host + ".otro.example/pagina";
        assertTrue(cliente.shouldOverrideUrlLoading(webView, fuera));
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(fuera, intent.getDataString());
        assertEquals(enPortal, cargada());
    }

    @Test
    public void avisaALaPaginaDeRegresoYBotonAtras() {
        iniciar(null);
        // A resume before the page has finished evaluates nothing, and after it the page's refresh
        // function is called with an empty argument.
        controlador.pause().resume();
        assertNull(js());
        paginaCargada();
        controlador.pause().resume();
        assertEquals("android_app_refrescar(\"\")", js());
        // Back is handed to the page instead of finishing the activity.
        actividad.onBackPressed();
        assertEquals("android_boton_back(\"\")", js());
        assertFalse(actividad.isFinishing());
    }

    @Test
    public void puenteRecargaTextoYMinimiza() throws Exception {
        iniciar(null);
        // Loading about:blank first shows that the reload returns to the portada page rather than
        // reloading the current one.
        webView.loadUrl("about:blank");
        llamar("webview_recargar");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(portada(), cargada());
        llamar("texto_android", "Reserva confirmada");
        assertEquals("Reserva confirmada", ShadowToast.getTextOfLatestToast());
        llamar("app_minimizar");
        assertTrue(shadowOf(actividad).isTaskMovedToBack());
    }

    @Test
    public void cerrarPideConfirmacion() throws Exception {
        iniciar(null);
        // The arguments are title, message, positive label and negative label.
        llamar("app_cerrar", "Salir", "¿Cerrar la app?", "Sí", "No");
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Cerrar la app?", ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        assertEquals("No", dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button only dismisses the dialog.
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(actividad.isFinishing());

        llamar("app_cerrar", "Salir", "¿Cerrar la app?", "Sí", "No");
        dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Salir", ((TextView) dialogo.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button finishes the activity.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actividad.isFinishing());
    }

    @Test
    public void sinRedMuestraLaPaginaDeError() throws Exception {
        ConnectivityManager red = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity start offline.
        shadowOf(red).setActiveNetworkInfo(null);
        iniciar(null);
        assertEquals(ERROR, cargada());
        paginaCargada();
        // Once the error page finishes, the stored detail is passed to its error_detalle function.
        assertEquals("error_detalle(\"No Internet\")", js());
        String pagina = new Scanner(actividad.getAssets().open("www/index.html"), "UTF-8").useDelimiter("\\A").next();
        // The bundled page must define the function the activity calls.
        assertTrue(pagina.contains("function error_detalle(texto)"));
    }

    @Test
    public void errorDeCargaMuestraLaPaginaDeError() {
        iniciar(null);
        WebViewClient cliente = shadowOf(webView).getWebViewClient();
        // A non-main-frame error and a main-frame ERR_FAILED both leave the portada page loaded.
        cliente.onReceivedError(webView, peticion(false), error("net::ERR_NAME_NOT_RESOLVED"));
        cliente.onReceivedError(webView, peticion(true), error("net::ERR_FAILED"));
        assertEquals(portada(), cargada());

        // ERR_INTERNET_DISCONNECTED gives the detail "No Internet", while other main-frame errors
        // keep their raw description.
        cliente.onReceivedError(webView, peticion(true), error("net::ERR_INTERNET_DISCONNECTED"));
        assertEquals(ERROR, cargada());
        assertEquals("No Internet", actividad.error_detalle);

        cliente.onReceivedError(webView, peticion(true), error("net::ERR_NAME_NOT_RESOLVED"));
        paginaCargada();
        assertEquals("error_detalle(\"net::ERR_NAME_NOT_RESOLVED\")", js());
    }

    @Test
    public void escanerQr() throws Exception {
        iniciar(null);
        llamar("iniciar_escaner", "Escanee el código");
        // The scanner is started for a result, with the prompt text and QR-only formats.
        Intent escaner = shadowOf(actividad).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), escaner.getComponent().getClassName());
        // CaptureActivity must be declared in the manifest to resolve.
        assertNotNull(actividad.getPackageManager().resolveActivity(escaner, 0));
        assertEquals("Escanee el código", escaner.getStringExtra("PROMPT_MESSAGE"));
        assertEquals("QR_CODE", escaner.getStringExtra("SCAN_FORMATS"));
        // The scanned text goes to the page's android_cliente_perfil.
        shadowOf(actividad).receiveResult(escaner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CLI-0042"));
        assertEquals("android_cliente_perfil(\"CLI-0042\")", js());

        llamar("iniciar_escaner", "Escanee el código");
        escaner = shadowOf(actividad).getNextStartedActivityForResult().intent;
        // A cancelled scan shows the toast "Cancelado" and evaluates no script, so the previous
        // call is still the latest.
        shadowOf(actividad).receiveResult(escaner, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelado", ShadowToast.getTextOfLatestToast());
        assertEquals("android_cliente_perfil(\"CLI-0042\")", js());
    }

    /**
     * Boolean methods such as isForMainFrame answer with the flag, and the rest return the
     * portal-root Uri, which is what getUrl needs.
     */
    private static WebResourceRequest peticion(boolean principal) {
        return (WebResourceRequest) Proxy.newProxyInstance(PortadaTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (p, metodo, args) -> metodo.getReturnType() == boolean.class ? principal : Uri.parse("https://app.portal.example/"));
    }

    private static WebResourceError error(String descripcion) {
        // The code is always ERROR_UNKNOWN, so only the description varies between cases.
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_UNKNOWN;
            }

            @Override
            public CharSequence getDescription() {
                return descripcion;
            }
        };
    }
}
