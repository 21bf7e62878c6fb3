// Stand-in server sample program of the stand-in installation: serves HTTP on a localhost port
// (-Dsample.port, 18081 by default) and prints a line for each request, until it is stopped.
package samples.web.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Main {
  public static void main(String[] aArgs) throws IOException {
    int port = Integer.getInteger("sample.port", 18081);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", aExchange -> {
      System.out.println("Served " + aExchange.getRequestURI());
      byte[] body = "Web server sample\n".getBytes(StandardCharsets.UTF_8);
      aExchange.sendResponseHeaders(200, body.length);
      try (OutputStream output = aExchange.getResponseBody()) {
        output.write(body);
      }
    });
    server.start();
    System.out.println("Serving on http://localhost:" + port + "/");
  }
}
