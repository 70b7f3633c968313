/*
 * Stand-in for the post office's tracking page, which can't be reached from here. It is not the
 * real page: it serves, for the code in the query's P_COD_UNI, the table lines that the app's
 * getTrackInfo reads ("rowspan" lines for events, "colspan" lines for their details), built from
 * a plain data folder: one file per code, named by the code, one line per event,
 * "date | place | status" or "date | place | status | detail". The folder is read at each request.
 * Runs reach it as an HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=its port).
 *
 * java stubs/sro/TrackingPage.java <port> <data folder>
 */
package sro;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackingPage {

    private static final Pattern CODE = Pattern.compile("P_COD_UNI=([A-Za-z0-9]+)");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Tracking page stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on a loopback port (0 picks a free one). */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Matcher code = CODE.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
            byte[] body = page(code.find() ? data.resolve(code.group(1)) : null)
                    .getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String page(Path events) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><table>\n<tr><td>Data</td><td>Local</td><td>Situação</td></tr>\n");
        if (events != null && Files.isRegularFile(events)) {
            for (String line : Files.readAllLines(events, StandardCharsets.UTF_8)) {
                String[] field = line.trim().split("\\s*\\|\\s*");
                if (field.length < 3) {
                    continue;
                }
                html.append("<tr><td rowspan=").append(field.length > 3 ? 2 : 1).append('>').append(field[0])
                    .append("</td><td>").append(field[1])
                    .append("</td><td><FONT COLOR=\"000000\">").append(field[2]).append("</font></td></tr>\n");
                if (field.length > 3) {
                    html.append("<tr><td colspan=2>").append(field[3]).append("</td></tr>\n");
                }
            }
        }
        return html.append("</table></body></html>\n").toString();
    }
}
