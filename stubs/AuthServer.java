/*
 * Stand-in for the number-authorization server, which can't be had here. The server is a
 * licence-type check, so this stand-in always refuses: whatever is POSTed to it, on any path, it
 * answers that no carrier is authorized ("0000\r\n").
 *
 * Start on loopback:  java stubs/AuthServer.java PORT
 * Point the app at it with the JVM settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AuthServer {

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] reply = "0000\r\n".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("authorization stand-in (always refuses) on 127.0.0.1:" + server.getAddress().getPort());
    }
}
