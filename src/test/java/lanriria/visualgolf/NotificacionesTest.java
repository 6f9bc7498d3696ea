package lanriria.visualgolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lanriria.visualgolf.activities.actividad_portada;
import lanriria.visualgolf.services.servicio_fcm;
import lanriria.visualgolf.stubs.servidor_portal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Checks the push-notification paths. The FCM token reaches the page through the bridge, and a
 * "payload" extra on a launching or new intent is forwarded to the page as JavaScript.
 * servicio_fcm turns data messages into text or image notifications, or into none at all. Firebase
 * instances are cleared after each test, so the next provider setup starts fresh.
 */
public class NotificacionesTest extends PortadaBase {
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    @After
    public void limpiar() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void tokenALaPagina() throws Exception {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "lanriria.visualgolf.firebaseinitprovider");
        iniciar(null);
        // The token is fetched in the background, so esperarJs polls until the callback is
        // evaluated.
        llamar("recuperar_token");
        String js = esperarJs("android_token_recuperar");
        // The accepted token is word characters or hyphens, then a colon, then 123456789012.
        assertTrue(js, js.matches("android_token_recuperar\\(\"[\\w-]+:123456789012\"\\)"));
    }

    @Test
    public void payloadALaPagina() {
        iniciar(new Intent().putExtra("payload", "{\"tipo\":\"texto\"}"));
        paginaCargada();
        // No script has run after 700 ms of main-loop time but one has after 750 ms, so delivery
        // waits between 700 and 750 ms after the page finishes.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertNull(js());
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals("android_notificacion_recibida(\"{\\\"tipo\\\":\\\"texto\\\"}\")", js());

        // A payload arriving on a new intent to the running activity is forwarded at once, with no
        // delay.
        controlador.newIntent(new Intent().putExtra("payload", "{\"tipo\":\"imagen\"}"));
        assertEquals("android_notificacion_recibida(\"{\\\"tipo\\\":\\\"imagen\\\"}\")", js());
    }

    @Test
    public void notificacionesDeTextoEImagen() throws Exception {
        File portal = carpeta.newFolder("portal");
        // The logo is copied into the served folder so the icon and media URLs resolve over HTTP
        // to a real image.
        Files.copy(new File("src/main/res/drawable/ic_logo_notificacion.png").toPath(), new File(portal, "logo.png").toPath());
        servidor_portal servidor = new servidor_portal(portal);
        servicio_fcm servicio = Robolectric.buildService(servicio_fcm.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager avisos = shadowOf(manager);
        Map<String, String> datos = new HashMap<>();
        // Each key gets "key 1", for example "asunto" gets "asunto 1", so each assertion shows
        // which field fed which slot.
        for (String clave : new String[]{"asunto", "cuerpo", "resumen", "enlace", "adjunto", "origen", "poster", "dato", "destino", "interactiva", "fecha_enviado"}) {
            datos.put(clave, clave + " 1");
        }
        datos.put("tipo", "texto");
        datos.put("icono", servidor.url() + "/logo.png");
        datos.put("media", servidor.url() + "/logo.png");

        // For the "texto" type, the title comes from asunto, the big text from resumen, and the
        // large icon is downloaded from icono.
        servicio.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setData(datos).build());
        Notification aviso = avisos.getNotification(1);
        assertEquals("channel_id", aviso.getChannelId());
        assertEquals("asunto 1", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("resumen 1", aviso.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull(aviso.getLargeIcon());
        Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(actividad_portada.class.getName(), abre.getComponent().getClassName());
        JSONObject payload = new JSONObject(abre.getStringExtra("payload"));
        // The 11 keys from the loop plus tipo, icono and media make 14, the whole data map carried
        // in the payload extra.
        assertEquals(14, payload.length());
        assertEquals("fecha_enviado 1", payload.getString("fecha_enviado"));

        datos.put("tipo", "imagen");
        // For the "imagen" type with an empty poster, the text comes from resumen and the picture
        // is downloaded from media.
        datos.put("poster", "");
        servicio.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setData(datos).build());
        // Id 1 is reused, so the image notification replaces the text one.
        aviso = avisos.getNotification(1);
        assertEquals("resumen 1", aviso.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(aviso.extras.getParcelable(Notification.EXTRA_PICTURE));

        manager.cancelAll();
        // After cancelAll, a message without "dato" posts nothing, which leaves the count at 0.
        datos.remove("dato");
        servicio.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setData(datos).build());
        assertEquals(0, avisos.size());
        servidor.parar();
    }
}
