// Stand-in for the collection server: takes the POSTed event batches on 127.0.0.1:PORT,
// prints each one and answers 200. Run: java stubs/CollectionServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CollectionServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("collection server on http://127.0.0.1:" + port + "/");
    }
}
