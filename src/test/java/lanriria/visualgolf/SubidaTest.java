package lanriria.visualgolf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import lanriria.visualgolf.activities.actividad_portada;
import lanriria.visualgolf.stubs.servidor_portal;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

public class SubidaTest extends PortadaBase {
    /**
     * The document id is "image:37", and the media store is then queried with the id 37 on its
     * own.
     */
    private static final Uri DOCUMENTO = Uri.parse("content://com.android.providers.media.documents/document/image%3A37");
    /**
     * The bytes are compared exactly after the upload, and ISO-8859-1 turns each char into one
     * byte.
     */
    private static final byte[] FOTO = "\u00ff\u00d8 foto de perfil".getBytes(StandardCharsets.ISO_8859_1);

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();
    private servidor_portal servidor;
    /**
     * Static because Robolectric creates the provider instance, which reads the path from here.
     */
    private static File foto;

    // La parte del dispositivo: la galería da un documento que el media store conoce por su _ID
    public static class Galeria extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columnas, String seleccion, String[] args, String orden) {
            // The document Uri answers with one row holding its document_id.
            if (uri.equals(DOCUMENTO)) {
                MatrixCursor documento = new MatrixCursor(new String[]{"document_id"});
                documento.addRow(new Object[]{"image:37"});
                return documento;
            }
            MatrixCursor imagenes = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            // A row comes back only for EXTERNAL_CONTENT_URI with selection args exactly {"37"},
            // and every other query gets an empty cursor.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && Arrays.equals(args, new String[]{"37"})) {
                imagenes.addRow(new Object[]{37, foto.getPath()});
            }
            return imagenes;
        }

        /**
         * The remaining provider methods do nothing and answer null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues valores) {
            return null;
        }

        @Override
        public int delete(Uri uri, String seleccion, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues valores, String seleccion, String[] args) {
            return 0;
        }
    }

    @Before
    public void dispositivo() throws Exception {
        servidor = new servidor_portal(carpeta.newFolder("portal"));
        foto = carpeta.newFile("IMG_0001.jpg");
        Files.write(foto.toPath(), FOTO);
        // Registers the provider under the document Uri's authority.
        Galeria galeria = Robolectric.setupContentProvider(Galeria.class, DOCUMENTO.getAuthority());
        // The same instance also answers for the media store authority.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, galeria);
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private void elegirFoto(String portal) throws Exception {
        // Granting read permission first sends seleccionar_imagen straight to the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        iniciar(null);
        // app_host is changed after start so the upload goes to the local server, while the loaded
        // page keeps the old host.
        actividad_portada.app_host = portal;
        // The arguments are tenant, id, then the title, message and two button labels of the
        // permission dialog.
        llamar("seleccionar_imagen", "lanriria", "42", "Permiso", "Para elegir la foto", "Ajustes", "Cancelar");
        Intent galeria = shadowOf(actividad).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.getAction());
        assertEquals("image/*", galeria.getType());
        shadowOf(actividad).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(DOCUMENTO));
    }

    @Test
    public void subeLaFotoElegida() throws Exception {
        elegirFoto(servidor.url());
        // A document id the media store does not know resolves to null.
        assertEquals(foto.getPath(), actividad.get_imagen_path(DOCUMENTO));
        assertNull(actividad.get_imagen_path(Uri.parse("content://com.android.providers.media.documents/document/nube")));
        // The page is told to refresh the thumbnail with an empty argument.
        assertEquals("android_actualizar_thumb(\"\")", esperarJs("android_actualizar_thumb"));
        // The server stores the file under tenant/id/file name, here lanriria/42/IMG_0001.jpg,
        // with the bytes unchanged.
        assertArrayEquals(FOTO, Files.readAllBytes(new File(carpeta.getRoot(), "portal/lanriria/42/IMG_0001.jpg").toPath()));
    }

    @Test
    public void subidaFallidaNoAvisaALaPagina() throws Exception {
        // A path the server lacks makes the upload fail, and no thumbnail call arrives within the
        // roughly 3-second wait.
        elegirFoto(servidor.url() + "/no_existe");
        assertNull(esperarJs("android_actualizar_thumb"));
    }

    @Test
    public void sinPermisoLoPideOExplicaPorQue() throws Exception {
        iniciar(null);
        // Without permission, request code 200 asks for write and then read storage.
        llamar("seleccionar_imagen", "lanriria", "42", "Permiso", "Para elegir la foto", "Ajustes", "Cancelar");
        ShadowActivity.PermissionsRequest peticion = shadowOf(actividad).getLastRequestedPermission();
        assertEquals(200, peticion.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(peticion.requestedPermissions));

        // When the rationale should be shown, a dialog explains why instead, and its positive
        // button opens this package's settings page.
        shadowOf(actividad.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        llamar("seleccionar_imagen", "lanriria", "42", "Permiso", "Para elegir la foto", "Ajustes", "Cancelar");
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Para elegir la foto", ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ajustes = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.getAction());
        assertEquals("package:lanriria.visualgolf", ajustes.getDataString());
    }
}
