/*
 * Stand-in for the share server's upload.php (http://share.example/appwall/upload.php), which
 * can't be had here. It takes the app's multipart upload, stores the file under a new
 * 36-character id and replies "0", a tab and that id; a request without a file gets "1<TAB>no file".
 *
 * Runs alone: java stubs/shareserver/UploadServer.java [port] [folder]
 * The app reaches it through the JVM's proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=port
 */
package shareserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class UploadServer {

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/appwall/upload.php", exchange -> {
            byte[] file = uploadedFile(exchange);
            String reply = "1\tno file";
            if (file != null) {
                String id = UUID.randomUUID().toString();
                Files.write(new File(folder, id).toPath(), file);
                reply = "0\t" + id;
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The content of the first multipart part that carries a file name, or null. */
    private static byte[] uploadedFile(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0)
            return null;
        String delimiter = "--" + type.substring(at + "boundary=".length()).replace("\"", "").trim();
        // ISO-8859-1 maps each byte to one char and back, so the file's bytes survive.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(delimiter)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("filename=")
                    || !part.endsWith("\r\n"))
                continue;
            return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "uploads");
        start(port, folder);
        System.out.println("upload.php stand-in on 127.0.0.1:" + port + ", files in " + folder.getAbsolutePath());
    }
}
