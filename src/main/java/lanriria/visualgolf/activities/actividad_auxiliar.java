package lanriria.visualgolf.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

//===================================================================================================
//= Página auxiliar del portal: como actividad_hoyo, con la barra de estado del color indicado
//===================================================================================================
public class actividad_auxiliar extends actividad_hoyo {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String color = getIntent().getStringExtra("color");
        try {
            getWindow().setStatusBarColor(Color.parseColor(color));
        } catch (RuntimeException e) {
            // Color no legible: se mantiene el del tema
            Log.d(actividad_portada.TAG, "Color no válido:" + color);
        }
    }
}
