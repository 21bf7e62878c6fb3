/*
 * Shows one button per running background process, loading its layout from an FXML resource with
 * itself as both root and controller. After loading, the inner ProcessController is registered
 * with the ProcessManager singleton. Start and termination callbacks are moved onto the JavaFX
 * application thread with Platform.runLater, so fRunningTasks and the child list change only
 * there. Clicking a process button opens its menu to show that process's console page or to stop
 * it.
 */
package com.luciad.ux.start.controller;

import com.luciad.ux.common.DialogController;
import com.luciad.ux.common.util.IOUtil;
import com.luciad.ux.start.process.Handle;
import com.luciad.ux.start.process.ProcessManager;
import com.luciad.ux.start.process.ProcessObserver;
import com.luciad.ux.start.sampleservice.SampleService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

/**
 * This custom component is integrated in the main window to show a button for each running background process.
 */
public class TaskBar extends HBox {
  private final ProcessController fProcessController = new ProcessController();
  /**
   * Keyed by process handle so that removeTask can find the button to drop when that process
   * terminates.
   */
  private final Map<Handle, Control> fRunningTasks = new HashMap<>();

  public TaskBar() {
    FXMLLoader loader = new FXMLLoader(getClass().getResource("/ui/start/TaskBar.fxml"));
    loader.setRoot(this);
    loader.setController(this);
    try {
      loader.load();
    } catch (IOException e) {
      // If loading fails, only the stack trace is printed and the bar is still built.
      e.printStackTrace();
    }
  }

  @FXML
  private void initialize() {
    ProcessManager.getInstance().addObserver(fProcessController);
  }

  @FXML
  private void openConsole(ActionEvent aActionEvent) {
    // A null handle builds a console URI with no query, so the page is not tied to one process.
    openConsole((Handle) null);
  }

  private void openConsole(Handle aHandle) {
    URI uri = getConsoleURI(aHandle);
    try {
      IOUtil.open(uri);
    } catch (Exception ex) {
      DialogController.showErrorDialog(this, "Couldn't open console",
        "Something went wrong while trying to open a browser. Please point your browser to\n"
        + uri.toString());
    }
  }

  private static URI getConsoleURI(Handle aHandle) {
    URI uri;
    try {
      uri = new URI("http",
                                     null,
                                     "localhost",
                                     SampleService.getService().getPort(),
                                     "/html/console.html",
                                     aHandle != null ? "h=" + aHandle.getId() : null,
                                     null);
    }
    catch (URISyntaxException eUSE) {
      // Only the port and the handle id vary here. With assertions disabled, this path returns
      // null.
      assert false : "URI is static";
      return null;
    }
    return uri;
  }

  private void addTask(Handle aHandle, String aName) {
    String name = taskName(aName);
    Button button = new Button(name);
    MenuItem stopSample = new MenuItem("Stop");
    stopSample.setOnAction(new StopSampleHandler(aHandle));
    MenuItem openConsole = new MenuItem("Open console");
    openConsole.setOnAction(new OpenSampleConsoleHandler(aHandle));
    button.setContextMenu(new ContextMenu(openConsole, stopSample));
    // A plain click also shows the menu at the pointer, so it does not need a secondary click.
    button.addEventHandler(MouseEvent.MOUSE_CLICKED, fOpenContextMenuHandler);
    fRunningTasks.put(aHandle, button);
    getChildren().add(button);
  }

  private final EventHandler<MouseEvent> fOpenContextMenuHandler = new EventHandler<MouseEvent>() {
    @Override
    public void handle(MouseEvent aMouseEvent) {
      ((Control) aMouseEvent.getSource()).getContextMenu()
                                         .show((Node) aMouseEvent.getSource(),
                                               aMouseEvent.getScreenX(),
                                               aMouseEvent.getScreenY());
    }
  };

  private void removeTask(Handle aHandle) {
    // An unknown handle gives null here, and nothing is removed. This happens for a process that
    // started before this bar registered.
    Control button = fRunningTasks.remove(aHandle);
    if (button != null) {
      getChildren().remove(button);
    }
  }

  private static String taskName(String aName) {
    // Takes the text between the first and last dot: "x.Demo.y" gives indexOf 1 and lastIndexOf 6,
    // so the result is "Demo". A name with fewer than two dots makes substring throw.
    return aName.substring(aName.indexOf(".") + 1, aName.lastIndexOf("."));
  }

  public class ProcessController implements ProcessObserver {
    private ProcessController() {
    }

    @Override
    public void processStarted(final Handle aHandle, final String aName) {
      // Callbacks arrive on whatever thread the manager notifies from, including pipe threads at
      // termination. The scene graph must be changed on the FX thread.
      Platform.runLater(new Runnable() {
        @Override
        public void run() {
          addTask(aHandle, aName);
        }
      });
    }

    @Override
    public void processTerminated(final Handle aHandle, int aExitCode) {
      Platform.runLater(new Runnable() {
        @Override
        public void run() {
          removeTask(aHandle);
        }
      });
    }
  }

  private class StopSampleHandler implements EventHandler<ActionEvent> {
    private final Handle fHandle;

    private StopSampleHandler(Handle aHandle) {
      fHandle = aHandle;
    }

    @Override
    public void handle(ActionEvent aActionEvent) {
      // The manager acts only for a non-null requester. It throws NoSuchElementException if the
      // process is no longer registered.
      ProcessManager.getInstance().destroy(fProcessController, fHandle);
    }
  }

  private class OpenSampleConsoleHandler implements EventHandler<ActionEvent> {
    private final Handle fHandle;

    private OpenSampleConsoleHandler(Handle aHandle) {
      fHandle = aHandle;
    }

    @Override
    public void handle(ActionEvent aActionEvent) {
      openConsole(fHandle);
    }
  }
}
