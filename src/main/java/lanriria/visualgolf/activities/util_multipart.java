/*
 * Sends a multipart/form-data POST over HttpURLConnection, writing each part into the request
 * stream as soon as it is added. The constructor opens the connection and its output stream, and
 * addFormField and addFilePart then append parts in call order. finish writes the closing
 * boundary, reads the reply and disconnects, so it must be the last call and is made once. Headers
 * and text go through a UTF-8 PrintWriter while file bytes go straight to the raw stream, so each
 * writer chain ends in flush to keep the two in order.
 */
package lanriria.visualgolf.activities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

//===================================================================================================
//= Envío de un formulario multipart/form-data (campos y archivos) por POST
//===================================================================================================
public class util_multipart {
    private static final String LINEA = "\r\n";
    /**
     * The boundary comes from the current time in milliseconds, and it must not occur inside any
     * part's content.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public util_multipart(String requestURL) throws IOException {
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream connects, so every request property must be set before this
        // line.
        outputStream = httpConn.getOutputStream();
        // Autoflush only acts on println, which is why each append chain below ends with an
        // explicit flush.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINEA)
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINEA)
                .append(LINEA).append(value).append(LINEA).flush();
    }

    public void addFilePart(String fieldName, File file) throws IOException {
        String fileName = file.getName();
        // The type is guessed from the file extension: "IMG_0001.jpg" gives image/jpeg, and an
        // unknown extension gives null, which falls back to application/octet-stream.
        String tipo = URLConnection.guessContentTypeFromName(fileName);
        writer.append("--").append(boundary).append(LINEA)
                .append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINEA)
                .append("Content-Type: ").append(tipo != null ? tipo : "application/octet-stream").append(LINEA)
                .append(LINEA).flush();
        // The file bytes bypass the writer, and the flush that ended the header above ensures the
        // header is sent first.
        try (InputStream input = new FileInputStream(file)) {
            copiar(input, outputStream);
        }
        // This CRLF ends the file content before the next boundary line.
        writer.append(LINEA).flush();
    }

    // Cierra el formulario y devuelve la respuesta del servidor
    public String finish() throws IOException {
        // The final boundary carries a trailing "--", and closing the writer also closes the
        // output stream, which ends the request body.
        writer.append("--").append(boundary).append("--").append(LINEA).close();
        try {
            int status = httpConn.getResponseCode();
            // Any status other than 200, other 2xx codes included, becomes an IOException, and the
            // finally block still disconnects.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Respuesta del servidor: " + status);
            }
            ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
            try (InputStream input = httpConn.getInputStream()) {
                copiar(input, respuesta);
            }
            // The reply is decoded as UTF-8 whatever charset the server declares.
            return respuesta.toString("UTF-8");
        } finally {
            httpConn.disconnect();
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns -1, then flushes the destination.
     */
    private static void copiar(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        int leidos;
        while ((leidos = input.read(buffer)) != -1) {
            output.write(buffer, 0, leidos);
        }
        output.flush();
    }
}
