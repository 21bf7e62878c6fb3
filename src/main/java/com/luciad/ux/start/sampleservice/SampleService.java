/*
 * Runs a small HTTP server on the loopback address, so a web page on the same machine can start
 * sample classes and query the service. One instance lives in a static field: startService builds
 * it and starts the server, and stopService stops the server, disposes the class runner and clears
 * the field, so the service can be started again. Each JSON handler wraps its exchange in
 * ServiceExchange, which parses the query string and writes the result through JSON.encode, with a
 * function-call wrapper when a callback parameter is given. Files under /html/ are served from the
 * classpath.
 */
package com.luciad.ux.start.sampleservice;

import com.luciad.ux.start.ProductInfo;
import com.luciad.ux.start.classrunner.ClassRunner;
import com.luciad.ux.start.logging.LogService;
import com.luciad.ux.start.process.ProcessManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SampleService {

  private static final int DEFAULT_PORT = 10000;
  private static final String SETTINGS_JS = "docs/lib/js/settings.js";

  private final int fPort;
  private final HttpServer fServer;
  private final ClassRunner fClassRunner;
  private final LogService.Logger fLogger = LogService.getLogger();

  /**
   * Set by startService and cleared by stopService; it is null while no service runs.
   */
  private static SampleService fService;

  /**
   * @return the Service instance, if the service was started using {@link #startService()}
   *         else returns null
   */
  public static SampleService getService() {
    return fService;
  }

  /**
   * Starts the service.
   * @throws IOException if the service is already running or the server cannot be created
   */
  public static SampleService startService() throws IOException {
    // A second start while the service runs fails instead of replacing the running instance.
    if (fService != null) {
      throw new IOException("Service is already running");
    }
    // If the constructor throws, for example because the port is in use, the field stays null and
    // a later startService can try again.
    fService = new SampleService();
    fService.start();
    return fService;
  }

  /**
   * Stops the service
   */
  public static void stopService() {
    // The server is stopped before the class runner is disposed, so no new request reaches a
    // disposed runner; calling this with no service running does nothing.
    if (fService != null) {
      fService.stop();
      fService.dispose();
      fService = null;
    }
  }

  public int getPort() {
    return fPort;
  }

  public ClassRunner getClassRunner() {
    return fClassRunner;
  }

  /**
   * Only startService creates instances. Any IOException from the settings file, whether it is
   * missing or has no port line, is logged and the default port 10000 is kept.
   */
  private SampleService() throws IOException {
    // Port
    int port = DEFAULT_PORT;
    try {
      port = getConfiguredPort();
    } catch (IOException e) {
      fLogger.warning("Couldn't read port configuration, using default port [" + port + "]", e);
    }
    fPort = port;

    // Server
    try {
      // InetAddress.getByName(null) yields the loopback address, so only local clients can
      // connect; a backlog of 0 leaves the system default.
      fServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(null), fPort), 0);

      fServer.createContext("/run", new RunHandler());
      fServer.createContext("/status", new StatusHandler());
      fServer.createContext("/hello", new HelloHandler());
      fServer.createContext("/log", new LogHandler());
      fServer.createContext("/html/", new StaticContentHandler());

      // With no executor set, HttpServer runs the handlers on the thread that start() creates, one
      // request at a time.
      fServer.setExecutor(null);
    } catch (BindException bindException) {
      throw new IOException("Port already in use. You can specify another port in " + SETTINGS_JS, bindException);
    }

    // Class runner
    fClassRunner = new ClassRunner();
  }

  private void start() {
    fServer.start();
    fLogger.info("Sample service listening on port " + fPort);
  }

  private void stop() {
    // A delay of 0 means the server does not wait for exchanges still in progress.
    fServer.stop(0);
    fLogger.info("Sample service stopped");
  }

  private void dispose() {
    fClassRunner.dispose();
  }

  /**
   * Reads the settings script, found under the installation root, line by line and returns the
   * number from the first line like const SERVICE_PORT = 8080; (here 8080). Spacing around the
   * tokens may vary, and an IOException is thrown if no line matches.
   */
  private static int getConfiguredPort() throws IOException {
    Pattern pattern = Pattern.compile("const\\s+SERVICE_PORT\\s*=\\s*(\\d+)\\s*;");
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(ProductInfo.getInstance().getInstallationRoot().resolve(SETTINGS_JS)))) ) {
      String line;
      while ((line = reader.readLine()) != null) {
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
          return Integer.parseInt(matcher.group(1));
        }
      }
    }
    throw new IOException("Port configuration not found in " + SETTINGS_JS);
  }

  // ///////////////////////////////////////////////////////////////////
  // Handlers
  // ///////////////////////////////////////////////////////////////////

  private static class StaticContentHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange aHttpExchange) throws IOException {
      // The request path starts with "/", so it is looked up from the classpath root:
      // /html/index.html loads the resource html/index.html.
      byte[] content = read(aHttpExchange.getRequestURI().getPath());
      if (content == null) {
        // No such page: an empty 404, and the exchange is closed.
        aHttpExchange.sendResponseHeaders(404, -1);
        aHttpExchange.close();
        return;
      }
      // The whole resource is held in memory, so its exact length is known before the headers are
      // sent.
      aHttpExchange.sendResponseHeaders(200, content.length);
      OutputStream stream = aHttpExchange.getResponseBody();
      stream.write(content);
      stream.close();
    }

    /**
     * Returns null only when no such resource exists; this tells a missing resource apart from an
     * empty one, which gives an empty array.
     */
    private static byte[] read(String aResourcePath) throws IOException {
      try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        try (InputStream input = SampleService.class.getResourceAsStream(aResourcePath)){
          if (input == null) {
            return null;
          }
          byte[] buffer = new byte[16 * 1024];
          int read;
          while ((read = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, read);
          }
          output.flush();
          return output.toByteArray();
        }
      }
    }
  }

  private class LogHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange aHttpExchange) throws IOException {
      ServiceExchange exchange = new ServiceExchange(aHttpExchange);
      // start is an index into the log: with 10 entries and start=7 the last 3 entries are
      // returned. A non-numeric, negative or too-large start hits the catch and returns an empty
      // list.
      List<?> log = LogService.getLog();
      String start = exchange.fQuery.get("start");
      if (start != null) {
        try {
          exchange.sendResponse(log.subList(Integer.parseInt(start), log.size()));
        } catch (Exception e) {
          exchange.sendResponse(Collections.emptyList());
        }
      } else {
        exchange.sendResponse(log);
      }
    }
  }

  private class HelloHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange aHttpExchange) throws IOException {
      ServiceExchange exchange = new ServiceExchange(aHttpExchange);
      ProductInfo productInfo = ProductInfo.getInstance();
      Map<String, Object> product = new HashMap<String, Object>(2);
      product.put("product", productInfo.getProductName());
      product.put("version", productInfo.getProductVersion());
      exchange.sendResponse(product);
    }
  }

  private class StatusHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange aHttpExchange) throws IOException {
      ServiceExchange exchange = new ServiceExchange(aHttpExchange);
      String sample = exchange.fQuery.get("sample");
      Map<String, Object> response = new HashMap<String, Object>(1);
      // A missing or empty sample name gives {}. Otherwise whatever the process manager returns
      // for that name is encoded under "handle": a Handle becomes its numeric id, and null becomes
      // null.
      if (sample != null && !sample.equals("")) {
        response.put("handle", ProcessManager.getInstance().getProcessByName(sample));
      }
      exchange.sendResponse(response);
    }
  }

  private class RunHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange aHttpExchange) throws IOException {
      ServiceExchange exchange = new ServiceExchange(aHttpExchange);
      String sample = exchange.fQuery.get("sample");
      String args = exchange.fQuery.get("args");
      Map<String, Object> response = new HashMap<String, Object>(1);
      if (sample != null) {
        try {
          // The arguments are split on runs of whitespace, so "a  b" gives [a, b], while leading
          // whitespace yields an empty first argument. With no args parameter the class runs with
          // an empty list.
          fClassRunner.runClass(sample, args != null ? Arrays.asList(args.split("\\s+")) : Collections.<String>emptyList());
        } catch (Exception e) {
          // Any failure is logged with the raw query and its message is returned under "error"; a
          // successful start answers {}.
          fLogger.warning("Sample could not be started: " + exchange.fRawQuery, e);
          response.put("error", e.getMessage());
        }
      } else {
        response.put("error", "No sample specified");
      }
      exchange.sendResponse(response);
    }
  }

  // ///////////////////////////////////////////////////////////////////
  // Request/response
  // ///////////////////////////////////////////////////////////////////

  private static class ServiceExchange {
    private final HttpExchange fHttpExchange;
    /**
     * The raw query is kept only for log messages.
     */
    private final String fRawQuery;
    private final Map<String, String> fQuery;

    private ServiceExchange(HttpExchange aHttpExchange) {
      fHttpExchange = aHttpExchange;
      fRawQuery = fHttpExchange.getRequestURI().getRawQuery();
      fQuery = decodeQuery(fRawQuery);
    }

    private void sendResponse(String aResponse) throws IOException {
      byte[] bytes = aResponse.getBytes();
      fHttpExchange.sendResponseHeaders(200, bytes.length);
      OutputStream stream = fHttpExchange.getResponseBody();
      stream.write(bytes);
      stream.close();
    }

    /**
     * The callback query parameter, when present, wraps the JSON in a call to that function; the
     * Content-Type is application/json either way.
     */
    private void sendResponse(Object aResponse) throws IOException {
      String response = JSON.encode(aResponse, fQuery.get("callback"));
      byte[] bytes = response.getBytes();
      fHttpExchange.getResponseHeaders().add("Content-Type", "application/json");
      fHttpExchange.sendResponseHeaders(200, bytes.length);
      OutputStream stream = fHttpExchange.getResponseBody();
      stream.write(bytes);
      stream.close();
    }

    /**
     * Parts without '=' are dropped, "a=" maps a to an empty string, and for a repeated key the
     * last value wins: "a=1&b&a=2" gives {a=2}.
     */
    private static Map<String, String> decodeQuery(String aRawQuery) {
      if (aRawQuery == null) {
        return Collections.emptyMap();
      } else {
        Map<String, String> params = new HashMap<String, String>();
        // Split before decoding, so an encoded '&' or '=' stays inside its value.
        String[] parts = aRawQuery.split("&");
        for (String part : parts) {
          String[] keyAndValue = part.split("=", 2);
          if (keyAndValue.length == 2) {
            params.put(decode(keyAndValue[0]), decode(keyAndValue[1]));
          }
        }
        return params;
      }
    }

    /**
     * Percent-escapes are read as UTF-8 bytes: "a+b%26c" decodes to "a+b&c".
     */
    private static String decode(String aPart) {
      // Only the %-escapes are decoded, as URI.getQuery does: a '+' stays a '+'.
      return URLDecoder.decode(aPart.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
  }
}
