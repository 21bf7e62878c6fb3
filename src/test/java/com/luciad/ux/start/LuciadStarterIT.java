/*
 * Drives the starter's window inside this JVM with a JavaFX Robot. It checks what the window
 * shows, which sample processes it starts and stops, and which pages it hands to the opener. start
 * runs Start.main on its own thread and keeps the first showing Stage and a Robot in static fields
 * that every test shares. Each UI read or action goes through waitFor or fx, which run it on the
 * JavaFX thread and retry until the result is neither null nor false. The order annotations
 * matter: test 4 leaves the web server sample running for test 6, which closes the window and
 * checks that the service and child processes end.
 */
package com.luciad.ux.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.luciad.ux.start.process.ProcessManager;
import com.luciad.ux.start.sampleservice.SampleService;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the program as its start command does, without arguments, in this JVM under Xvfb, and
 * drives its one window. The tests run in order on that window: the server sample started by one
 * is stopped or closed by the next.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LuciadStarterIT {

  /**
   * Main class of the server sample, used to ask ProcessManager for the running process and its
   * id.
   */
  private static final String SERVER = "samples.web.server.Main";
  /**
   * Console page on port 18080, the port that the first test expects the service to report; the
   * task bar menu opens it with "?h=" and a process id appended.
   */
  private static final String CONSOLE = "http://localhost:18080/html/console.html";

  /**
   * Thread running Start.main; test 6 checks that it has ended once the window is closed.
   */
  private static Thread fMain;
  /**
   * First window found showing after start; every node lookup goes through its scene.
   */
  private static Stage fStage;
  private static Robot fRobot;

  @BeforeAll
  static void start() throws Exception {
    // Start.main gets its own thread so this method can go on to poll for the window; a checked
    // exception from it is rethrown unchecked, which ends only that thread.
    fMain = new Thread(() -> {
      try {
        Start.main(new String[0]);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    fMain.start();
    // Retries until some window is showing; waitFor reads the window list on the JavaFX thread.
    fStage = waitFor(() -> (Stage) Window.getWindows().stream().filter(Window::isShowing).findFirst().orElse(null));
    // A JavaFX Robot has to be built on the JavaFX thread, which waitFor arranges.
    fRobot = waitFor(Robot::new);
  }

  /**
   * Runs on the JavaFX thread and waits for the value until it is neither null nor false.
   */
  static <T> T waitFor(Callable<T> aValue) throws Exception {
    // Keeps the most recent failure so that the timeout error carries it as its cause.
    Exception last = null;
    // 300 tries with a 100 ms sleep after each give at least 30 s before the timeout.
    for (int i = 0; i < 300; i++) {
      CompletableFuture<T> value = new CompletableFuture<>();
      try {
        // Platform.runLater throws IllegalStateException while the toolkit is not started, so the
        // catch below turns this into another try.
        Platform.runLater(() -> {
          try {
            value.complete(aValue.call());
          } catch (Throwable e) {
            // Throwable is caught so that a failed assertion in the callable also completes the
            // future; it comes back as an ExecutionException and leads to a retry instead of a 10
            // s wait.
            value.completeExceptionally(e);
          }
        });
        // TimeoutException is not caught, so a JavaFX thread that stays busy for 10 s fails the
        // test at once.
        T result = value.get(10, TimeUnit.SECONDS);
        // The Boolean.FALSE check lets boolean conditions poll: false retries, while true or any
        // other non-null value, such as a found Button, is returned.
        if (result != null && !Boolean.FALSE.equals(result)) {
          return result;
        }
      } catch (IllegalStateException | ExecutionException e) {
        // The toolkit is not up yet, or the node is not there yet.
        last = e;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("Timed out", last);
  }

  /**
   * Returns true after the action, so it counts as done the first time the action runs without
   * throwing; an action that throws is run again, so actions must tolerate repeats.
   */
  static void fx(Runnable aAction) throws Exception {
    waitFor(() -> {
      aAction.run();
      return true;
    });
  }

  /**
   * Searches every descendant with the "button" style class and takes the first whose text equals
   * aText; it gives null when there is none, which waitFor treats as not there yet.
   */
  static Button button(Parent aRoot, String aText) {
    return (Button) aRoot.lookupAll(".button").stream()
        .filter(node -> aText.equals(((Button) node).getText())).findFirst().orElse(null);
  }

  /**
   * CSS lookup on the main scene, such as "#fxApps"; null until such a node exists.
   */
  static Node node(String aId) {
    return fStage.getScene().lookup(aId);
  }

  @SuppressWarnings("unchecked")
  static ComboBox<Object> samplesMenu() {
    return (ComboBox<Object>) node("#fxSamplesMenu");
  }

  /**
   * Lines of the opener's log file, named by the XDG_OPEN_LOG environment variable; an empty list
   * before the file exists, so a size taken then is 0.
   */
  static List<String> opened() throws IOException {
    Path log = Paths.get(System.getenv("XDG_OPEN_LOG"));
    return Files.exists(log) ? Files.readAllLines(log) : List.of();
  }

  /**
   * Checks only lines from index aFrom on, so pages opened by earlier steps don't count: with
   * aFrom 2 and three lines, only the third is compared.
   */
  static void waitForOpened(int aFrom, String aTarget) throws Exception {
    waitFor(() -> {
      List<String> opened = opened();
      return opened.subList(aFrom, opened.size()).contains(aTarget);
    });
  }

  /**
   * Waits for the dialog with this title, checks its message and closes it with its button.
   */
  static void closeDialog(String aTitle, String aMessage) throws Exception {
    Predicate<Window> titled = window -> window.isShowing() && window instanceof Stage && aTitle.equals(((Stage) window).getTitle());
    Stage dialog = waitFor(() -> (Stage) Window.getWindows().stream().filter(titled).findFirst().orElse(null));
    fx(() -> {
      // Exactly one such dialog must be open, so an action that opened two fails here.
      assertEquals(1, Window.getWindows().stream().filter(titled).count());
      assertTrue(((Label) dialog.getScene().lookup("#fxMessage")).getText().contains(aMessage));
      button(dialog.getScene().getRoot(), "Close").fire();
    });
    // Waits until the dialog is hidden so that a later closeDialog cannot find the same one.
    waitFor(() -> !dialog.isShowing());
  }

  static void click(Node aNode) throws Exception {
    fx(() -> {
      // Converts the node's bounds to screen coordinates and clicks their centre.
      Bounds bounds = aNode.localToScreen(aNode.getBoundsInLocal());
      fRobot.mouseMove(bounds.getCenterX(), bounds.getCenterY());
      fRobot.mouseClick(MouseButton.PRIMARY);
    });
  }

  static void press(KeyCode aKey) throws Exception {
    fx(() -> {
      fRobot.keyPress(aKey);
      fRobot.keyRelease(aKey);
    });
    // Sleeps outside the JavaFX thread so that the window handles each key before the next one.
    Thread.sleep(50);
  }

  /**
   * Types the keys through the window as the keyboard does: letters, ' ', '.' and '\n' for Enter.
   */
  static void type(String aKeys) throws Exception {
    for (char key : aKeys.toCharArray()) {
      // ' ', '.' and '\n' have their own key codes; any other character is upper-cased to a
      // KeyCode constant name, so 'x' gives KeyCode.X, and a character with no such constant makes
      // valueOf throw.
      press(key == ' ' ? KeyCode.SPACE : key == '.' ? KeyCode.PERIOD : key == '\n' ? KeyCode.ENTER : KeyCode.valueOf(String.valueOf(key).toUpperCase()));
    }
  }

  /**
   * True when a TCP connection to the port succeeds; the socket is closed again at once.
   */
  static boolean listens(int aPort) {
    try (Socket socket = new Socket("localhost", aPort)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  @Test
  @Order(1)
  void showsTheProductAndTheServicePort() throws Exception {
    // The assertions run inside fx, so a label that is not yet filled makes them retry until it
    // is.
    fx(() -> {
      assertEquals("Sample SDK 1.0.0", fStage.getTitle());
      assertEquals("Sample SDK 1.0.0", ((Label) node("#fxProductInfo")).getText());
      assertEquals("Sample service running on port 18080", ((Label) node("#fxServiceInfo")).getText());
    });
  }

  @Test
  @Order(2)
  void runsAnAppAndOpensItsPageOnceItAnswers() throws Exception {
    FlowPane apps = (FlowPane) node("#fxApps");
    assertEquals(List.of("Viewer", "Web Server", "Editor"),
                 waitFor(() -> apps.getChildren().stream().map(app -> ((Button) app).getText()).collect(Collectors.toList())));
    Button webServer = button(apps, "Web Server");
    // Log size taken before firing, so only pages opened by this click count.
    int from = opened().size();
    fx(() -> {
      webServer.fire();
      // The button is disabled in the same event that fires it.
      assertTrue(webServer.isDisabled());
    });
    // Firing gives the button a ColorAdjust effect; the effect is cleared after the sample's page
    // on 18081 has opened, while the button stays disabled and a "web.server" task button shows.
    waitFor(() -> webServer.getEffect() instanceof ColorAdjust);
    waitForOpened(from, "http://localhost:18081/");
    waitFor(() -> webServer.getEffect() == null && webServer.isDisabled() && button(fStage.getScene().getRoot(), "web.server") != null);
  }

  @Test
  @Order(3)
  void opensConsolesAndStopsASampleFromTheTaskBar() throws Exception {
    int from = opened().size();
    fx(() -> button(fStage.getScene().getRoot(), "Console").fire());
    waitForOpened(from, CONSOLE);

    // Task bar button added for the server sample in test 2; clicking it shows its context menu.
    Button task = waitFor(() -> button(fStage.getScene().getRoot(), "web.server"));
    click(task);
    waitFor(() -> task.getContextMenu().isShowing());
    List<MenuItem> menu = task.getContextMenu().getItems();
    fx(() -> menu.get(0).fire());
    // The first menu item opens the console for that one process, with the id that ProcessManager
    // gives for the server's main class.
    waitForOpened(from, CONSOLE + "?h=" + ProcessManager.getInstance().getProcessByName(SERVER).getId());

    assertEquals("Stop", menu.get(1).getText());
    fx(() -> menu.get(1).fire());
    Button webServer = button((Parent) node("#fxApps"), "Web Server");
    // Stop removes the task button from the bar and enables the app button again.
    waitFor(() -> task.getParent() == null && !webServer.isDisabled());
    assertFalse(listens(18081));
  }

  @Test
  @Order(4)
  void filtersAndRunsTheSamplesOfTheSamplesBox() throws Exception {
    // Waits for port 18081 to be free before the server sample is started again.
    waitFor(() -> !listens(18081));
    ComboBox<Object> samples = samplesMenu();
    Button run = (Button) node("#fxRunSample");
    fx(() -> {
      samples.getEditor().setText("  ");
      run.fire();
      // Run with a blank entry opens no window, so only the main Stage is counted.
      assertEquals(1, Window.getWindows().stream().filter(window -> window instanceof Stage).count());
      samples.getEditor().setText("");
    });
    click(samples.getEditor());
    type("x");
    // A typed "x" matches no sample, so the list is empty and the popup hidden; Backspace gives
    // back all 3.
    waitFor(() -> samples.getItems().isEmpty() && !samples.isShowing());
    press(KeyCode.BACK_SPACE);
    waitFor(() -> samples.getItems().size() == 3);
    // Enter runs the typed id, which matches no sample and opens an error dialog.
    type("made.up\n");
    closeDialog("Error", "made.up is not a valid sample id");

    fx(() -> {
      // The full "name [class]" text of an entry runs that sample; a command-line sample opens a
      // dialog instead.
      samples.getEditor().setText("Console Converter [samples.basic.console.Main]");
      run.fire();
    });
    closeDialog("Command-line sample", "with the basic.console.bat (or .sh) script");

    fx(() -> samples.getEditor().setText(""));
    click(samples.getEditor());
    type("web server");
    waitFor(() -> "web server".equals(samples.getEditor().getText()) && samples.isShowing());
    // "web server" leaves one entry, shown as its name and class.
    fx(() -> assertEquals("[Web Server [samples.web.server.Main]]", samples.getItems().toString()));
    press(KeyCode.DOWN);
    // DOWN selects that entry and Enter runs it; the task button shows while Run is disabled.
    type("\n");
    waitFor(() -> button(fStage.getScene().getRoot(), "web.server") != null && run.isDisabled());
    // A second Enter while the server runs opens the "already running" dialog, and Run is enabled
    // again once it is closed.
    type("\n");
    closeDialog("Service already running", "The service \"Web Server\" is already running.");
    waitFor(() -> !run.isDisabled());
  }

  @Test
  @Order(5)
  void handsTheDocumentationToTheOpener() throws Exception {
    int from = opened().size();
    fx(() -> button(fStage.getScene().getRoot(), "Documentation").fire());
    // The opener gets the absolute file path of the documentation's index page under the product
    // directory.
    waitForOpened(from, StartIT.PRODUCT.resolve("docs/index.html").toString());
  }

  @Test
  @Order(6)
  void closingTheWindowStopsTheServiceAndItsSamples() throws Exception {
    // The server sample started in test 4 must be running before the window closes.
    waitFor(() -> listens(18081));
    fx(() -> fStage.close());
    // Waits up to 30 s for Start.main to return after the window closes.
    fMain.join(30_000);
    assertFalse(fMain.isAlive());
    assertNull(SampleService.getService());
    assertFalse(listens(18080));
    // Waits up to 30 s for each child process of this JVM to exit before checking that the server
    // sample's port is free.
    for (ProcessHandle child : ProcessHandle.current().children().collect(Collectors.toList())) {
      child.onExit().get(30, TimeUnit.SECONDS);
    }
    assertFalse(listens(18081));
  }
}
