// Stand-in for the portal's web server, which can't be had here: an HTTP server on 127.0.0.1 at a free port.
// It takes the photo upload at /00_comun/librerias/php/php_upload_archivos.php, storing "uploaded_file" under
// its folder by tenant and id_cliente and answering "ok", and serves that folder's files by GET.
package lanriria.visualgolf.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lanriria.visualgolf.activities.actividad_portada;

public class servidor_portal {
    private static final Pattern CABECERA = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
    private final HttpServer server;
    private final File carpeta;

    public servidor_portal(File carpeta) throws IOException {
        this.carpeta = carpeta;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::atender);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void parar() {
        server.stop(0);
    }

    private void atender(HttpExchange peticion) throws IOException {
        String ruta = peticion.getRequestURI().getPath();
        File archivo = new File(carpeta, ruta);
        int estado = 200;
        byte[] respuesta;
        if (ruta.equals("/" + actividad_portada.URL_UPLOAD) && peticion.getRequestMethod().equals("POST")) {
            respuesta = subir(peticion).getBytes(StandardCharsets.UTF_8);
        } else if (archivo.isFile()) {
            respuesta = Files.readAllBytes(archivo.toPath());
        } else {
            estado = 404;
            respuesta = new byte[0];
        }
        peticion.sendResponseHeaders(estado, respuesta.length == 0 ? -1 : respuesta.length);
        peticion.getResponseBody().write(respuesta);
        peticion.close();
    }

    private String subir(HttpExchange peticion) throws IOException {
        String tipo = String.valueOf(peticion.getRequestHeaders().getFirst("Content-Type"));
        String delimitador = "--" + tipo.substring(tipo.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps each byte of the body as one char
        String cuerpo = new String(peticion.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> campos = new HashMap<>();
        String nombre = null;
        for (String parte : cuerpo.split(Pattern.quote(delimitador))) {
            int fin = parte.indexOf("\r\n\r\n");
            Matcher m = CABECERA.matcher(fin < 0 ? "" : parte.substring(0, fin));
            if (m.find() && parte.endsWith("\r\n")) {
                campos.put(m.group(1), parte.substring(fin + 4, parte.length() - 2));
                if (m.group(1).equals("uploaded_file")) nombre = m.group(3);
            }
        }
        if (nombre == null) {
            return "error: falta uploaded_file";
        }
        File destino = new File(carpeta, campos.get("tenant") + "/" + campos.get("id_cliente") + "/" + nombre);
        destino.getParentFile().mkdirs();
        Files.write(destino.toPath(), campos.get("uploaded_file").getBytes(StandardCharsets.ISO_8859_1));
        return "ok";
    }
}
