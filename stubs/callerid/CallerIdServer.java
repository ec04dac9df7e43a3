/*
 * Stand-in for the caller-ID server that LeaderService asks about a caller
 * (GET <base address>/api/third/search?access_token=...&phone=<the E.164 number's digits>), on the
 * JDK's HTTP server, on this machine's loopback address. It answers
 * {"results":{"is_spammer":...,"name":...}} from a data file of numbers, a line each:
 * number,is_spammer,name (numbers.csv beside this file). A number that the file doesn't list is no
 * spammer and has no name.
 * Start: java -cp target/classes callerid.CallerIdServer [port] [data file]
 */
package callerid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class CallerIdServer {

    private final Map<String, String[]> mNumbers = new HashMap<>();
    private final HttpServer mServer;

    /** Port 0 takes a free one. */
    public CallerIdServer(int port, File numbers) throws IOException {
        for (String line : Files.readAllLines(numbers.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split(",", 3);
            if (!line.startsWith("#") && fields.length == 3) {
                mNumbers.put(fields[0].replaceAll("[^0-9]", ""), fields);
            }
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/third/search", this::search);
        mServer.start();
    }

    /** The base address that the app's config points the lookup at. */
    public String getBaseUrl() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        String phone = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("phone=")) {
                phone = URLDecoder.decode(parameter.substring(6), "UTF-8").replaceAll("[^0-9]", "");
            }
        }
        String[] found = mNumbers.get(phone);
        boolean spammer = found != null && Boolean.parseBoolean(found[1].trim());
        String name = found == null ? "" : found[2].trim().replace("\\", "\\\\").replace("\"", "\\\"");
        byte[] body = ("{\"results\":{\"is_spammer\":" + spammer + ",\"name\":\"" + name + "\"}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File numbers = new File(args.length > 1 ? args[1] : "stubs/callerid/numbers.csv");
        System.out.println("Caller-ID stand-in at " + new CallerIdServer(port, numbers).getBaseUrl());
    }
}
