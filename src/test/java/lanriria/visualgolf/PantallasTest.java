package lanriria.visualgolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import lanriria.visualgolf.activities.actividad_auxiliar;
import lanriria.visualgolf.activities.actividad_hoyo;
import lanriria.visualgolf.activities.actividad_portada;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Checks the bridge's cambio_activity. ir_hoyo opens actividad_hoyo with the path, ir_auxiliar
 * opens actividad_auxiliar with the path and a status-bar color, and any other target opens
 * nothing. Each opened intent is then built into its activity to check the loaded URL, the loader
 * and the color. An unreadable color must leave the theme's color in place.
 */
public class PantallasTest extends PortadaBase {
    private Intent abierta(Class<?> clase) {
        // getNextStartedActivity removes the intent from the queue, so each call checks the next
        // screen opened.
        Intent intent = shadowOf(actividad).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void abreHoyoYAuxiliarConSuPagina() throws Exception {
        iniciar(null);
        // The arguments are target, path and status-bar color.
        llamar("cambio_activity", "ir_hoyo", "hoyos/hoyo.php?n=3", "#FF0000");
        Intent intent = abierta(actividad_hoyo.class);
        assertEquals("hoyos/hoyo.php?n=3", intent.getStringExtra("path"));
        actividad_hoyo hoyo = Robolectric.buildActivity(actividad_hoyo.class, intent).setup().get();
        String url = shadowOf(hoyo.webView).getLastLoadedUrl();
        // The tenant "lanriria" sits between the host and the path.
        assertEquals(actividad_portada.app_host + "/lanriria/hoyos/hoyo.php?n=3", url);
        shadowOf(hoyo.webView).getWebViewClient().onPageFinished(hoyo.webView, url);
        assertEquals(View.GONE, hoyo.findViewById(R.id.loader).getVisibility());
        assertEquals(View.VISIBLE, hoyo.webView.getVisibility());

        llamar("cambio_activity", "ir_auxiliar", "auxiliar/reglas.php", "#1B5E20");
        intent = abierta(actividad_auxiliar.class);
        assertEquals("#1B5E20", intent.getStringExtra("color"));
        actividad_auxiliar auxiliar = Robolectric.buildActivity(actividad_auxiliar.class, intent).setup().get();
        assertEquals(actividad_portada.app_host + "/lanriria/auxiliar/reglas.php", shadowOf(auxiliar.webView).getLastLoadedUrl());
        assertEquals(Color.parseColor("#1B5E20"), auxiliar.getWindow().getStatusBarColor());

        llamar("cambio_activity", "ir_otra", "x.php", "");
        // An unknown target starts no activity, so the queue stays empty.
        assertNull(shadowOf(actividad).getNextStartedActivity());
    }

    @Test
    public void colorIlegibleDejaElDelTema() {
        Intent intent = new Intent().putExtra("path", "auxiliar/reglas.php");
        // A plain actividad_hoyo never sets the bar color, so its value serves as the theme
        // reference.
        int delTema = Robolectric.buildActivity(actividad_hoyo.class, intent).setup().get().getWindow().getStatusBarColor();
        // Color.parseColor throws a RuntimeException for both "" and "verde", so the catch in
        // actividad_auxiliar keeps the theme color.
        for (String color : new String[]{"", "verde"}) {
            intent.putExtra("color", color);
            assertEquals(delTema, Robolectric.buildActivity(actividad_auxiliar.class, intent).setup().get().getWindow().getStatusBarColor());
        }
    }
}
