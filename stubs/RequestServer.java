// Stand-in for the game's server, which is not part of this project: a small HTTP server on
// localhost for opcode 63/196. It reads the request's flat JSON object of integers and answers
// with one computed from it, on one line: {"ok":1,"sum":<sum of the members>,"count":<members>}.
// A GET has no body and counts as an empty object.
//
// Start: java stubs/RequestServer.java [port]   (port 8765 by default, the one in text.txt)

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request to any path goes to the single handler on "/", which adds up each quoted-key
 * integer member the regex finds in the body without checking that the body is valid JSON.
 */
public class RequestServer {
    private static final Pattern MEMBER = Pattern.compile("\"[^\"]*\"\\s*:\\s*(-?\\d+)");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            long sum = 0;
            int count = 0;
            Matcher m = MEMBER.matcher(body);
            while (m.find()) {
                sum += Long.parseLong(m.group(1));
                count++;
            }
            byte[] reply = ("{\"ok\":1,\"sum\":" + sum + ",\"count\":" + count + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("RequestServer on localhost:" + port);
    }
}
