/*
 * Stand-in for the SOA server's composite deployer, started by hand to try the deploy goal:
 *   DeployServer <port> <user> <password> <dir>
 * It listens on localhost, asks for Basic credentials in realm "default", keeps the files of each
 * multipart/form-data request under <dir>/<folder>/ and prints one line per request.
 */
package soa.standin;

import HTTPClient.Codecs;
import HTTPClient.NVPair;
import HTTPClient.ParseException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DeployServer implements HttpHandler {
    private final String authorization;
    private final File dir;

    public DeployServer(String user, String password, File dir) {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new DeployServer(args[1], args[2], new File(args[3])));
        server.start();
        System.out.println("DeployServer listening on http://localhost:" + port + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"default\"");
            answer(exchange, 401, "user or password not accepted");
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        byte[] data = body.toByteArray();
        try {
            // A first pass writes no file and finds the folder; the second keeps the files there.
            NVPair[] form = Codecs.mpFormDataDecode(data, contentType, dir.getPath(),
                                                    (filename, field) -> null);
            File folder = new File(dir, value(form, "folder"));
            folder.mkdirs();
            form = Codecs.mpFormDataDecode(data, contentType, folder.getPath());
            StringBuilder line = new StringBuilder("DeployServer got:");
            for (NVPair pair : form) {
                line.append(' ').append(pair.getName()).append('=').append(pair.getValue());
            }
            System.out.println(line);
            if (value(form, "sar") == null && value(form, "ear") == null) {
                answer(exchange, 400, "no sar or ear archive in the request");
            } else {
                answer(exchange, 200, "deployed");
            }
        } catch (ParseException e) {
            answer(exchange, 400, e.getMessage());
        }
    }

    private static String value(NVPair[] form, String name) {
        for (NVPair pair : form) {
            if (pair.getName().equals(name)) {
                return pair.getValue();
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
