/*
 * Starts SampleService inside this JVM, where it reads its settings from the product directory,
 * and talks to it over HTTP with the JDK HttpClient. The tests check the port it picks, its JSON
 * and JSONP answers, the samples it runs and its console page in a headless browser. Each test
 * starts a service, and stop shuts it down afterwards and waits for every child process, so the
 * next test finds ports 18080 and 18081 free. waitFor polls a supplier until its text holds the
 * expected part, and url turns a failed request into its message so that polling goes on.
 */
package com.luciad.ux.start.sampleservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.luciad.ux.start.StartIT;
import com.luciad.ux.start.logging.LogService;
import com.luciad.ux.start.process.ProcessManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the sample service as Start does, in this JVM, on the starter jar's stand-in installation.
 */
class SampleServiceIT {

  /**
   * One client serves both the HTTP requests and the browser's WebSocket.
   */
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  static String get(String aURL) throws Exception {
    return CLIENT.send(HttpRequest.newBuilder(URI.create(aURL)).build(), HttpResponse.BodyHandlers.ofString()).body();
  }

  /**
   * Polls 200 times 100 ms, about 20 s, and returns the whole text so the caller can check more of
   * it; the last value goes into the failure message.
   */
  static String waitFor(Supplier<String> aValue, String aExpected) throws Exception {
    String value = null;
    for (int i = 0; i < 200; i++) {
      value = aValue.get();
      if (value != null && value.contains(aExpected)) {
        return value;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("No " + aExpected + " in " + value);
  }

  /**
   * A failed request, such as one made before the service listens, yields the exception's text
   * instead of throwing.
   */
  static Supplier<String> url(String aURL) {
    return () -> {
      try {
        return get(aURL);
      } catch (Exception e) {
        return e.toString();
      }
    };
  }

  @AfterEach
  void stop() throws Exception {
    // Stops the service first, then the sample processes it started.
    SampleService.stopService();
    // Ends the samples that the service started, as the starter does when it exits.
    ProcessManager.getInstance().dispose();
    // Waits up to 30 s for each child process so that its port is free for the next test.
    for (ProcessHandle child : ProcessHandle.current().children().toList()) {
      child.onExit().get(30, TimeUnit.SECONDS);
    }
  }

  @Test
  void listensOnTheConfiguredPortAndRefusesATakenOne() throws Exception {
    SampleService service = SampleService.startService();
    assertEquals(18080, service.getPort());
    // A second starter on the same installation reports the taken port and opens no window.
    ProcessBuilder second = new ProcessBuilder(StartIT.JAVA,
                                               "-Djava.awt.headless=true", "-jar", StartIT.PRODUCT.resolve("starter.jar").toString());
    // A second starter on the same installation, headless and with its output merged, must report
    // the taken port and end within 60 s.
    Process process = second.redirectErrorStream(true).start();
    assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the second starter ended");
    String out = new String(process.getInputStream().readAllBytes());
    assertTrue(out.contains("Could not start the sample service: Port already in use. You can specify another port in docs/lib/js/settings.js"), out);
  }

  @Test
  void usesThePort10000WithoutItsSetting(@TempDir Path aDir) throws Exception {
    Path settings = StartIT.PRODUCT.resolve("docs/lib/js/settings.js");
    // Moving settings.js out makes the service fall back to port 10000; the finally block moves it
    // back so the other tests get 18080 again.
    Files.move(settings, aDir.resolve("settings.js"));
    try {
      assertEquals(10000, SampleService.startService().getPort());
      assertTrue(get("http://localhost:10000/hello").contains("\"product\":\"Sample SDK\""));
    } finally {
      Files.move(aDir.resolve("settings.js"), settings);
    }
    // The fallback is logged as a warning.
    assertTrue(LogService.getLog().stream().anyMatch(entry -> entry.fLevel == LogService.Level.WARNING
        && entry.fMessage.equals("Couldn't read port configuration, using default port [10000]")));
  }

  @Test
  void answersHelloRunStatusAndLogAsJSONP() throws Exception {
    SampleService.startService();
    // The callback parameter wraps the JSON answer in a call.
    assertEquals("cb({\"version\":\"1.0.0\",\"product\":\"Sample SDK\"});", get("http://localhost:18080/hello?callback=cb"));
    assertEquals("{\"error\":\"No sample specified\"}", get("http://localhost:18080/run"));

    // The log size before the run; the start parameter asks only for entries from this index on.
    int start = LogService.getLog().size();
    // "%20" splits into two arguments, "a b"; the reply comes at once while the sample's output
    // arrives later in the log.
    assertEquals("{}", get("http://localhost:18080/run?sample=samples.basic.viewer.Main&args=a%20b"));
    String log = waitFor(url("http://localhost:18080/log?callback=cb&start=" + start), "Terminated with code 0");
    // The entries from start on: the first is the run's own.
    assertTrue(log.startsWith("cb([{\"fOwner\":null,\"fLevel\":\"INFO\""), log);
    // The first "fMessage" in the answer is the run's own line.
    assertEquals(log.indexOf("\"fMessage\":"), log.indexOf("\"fMessage\":\"Running samples.basic.viewer.Main\""), log);
    assertTrue(log.contains(",\"fTag\":\"samples.basic.viewer.Main\",\"fMessage\":\"Viewer arguments: a b\""), log);
    // A start that is not a number gives an empty array.
    assertEquals("[]", get("http://localhost:18080/log?start=x"));
    // The viewer has already ended, so it has no handle.
    assertEquals("{\"handle\":null}", get("http://localhost:18080/status?sample=samples.basic.viewer.Main"));

    get("http://localhost:18080/run?sample=samples.web.server.Main");
    waitFor(url("http://localhost:18080/status?sample=samples.web.server.Main&callback=cb"), "cb({\"handle\":");
    // The server sample keeps running, so its handle is a number.
    assertTrue(get("http://localhost:18080/status?sample=samples.web.server.Main").matches("\\{\"handle\":\\d+}"));
  }

  @Test
  void theConsolePageShowsTheLinesOfItsProcessAsTheyCome(@TempDir Path aProfile) throws Exception {
    SampleService.startService();
    get("http://localhost:18080/run?sample=samples.basic.viewer.Main");
    waitFor(url("http://localhost:18080/log"), "Viewer arguments");
    get("http://localhost:18080/run?sample=samples.web.server.Main");
    // Keeps only the digits of the answer, which leaves the handle.
    String handle = waitFor(url("http://localhost:18080/status?sample=samples.web.server.Main"), "\"handle\":").replaceAll("\\D", "");
    // The server's first line must be in the log before the page opens.
    waitFor(url("http://localhost:18080/log"), "Serving on");
    // Headless browser with its own profile and remote debugging on port 18082, showing the
    // console for the server's handle.
    Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
                                          "--disable-background-networking", "--disable-component-update", "--disable-sync",
                                          "--user-data-dir=" + aProfile, "--remote-debugging-port=18082",
                                          "http://localhost:18080/html/console.html?h=" + handle).start();
    try {
      // The browser's /json list gives the console page's debugger WebSocket URL.
      Matcher page = Pattern.compile("\"webSocketDebuggerUrl\":\\s*\"(ws://[^\"]+/page/[^\"]+)\"")
          .matcher(waitFor(url("http://localhost:18082/json"), "console.html?h=" + handle));
      assertTrue(page.find());
      BlockingQueue<String> replies = new LinkedBlockingQueue<>();
      // Joins the text fragments until the last one, queues each whole message and asks for one
      // more.
      WebSocket socket = CLIENT.newWebSocketBuilder().buildAsync(URI.create(page.group(1)), new WebSocket.Listener() {
        private final StringBuilder fText = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket aSocket, CharSequence aData, boolean aLast) {
          fText.append(aData);
          if (aLast) {
            replies.add(fText.toString());
            fText.setLength(0);
          }
          aSocket.request(1);
          return null;
        }
      }).join();
      // Asks the page for its visible text with Runtime.evaluate and waits up to 10 s for the raw
      // reply; null when none comes.
      Supplier<String> shown = () -> {
        try {
          socket.sendText("{\"id\":1,\"method\":\"Runtime.evaluate\",\"params\":{\"expression\":\"document.body.innerText\"}}", true).join();
          return replies.poll(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
      };
      // The page shows the server's lines but not the viewer's, which belong to another process.
      assertFalse(waitFor(shown, "Serving on http://localhost:18081/").contains("Viewer arguments"));
      get("http://localhost:18081/later");
      // A request made after the page opened must show up on it.
      waitFor(shown, "Served /later");
    } finally {
      // The browser is ended even when a check fails.
      chromium.destroy();
    }
  }
}
