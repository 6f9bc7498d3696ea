/*
 * Starts the app as the Android launcher would: it registers Firebase's init provider, asks the
 * package manager for the package's launch intent and builds whichever activity that intent names.
 * It then simulates the page finishing and prints the activity, URL and loader state without
 * asserting anything.
 */
package lanriria.visualgolf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Arranque de la app en Robolectric, como lo haría el lanzador de Android: mvn test -Dtest=Inicio
@RunWith(RobolectricTestRunner.class)
public class Inicio {
    @Test
    public void iniciar() throws Exception {
        // Firebase's provider is set up under the app's authority first, so Firebase is
        // initialised before the activity starts, as on a device.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "lanriria.visualgolf.firebaseinitprovider");
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("lanriria.visualgolf");
        // The class comes from the manifest's launcher entry, so the test follows whichever
        // activity is declared there.
        Class<? extends Activity> clase = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        Activity actividad = Robolectric.buildActivity(clase, lanzador).setup().get();

        WebView webView = actividad.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // Robolectric renders nothing, so the finished callback is fired by hand to run the
        // loader-hiding code.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        System.out.println("Actividad: " + clase.getName());
        System.out.println("Página cargada: " + url);
        System.out.println("Loader oculto: " + (actividad.findViewById(R.id.loader).getVisibility() == View.GONE));
    }
}
