/*
 * Hosts a web app in a WebView and serves as its native side: the page calls methods on the
 * "BRIDGE" object, and the activity answers by calling named JavaScript functions with one quoted
 * string through runJS_APP. A single result launcher receives both QR scan results and gallery
 * picks. A picked image is resolved to a file path and uploaded on a worker thread through
 * BackgroundTask, tagged with the tenant and client ids the page set just before picking, and then
 * the page is told to refresh its thumbnail. When a load fails, a bundled error page is shown and
 * receives the error text once it has finished loading.
 */
package lanriria.visualgolf.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;

import lanriria.visualgolf.R;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class actividad_portada extends AppCompatActivity {
    public static final String TAG = "Portada";

    /**
     * Read once in onCreate to choose which base host app_host points to.
     */
    public static final Boolean PRUEBAS    = false;    // Cambiar según el entorno de ejecución (false para producción)

    public static final String TENANT      = "lanriria";
    public static final String URL_UPLOAD  = "00_comun/librerias/php/php_upload_archivos.php";
    public static final String URL_PORTADA = "portada/index.php";

    /**
     * Base address for the start page, the upload endpoint and the check in
     * shouldOverrideUrlLoading that decides which links stay inside the WebView; it is assigned in
     * onCreate.
     */
    public  static String app_host;
    /**
     * Both ids hold "X" until seleccionar_imagen overwrites them, and upload_thumb sends whatever
     * values they hold at upload time.
     */
    public  String app_tenant    = "X";
    public  String app_idCliente = "X";
    /**
     * Shared by the scanner and the gallery picker, so the callback tells the two apart only by
     * whether the result extras carry SCAN_RESULT.
     */
    ActivityResultLauncher<Intent> activityResultLauncher;
    /**
     * An empty string means no error. It is set by onReceivedError or by the offline check, and
     * onPageFinished reads it.
     */
    public  String          error_detalle  = "";
    /**
     * Becomes true at the first page finish (the error page counts too), so onResume does not call
     * into the page before any page exists.
     */
    public  Boolean         app_cargada    = false;
    public  WebView         webView;
    //===============================================================================================
    //= ONCREATE --- Entrada de datos de la actividad
    //===============================================================================================
    @Override
    protected void onCreate           (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The loader stays visible until the first onPageFinished hides it and reveals the
        // WebView.
        final ProgressBar loader = findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);

        // caso de recepción de notificación con la app parada
        final String payload = getIntent().getStringExtra("payload");

        // Recepción de información de las activities invocadas
        // ------------------------------------------------------------------------------------------
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Result codes other than OK and CANCELED fall through the switch and are
                    // ignored.
                    switch (result.getResultCode()) {
                        case Activity.RESULT_OK:
                            // Extraer datos de la actividad (Lectura QR)
                            Intent intent = result.getData();
                            Bundle extras = intent.getExtras();
                            // Only a scanner result carries SCAN_RESULT, and its text goes to the
                            // page's android_cliente_perfil; any other OK result is handled as a
                            // gallery pick.
                            if (extras != null && extras.containsKey("SCAN_RESULT")) {
                                runJS_APP("android_cliente_perfil", extras.getString("SCAN_RESULT"));

                            // Elección de foto de galería "thumb"
                            } else {
                                // The path is resolved through two content queries in
                                // get_imagen_path, and a null path skips the upload entirely.
                                String filePath = get_imagen_path(result.getData().getData());
                                // Realizar la subida en segundo plano
                                final String[] response = {null};
                                if (filePath != null) {
                                    // The upload is network I/O, so it runs on a worker thread,
                                    // while onPostExecute runs back on the UI thread, where the
                                    // WebView must be called.
                                    new BackgroundTask(actividad_portada.this) {
                                        @Override
                                        public void doInBackground() {
                                            try {
                                                // On IOException response[0] stays null, so
                                                // onPostExecute takes the KO branch.
                                                response[0] = upload_thumb(filePath);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        @Override
                                        public void onPostExecute() {
                                            // Success means the server body, trimmed, is exactly
                                            // "ok"; any other text counts as failure.
                                            if ("ok".equals(response[0])) {
                                                runJS_APP("android_actualizar_thumb", "");
                                                Log.d(TAG, "Subida archivo thumb - OK");
                                            } else {
                                                Log.d(TAG, "Subida archivo thumb - KO");
                                            }
                                        }
                                    }.execute();
                                }
                            }
                            break;
                        case Activity.RESULT_CANCELED:
                            // Cancelling either the scanner or the picker shows the same toast.
                            Toast.makeText(actividad_portada.this, "Cancelado", Toast.LENGTH_LONG).show();
                            break;
                    }
                });

        // Config WebView
        // ------------------------------------------------------------------------------------------
        webView = findViewById(R.id.webView);
        if (PRUEBAS) {
            app_host = "http://192.168.1.37/www_app";
        } else {
            app_host = "https://app.portal.example";
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setTextZoom(100);
        webSettings.setSaveFormData(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);

        // The page reaches interfaceJavascript as window.BRIDGE; only the methods annotated
        // @JavascriptInterface are callable from script.
        webView.addJavascriptInterface(new interfaceJavascript(this), "BRIDGE");

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // This runs on every page finish, including the bundled error page and any reload.
                app_cargada = true;

                // Mostrar la página Web y eliminar el loader
                loader.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

                // While an error is recorded, the page gets it through its error_detalle function
                // instead of the notification payload. Nothing resets error_detalle, so every
                // later finish takes this branch too.
                if (!error_detalle.equals("")) {
                    runJS_APP("error_detalle", error_detalle);
                } else {
                    // Caso especial recibir notificación con la app parada
                    if (payload != null) {
                        final Handler handler = new Handler();
                        // The payload is the launch intent's extra captured once in onCreate, so
                        // any later page finish with no error delivers it again, each time 750 ms
                        // after the finish.
                        handler.postDelayed(() -> runJS_APP("android_notificacion_recibida", payload), 750);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of images, scripts or frames are ignored; only a failed main document
                // switches pages.
                if (!request.isForMainFrame()) {
                    return;
                }

                error_detalle = error.getDescription().toString();
                Log.d(TAG, "WebView Error Description:" + error_detalle);

                // ERR_FAILED leaves the current page in place. ERR_INTERNET_DISCONNECTED is
                // reworded to "No Internet", the same text the offline branch uses, and any other
                // description reaches the error page verbatim.
                if (!error_detalle.equals("net::ERR_FAILED")) {
                    if (error_detalle.equals("net::ERR_INTERNET_DISCONNECTED")) {
                        error_detalle = "No Internet";
                    }
                    // Página de error para webview
                    webView.loadUrl("file:///android_asset/www/index.html");
                }
            }

            // Links under the fixed test prefix, equal to app_host, or under app_host plus "/"
            // load in this WebView; everything else is handed to an ACTION_VIEW intent. Returning
            // true means the WebView never follows a link by itself.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "WebView url:" + Uri.decode(url));
                // Url a mostrar en un "webview" de la APP
                if (url.startsWith("http://192.168.1.37/www_app/") || url.equals(app_host) || url.startsWith(app_host + "/")) {
                    webView.loadUrl(url);
                    // Si no abrir fuera de la APP
                } else if (!url.contains("onload") || !url.contains("body") || !url.contains("data:text/html")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                return true;
            }
        });

        // Selección de página según exista o no conectividad a Internet
        // ------------------------------------------------------------------------------------------
        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and the null check
        // below covers that case.
        NetworkInfo networkInfo         = connManager.getActiveNetworkInfo();

        // Connected and available must both hold; otherwise the bundled page opens with "No
        // Internet" already recorded.
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            // Mostrar Portada
            webView.loadUrl(app_host + "/" + TENANT + "/" + URL_PORTADA);
        } else {
            // Página de error para webview
            error_detalle = "No Internet";
            webView.loadUrl("file:///android_asset/www/index.html");
        }
    }
    //===============================================================================================
    //= ONRESUME --- A cada regreso sobre la app
    //===============================================================================================
    @Override
    public void onResume(){
        super.onResume();
        Log.d(TAG, "onResume" );
        // onResume also runs right after onCreate, before anything has loaded, so the refresh
        // waits until a page has finished once.
        if (app_cargada) {
            Log.d(TAG, "onResume - android_app_refrescar" );
            runJS_APP("android_app_refrescar","");
        }
    }
    //===============================================================================================
    //= ONNEWINTENT
    //===============================================================================================
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent" );
        // This path handles a notification that arrives while the activity already exists, and it
        // delivers the payload at once, without the cold-start delay.
        String payload = intent.getStringExtra("payload");
        if (payload != null) {
            runJS_APP("android_notificacion_recibida",payload);
        }
    }
    //===============================================================================================
    //= ONBACKPRESSED --- Al volver atrás
    //===============================================================================================
    @Override
    public void onBackPressed() {
        // Back never closes the activity here; the page decides, for example by calling
        // app_minimizar or app_cerrar through the bridge.
        runJS_APP("android_boton_back","");
    }
    //===============================================================================================
    //= UTILIDADES
    //===============================================================================================
    public void get_fcm_token() {
        // The token arrives asynchronously and goes to the page's android_token_recuperar. On
        // failure it is only logged, and the page receives no call.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.d(TAG, "FCM registration token failed", task.getException());
                        return;
                    }
                    String token = task.getResult();
                    runJS_APP("android_token_recuperar", token);
                });
    }
    /**
     * There are three paths. If permission is granted, the picker opens through the shared
     * launcher. If a rationale is due, a dialog with page-supplied texts can open the app's
     * settings screen. Otherwise permissions are requested, and nothing in this path opens the
     * picker.
     */
    private void get_imagen_galeria(String app_permiso_titulo, String app_permiso_texto, String app_permiso_boton_aceptar, String app_permiso_boton_cancelar) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            activityResultLauncher.launch(intent);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(app_permiso_titulo)
                        .setMessage(app_permiso_texto)
                        .setPositiveButton(app_permiso_boton_aceptar, (dialog, which) -> {
                            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setData(Uri.fromParts("package", this.getPackageName(), null));
                            startActivity(i);

                        }).setNegativeButton(app_permiso_boton_cancelar, null);
                // Bridge methods run on a WebView background thread, so the dialog is shown via
                // runOnUiThread.
                runOnUiThread(() -> builder.create().show());
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
            }
        }
    }
    /**
     * The first query reads whatever column comes first in the picked item's row and keeps the
     * text after the last ':', so "image:42" gives id "42"; with no colon, lastIndexOf returns -1
     * and the whole string is kept. The second query finds the MediaStore image with that _ID and
     * returns its DATA column. Either query having no row yields null.
     */
    public String get_imagen_path(Uri uri) {
        String filePath;
        Cursor cur = this.getContentResolver().query(uri, null, null, null, null);
        if (cur == null || !cur.moveToFirst()) {
            if (cur != null) cur.close();
            return null;
        }
        filePath = cur.getString(0);
        String id = filePath.substring(filePath.lastIndexOf(":") + 1);
        cur.close();
        cur = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media._ID + " = ? ", new String[]{id},
                null);
        if (cur == null || !cur.moveToFirst()) {
            if (cur != null) cur.close();
            return null;
        }
        filePath = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        cur.close();
        return filePath;
    }
    /**
     * Posts a multipart form to app_host plus URL_UPLOAD with the fields tenant and id_cliente and
     * the file as uploaded_file. The call blocks until the response is read, and trimming lets a
     * body such as "ok\n" match "ok".
     */
    public String upload_thumb(String uploadFile) throws IOException {
        String requestURL = app_host + "/" + URL_UPLOAD;
        util_multipart multipart = new util_multipart(requestURL);

        multipart.addFormField("tenant", app_tenant);
        multipart.addFormField("id_cliente", app_idCliente);
        multipart.addFilePart("uploaded_file", new File(uploadFile));
        String response = multipart.finish();

        return response.trim();
    }
    /**
     * The scan is limited to QR codes, with the page's prompt, the torch off and a beep on
     * success. The intent goes through the shared launcher, so its result lands in the SCAN_RESULT
     * branch.
     */
    public void escaner_abrir(String prompt) {
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        intentIntegrator.setPrompt(prompt);
        intentIntegrator.setTorchEnabled(false);
        intentIntegrator.setBeepEnabled(true);
        activityResultLauncher.launch(intentIntegrator.createScanIntent());
    }
    /**
     * Builds a single call such as funcion("text"). JSONObject.quote escapes quotes and
     * backslashes, so a"b becomes "a\"b". A null parametro becomes the string "null" through
     * String.valueOf. The evaluation result is discarded.
     */
    public void runJS_APP(String funcion, String parametro) {
        // El parámetro se pasa como literal JS escapado
        webView.evaluateJavascript(funcion + "(" + JSONObject.quote(String.valueOf(parametro)) + ")", null);
    }
    //===============================================================================================
    //= INTERFACE JAVASCRIPT
    //===============================================================================================
    private class interfaceJavascript {
        Context   mContext;
        // Constructor
        interfaceJavascript(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void recuperar_token() {
            Log.d(TAG, "FCM registration token");
            get_fcm_token();
        }
        @JavascriptInterface
        public void webview_recargar() {
            // Bridge calls arrive off the UI thread, so the reload is posted to the WebView.
            webView.post(() -> webView.loadUrl(app_host + "/" + TENANT + "/" + URL_PORTADA));
        }
        @JavascriptInterface
        public void texto_android(String texto) {
            runOnUiThread(() -> Toast.makeText(actividad_portada.this, texto, Toast.LENGTH_SHORT).show());
        }
        @JavascriptInterface
        public void iniciar_escaner(String mensaje) {
            escaner_abrir(mensaje);
        }
        @JavascriptInterface
        public void seleccionar_imagen(String tenant, String idCliente, String permiso_titulo, String permiso_texto, String permiso_boton_aceptar, String permiso_boton_cancelar) {
            // The ids are kept for the later upload_thumb call that follows a successful pick.
            app_tenant    = tenant;
            app_idCliente = idCliente;
            get_imagen_galeria(permiso_titulo, permiso_texto, permiso_boton_aceptar, permiso_boton_cancelar);
        }
        @JavascriptInterface
        public void cambio_activity(String actividad, String path, String color) {
            Log.d(TAG, "actividad:" +actividad + " - path:" + path);

            // Unknown names do nothing. Only the auxiliary screen receives the color; both screens
            // receive path.
            switch (actividad) {
                case "ir_hoyo":
                    Intent i_h = new Intent(actividad_portada.this, actividad_hoyo.class);
                    // pasar información a la nueva actividad
                    i_h.putExtra("path", path);
                    startActivity(i_h);
                    break;
                case "ir_auxiliar":
                    Intent i_a = new Intent(actividad_portada.this, actividad_auxiliar.class);
                    // pasar información a la nueva actividad
                    i_a.putExtra("path", path);
                    i_a.putExtra("color", color);
                    startActivity(i_a);
                    break;
            }
        }
        @JavascriptInterface
        public void app_minimizar() {
            // The task moves to the background and the activity is not finished.
            moveTaskToBack(true);
        }
        @JavascriptInterface
        public void app_cerrar(String app_salir, String app_salir_texto, String app_salir_boton_aceptar, String app_salir_boton_cancelar) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(actividad_portada.this);

            alertDialogBuilder.setTitle(app_salir);
            alertDialogBuilder.setMessage(app_salir_texto)
                    .setPositiveButton(app_salir_boton_aceptar, (dialog, id) -> {
                        // Accept finishes this activity; cancel only dismisses the dialog.
                        actividad_portada.this.finish();
                    }).setNegativeButton(app_salir_boton_cancelar, (dialog, id) -> {dialog.cancel();
                    });
            runOnUiThread(() -> alertDialogBuilder.create().show());
        }
    }
    //===============================================================================================
    //= INTERNAL CLASES
    //===============================================================================================
    public static abstract class BackgroundTask {
        private final Activity activity;
        public BackgroundTask(Activity activity) {
            this.activity = activity;
        }

        private void startBackground() {
            new Thread(() -> {
                doInBackground();
                // onPostExecute is posted only after doInBackground returns, so it always sees the
                // finished work.
                activity.runOnUiThread(this::onPostExecute);
            }).start();
        }
        public void execute() {
            startBackground();
        }
        public abstract void doInBackground();
        public abstract void onPostExecute();
    }
}
