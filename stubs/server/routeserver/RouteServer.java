/*
 * Stand-in for the app's data and route server (the real one can't be had), on this machine only.
 *   GET /<city>/<city>_<lang>.zip  the data package, zipped from the folder <data>/<city>_<lang>/ (entries assets/...)
 *   GET /api/?city=&ori=&des=&lang=&did=&c=  the route XML for ori to des, looked up as the app does offline:
 *       assets/data/sta_<ori>_<c>.xml when c > 0 and it holds des, else sta_<ori>.xml; 404 when there is none.
 * Start: java stubs/server/routeserver/RouteServer.java [PORT] [DATA]   (defaults 18080 and stubs/data)
 */
package routeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class RouteServer {
    private static final Pattern PACKAGE = Pattern.compile("/([A-Za-z0-9]+)/\\1_([A-Za-z0-9]+)\\.zip");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        start(port, data);
        System.out.println("serving " + data + " on localhost:" + port);
    }

    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> handle(exchange, dataDir));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File dataDir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        Matcher m = PACKAGE.matcher(path);
        if (path.equals("/api/")) {
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            File cityDir = new File(dataDir, q.get("city") + "_" + q.get("lang") + "/assets/data");
            String route = null;
            int c = q.containsKey("c") ? Integer.parseInt(q.get("c")) : 0;
            if (c > 0) route = lineAfter(new File(cityDir, "sta_" + q.get("ori") + "_" + c + ".xml"), q.get("des"), 10);
            if (route == null) route = lineAfter(new File(cityDir, "sta_" + q.get("ori") + ".xml"), q.get("des"), 0);
            if (route != null) body = route.getBytes(StandardCharsets.UTF_8);
        } else if (m.matches()) {
            File folder = new File(dataDir, m.group(1) + "_" + m.group(2));
            if (folder.isDirectory()) body = zip(folder);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // The line after the line equal to des, when it is at least minLength long.
    private static String lineAfter(File file, String des, int minLength) throws IOException {
        if (!file.isFile() || des == null) return null;
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i + 1 < lines.size(); i++) {
            if (lines.get(i).equals(des)) {
                String next = lines.get(i + 1);
                return next.length() >= minLength ? next : null;
            }
        }
        return null;
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addTree(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addTree(ZipOutputStream zip, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addTree(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }
}
