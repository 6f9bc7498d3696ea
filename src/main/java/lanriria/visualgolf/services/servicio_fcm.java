/*
 * Turns incoming Firebase Cloud Messaging data messages into system notifications that open
 * actividad_portada. onMessageReceived first makes sure the notification channel exists. It then
 * copies the data map into a JSONObject and the string fields, builds a PendingIntent carrying the
 * whole payload, and picks a text or picture layout from the tipo value. Images for the large icon
 * or big picture are downloaded synchronously by getBitmapFromURL. The public fields hold only the
 * latest message and are overwritten on every call.
 */
package lanriria.visualgolf.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import lanriria.visualgolf.R;
import lanriria.visualgolf.activities.actividad_portada;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class servicio_fcm extends FirebaseMessagingService {
    public JSONObject object = null;
    public NotificationCompat.Builder builder = null;
    public static final String TAG = "FCM";
    public String TIPO, ASUNTO, CUERPO, RESUMEN, ENLACE, ADJUNTO, ORIGEN, POSTER, DATO, ICONO, MEDIA, DESTINO, INTERACTIVA, FECHA_ENVIADO;

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token: " + s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26 on. Recreating a channel with an existing id still
        // leaves a single channel, and its id must match the "channel_id" passed to both builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel_id", channelDescription = "Notificaciones APP";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, "Canal de Notificaciones", importance);
            mChannel.setDescription(channelDescription);
            manager.createNotificationChannel(mChannel);
        }
        try {
            Map<String, String> arrayMensaje = message.getData();

            // All fourteen keys below must be present, because JSONObject.get throws for a missing
            // key. The catch block then only logs the error, so no notification is shown.
            object = new JSONObject(arrayMensaje);
            TIPO = String.valueOf(object.get("tipo"));
            ASUNTO = String.valueOf(object.get("asunto"));
            CUERPO = String.valueOf(object.get("cuerpo"));
            RESUMEN = String.valueOf(object.get("resumen"));
            ENLACE = String.valueOf(object.get("enlace"));
            ADJUNTO = String.valueOf(object.get("adjunto"));
            ORIGEN = String.valueOf(object.get("origen"));
            POSTER = String.valueOf(object.get("poster"));
            DATO = String.valueOf(object.get("dato"));
            ICONO = String.valueOf(object.get("icono"));
            MEDIA = String.valueOf(object.get("media"));
            DESTINO = String.valueOf(object.get("destino"));
            INTERACTIVA = String.valueOf(object.get("interactiva"));
            FECHA_ENVIADO = String.valueOf(object.get("fecha_enviado"));
            Intent intent = new Intent(this, actividad_portada.class);
            // The whole payload travels as one JSON string extra, so the activity receives every
            // key, including ones not used here.
            intent.putExtra("payload", object.toString());
            PendingIntent pendingIntent = null;
            // API 31 requires an explicit mutability flag. With request code 0 and
            // FLAG_UPDATE_CURRENT, a newer message replaces the extras that an older pending
            // intent still holds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Log.d(TAG, "FCM - Message data payload: " + message.getData());
            // Only "texto" and "imagen" build a notification; other types show none.
            switch (TIPO) {
                case "texto":
                    builder = new NotificationCompat.Builder(getApplicationContext(), "channel_id")
                            .setContentTitle(ASUNTO).setContentText(RESUMEN)
                            .setSmallIcon(R.drawable.ic_logo_notificacion)
                            .setLargeIcon(getBitmapFromURL(ICONO))
                            .setAutoCancel(true).setContentIntent(pendingIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(RESUMEN));
                    break;
                case "imagen":
                    Bitmap foto;
                    // A non-empty poster wins over media. For example, with an empty poster and a
                    // set media value, the media URL is downloaded instead.
                    if (!POSTER.equals("")) {
                        foto = getBitmapFromURL(POSTER);
                    } else {
                        foto = getBitmapFromURL(MEDIA);
                    }
                    // bigLargeIcon(null) drops the large icon from the expanded view, so the photo
                    // appears only as the big picture there.
                    builder = new NotificationCompat.Builder(getApplicationContext(), "channel_id").setContentTitle(ASUNTO).setContentText(RESUMEN)
                            .setSmallIcon(R.drawable.ic_logo_notificacion).setAutoCancel(true).setContentIntent(pendingIntent).setLargeIcon(foto).setStyle(
                                    new NotificationCompat.BigPictureStyle()
                                    .bigPicture(foto)
                                    .bigLargeIcon(null));
                    break;
                default:
                    return;
            }
            // With the fixed id 1, each new notification replaces the one already shown instead of
            // stacking.
            manager.notify(1, builder.build());

        } catch (Exception e) {

            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Opens an HTTP connection and decodes the response body into a Bitmap on the calling thread.
     * It returns null on any IOException, including a malformed URL, and also when BitmapFactory
     * cannot decode the stream.
     */
    public static Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
