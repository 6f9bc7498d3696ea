// Stand-in for Google Play services and the FCM backend, which can't be had here: a Robolectric shadow of
// the Play-services client that firebase-messaging calls (com.google.android.gms.cloudmessaging.Rpc#send).
// It answers a registration request with a token made from that request (installation id and sender).
package lanriria.visualgolf.stubs;

import android.os.Bundle;

import com.google.android.gms.cloudmessaging.Rpc;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Rpc.class)
public class sombra_rpc {
    @Implementation
    public Task<Bundle> send(Bundle peticion) {
        Bundle respuesta = new Bundle();
        respuesta.putString("registration_id", peticion.getString("appid") + ":" + peticion.getString("sender"));
        return Tasks.forResult(respuesta);
    }
}
