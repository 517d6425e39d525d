package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

/**
 * Stand-in for the game's config server, which can't be had here. GET /api/v1/sdk/cfgs/?cc=N
 * answers 200 with the MessagePack map {"d": {key: value}} of the "N.key=value" lines in
 * cfgs.properties beside this file; a cc with no lines answers 404.
 * Run alone with the address as its argument, the manifest's "address" meta-data.
 */
public class ConfigServer {
    private static final Pattern CC = Pattern.compile("(?:^|&)cc=([^&]*)");

    public static HttpServer start(String address) throws IOException {
        final Properties cfgs = new Properties();
        try (Reader in = new InputStreamReader(
                new FileInputStream("stubs/configserver/cfgs.properties"), StandardCharsets.UTF_8)) {
            cfgs.load(in);
        }
        URI uri = URI.create(address);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/api/v1/sdk/cfgs/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                Matcher cc = CC.matcher(query == null ? "" : query);
                String prefix = (cc.find() ? cc.group(1) : "") + ".";
                Map<String, String> d = new TreeMap<>();
                for (String name : cfgs.stringPropertyNames()) {
                    if (name.startsWith(prefix)) {
                        d.put(name.substring(prefix.length()), cfgs.getProperty(name));
                    }
                }
                if (d.isEmpty()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
                packer.packMapHeader(1).packString("d").packMapHeader(d.size());
                for (Map.Entry<String, String> entry : d.entrySet()) {
                    packer.packString(entry.getKey()).packString(entry.getValue());
                }
                byte[] body = packer.toByteArray();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args[0]);
        System.out.println("Config server stand-in at " + args[0]);
    }
}
