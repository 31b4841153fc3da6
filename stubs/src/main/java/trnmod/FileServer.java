/*
 * Stand-in for the bank's file server TRNMOD (see README), as FileManagerClient and DseFileResolver use it:
 * an HTTP server on 127.0.0.1 that stores each multipart upload (a POST to any path, the file in the part
 * "attached-file", its name in the part's filename in windows-1251) as a file of its folder, answers with the
 * header URI-Name giving the URL where it is fetched (/files/<id>?localURI=<name>, the name URL-encoded in
 * windows-1251, as DseFileResolver reads it back), and serves such URLs (GET).
 * Run: java -cp <stubs classes> trnmod.FileServer PORT [FOLDER]   (FOLDER: where uploads are kept, default a temp folder)
 */
package trnmod;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileServer {
    private static final Charset CP1251 = Charset.forName("windows-1251");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        Path dir = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("trnmod");
        HttpServer server = start(Integer.parseInt(args[0]), dir);
        System.out.println("TRNMOD stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/trnmod, files in " + dir);
    }

    /** starts the server (port 0: any free port, see getAddress()); uploads are kept in dir as dir/<id> */
    public static HttpServer start(int port, Path dir) throws IOException {
        Files.createDirectories(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                if ("POST".equals(ex.getRequestMethod()))
                    upload(ex, dir);
                else if ("GET".equals(ex.getRequestMethod()))
                    download(ex, dir);
                else
                    ex.sendResponseHeaders(405, -1);
            } catch (Exception e) {
                System.err.println("TRNMOD stand-in: " + e);
                ex.sendResponseHeaders(500, -1);
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    private static void upload(HttpExchange ex, Path dir) throws IOException {
        Matcher b = BOUNDARY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find())
            throw new IOException("not a multipart upload");
        // ISO-8859-1 keeps one char per byte: search as text, cut as bytes
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + b.group(1);
        int part = text.indexOf(delim), head = text.indexOf("\r\n\r\n", part), end = text.indexOf("\r\n" + delim, head);
        if (part < 0 || head < 0 || end < 0)
            throw new IOException("malformed multipart body");
        Matcher f = FILENAME.matcher(new String(body, part, head - part, CP1251));
        String name = f.find() ? f.group(1) : "file";
        String id = UUID.randomUUID().toString();
        Files.write(dir.resolve(id), Arrays.copyOfRange(body, head + 4, end));
        String host = ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
        ex.getResponseHeaders().set("URI-Name", "http://" + host + "/files/" + id + "?localURI=" + URLEncoder.encode(name, CP1251));
        ex.sendResponseHeaders(200, -1);
    }

    private static void download(HttpExchange ex, Path dir) throws IOException {
        String path = ex.getRequestURI().getPath();
        Path file = path.startsWith("/files/") ? dir.resolve(path.substring(7)).normalize() : null;
        if (file == null || !file.getParent().equals(dir.normalize()) || !Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(file, os);
        }
    }
}
