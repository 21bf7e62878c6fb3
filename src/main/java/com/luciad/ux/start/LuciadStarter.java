/*
 * Shows the JavaFX sample launcher window and wires its controls to the sample index and the
 * running sample service. The constructor loads the installed samples once, and that list feeds
 * both the editable samples combo box and its keyword filter. When the FXML view is set up,
 * initialize fills the product header and the service port label, adds a button per product app
 * and attaches the key handler. Running a sample, or an app from its button, goes through the
 * sample service's class runner, and stopping the application stops that service.
 */
package com.luciad.ux.start;

import com.luciad.ux.common.DialogController;
import com.luciad.ux.common.util.ApplicationUtil;
import com.luciad.ux.common.util.IOUtil;
import com.luciad.ux.common.util.Strings;
import com.luciad.ux.start.process.ProcessManager;
import com.luciad.ux.start.sampleservice.SampleService;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Launcher for the samples.
 */
public class LuciadStarter extends Application {

  /**
   * Loaded once in the constructor; it is the full list the filter rebuilds the menu from, and
   * what the menu falls back to when the editor is empty.
   */
  private final Collection<Index.Sample> fInstalledSamples;

  private Stage fStage;

  @FXML
  private Pane fxRoot;

  @FXML
  private ImageView fxIcon;

  @FXML
  private Label fxProductInfo;

  @FXML
  private Label fxServiceInfo;

  @FXML
  private FlowPane fxApps;

  @FXML
  private Button fxRunSample;

  @FXML
  private ComboBox<Object> fxSamplesMenu;

  public LuciadStarter() {
    super();
    fInstalledSamples = Index.getInstance().getInstalledSamples();
  }

  @Override
  public void start(Stage stage) throws Exception {
    // initialize sets the window title through fStage, so the field is assigned before the FXML
    // view is set up with this instance.
    fStage = stage;

    ApplicationUtil.initStage(fStage, this, "/ui/start/LuciadStarter.fxml");
    fStage.show();
    // The open list gets the keys first and would pick its highlighted entry on a space, so the
    // space is left to the editor; the list's skin exists once the window is shown.
    ((ComboBoxListViewSkin<?>) fxSamplesMenu.getSkin()).getPopupContent().addEventFilter(KeyEvent.KEY_PRESSED, e -> {
      if (e.getCode() == KeyCode.SPACE) {
        e.consume();
      }
    });
  }

  @Override
  public void stop() throws Exception {
    // Runs when the JavaFX application exits, so closing the launcher window also ends the sample
    // service.
    SampleService.stopService();
  }

  @FXML
  private void initialize() {
    ProductInfo productInfo = ProductInfo.getInstance();
    String product = productInfo.getProductName();
    fStage.setTitle(productInfo.toString());
    fxProductInfo.setText(productInfo.toString());
    setProductIcon(product);
    SampleService service = SampleService.getService();
    if (service != null) {
      // The label's text from the FXML is used as the format pattern, with the service port filled
      // in.
      fxServiceInfo.setText(String.format(fxServiceInfo.getText(), service.getPort()));
    } else {
      fxServiceInfo.setText("Sample service not running!");
    }
    // One AppButton per product app, appended in the order getProductApps returns them.
    App.getProductApps()
        .stream()
        .map(AppButton::new)
        .forEach(fxApps.getChildren()::add);
    fxSamplesMenu.getItems().addAll(fInstalledSamples);
    // KEY_RELEASED fires after the editor has applied the key, so the handler sees the updated
    // text. The combo box forwards each key to its editor, where it arrives once.
    fxSamplesMenu.getEditor().addEventHandler(KeyEvent.KEY_RELEASED, new FilterSamplesMenuHandler());
  }

  private void setProductIcon(String product) {
    String resource = "/images/products/" + product + ".png";
    // A product with no matching image resource keeps whatever icon the FXML view already set.
    if (getClass().getResource(resource) != null) {
      fxIcon.setImage(new Image(resource));
    }
  }

  @FXML
  private void openDocumentation(ActionEvent e) {
    browseDocumentation((Node) e.getSource());
  }

  @FXML
  private void runSample(ActionEvent e) {
    // The editor text, not the combo box value, is the sample id, so typed ids work as well as
    // picked ones.
    String id = fxSamplesMenu.getEditor().getText();
    // A null, empty or blank id does nothing and shows no dialog.
    if (id == null || id.trim().isEmpty()) {
      return;
    }
    Index.Sample sample = Index.getInstance().parseSample(id);
    if (sample != null) {
      if (sample.fType == Index.SampleType.CLI) {
        // The script name is the text between the first and the last dot of the main class; for a
        // main class a.b.c.Main it is "b.c".
        String script = sample.fMain.substring(sample.fMain.indexOf(".") + 1, sample.fMain.lastIndexOf("."));
        DialogController.showErrorDialog(fxRoot, "Command-line sample", id + " is a command-line sample; it must be started from a console. " +
                                                                        "You can run the sample from the \"samples\" folder with the " + script + ".bat (or .sh) script. " +
                                                                        "Refer to the documentation for more detailed instructions.");
      } else if (sample.fType == Index.SampleType.SERVER && ProcessManager.getInstance().getProcessByName(sample.fMain) != null) {
        DialogController.showErrorDialog(fxRoot, "Service already running", "The service \"" + sample.fName + "\" is already running. To restart it, first stop the existing service.");
      } else {
        try {
          // Samples started from the launcher always get an empty argument list.
          SampleService.getService().getClassRunner().runClass(sample.fMain, Collections.emptyList());
          // Disable the button for a few seconds after starting a sample
          temporarilyDisable(fxRunSample, 3_000);
        } catch (Exception ex) {
          DialogController.showErrorDialog(fxRoot, "Could not start sample", ex.getMessage());
        }
      }
    } else {
      DialogController.showErrorDialog(fxRoot, "Error", id + " is not a valid sample id");
    }
  }

  /**
   * A single key frame at the given delay re-enables the control, so for 3000 ms the button comes
   * back three seconds after the click.
   */
  private void temporarilyDisable(Control node, int milli) {
    node.setDisable(true);
    Timeline timeline = new Timeline(new KeyFrame(Duration.millis(milli), e -> node.setDisable(false)));
    timeline.play();
  }

  private static void browseDocumentation(Node dialogParent) {
    // This path is the installation root plus docs/index.html; its absolute form goes into the
    // error dialog so the page can be opened by hand.
    Path file = ProductInfo.getInstance().getIndexHTML();
    try {
      IOUtil.open(file);
    } catch (Exception e) {
      DialogController.showErrorDialog(dialogParent, "Couldn't open documentation", "Something went wrong while trying to open a browser. Please point your browser to\n" + file.toAbsolutePath());
    }
  }

  /**
   * One button per product app that also acts as the app's callback: it stays disabled while the
   * app runs and pulses its brightness while the app reports it is busy.
   */
  private static class AppButton extends Button implements App.Callback {

    private final App fApp;

    private final ColorAdjust fFadeEffect;
    private final Timeline fFade;

    private AppButton(App app) {
      super(app.getName());
      fApp = app;
      fFadeEffect = new ColorAdjust();
      DoubleProperty progress = fFadeEffect.brightnessProperty();
      // Brightness runs linearly from -0.5 to 1 over one second, and with auto-reverse and an
      // endless cycle count it pulses back and forth every two seconds until stopped.
      fFade = new Timeline(
          new KeyFrame(Duration.millis(0), new KeyValue(progress, -0.5, Interpolator.LINEAR)),
          new KeyFrame(Duration.millis(1000), new KeyValue(progress, 1, Interpolator.LINEAR))
      );
      fFade.setCycleCount(Timeline.INDEFINITE);
      fFade.setAutoReverse(true);
      setOnAction(this::runApp);
    }

    private void runApp(ActionEvent e) {
      try {
        // Disabled before the run; appDone, or a start that fails, re-enables the button.
        setDisable(true);
        // Passing this as the callback lets the app re-enable the button and start or stop the
        // pulse later.
        fApp.run(SampleService.getService().getClassRunner(), this);
      } catch (Exception ex) {
        // A start that throws never reports appDone, so the button is re-enabled here.
        setDisable(false);
        DialogController.showErrorDialog(this, "Could not start " + fApp.getName(), ex.getMessage());
      }
    }

    @Override
    public void appDone() {
      // runLater moves the change onto the JavaFX application thread, whichever thread the app
      // reports from; the same holds for appBusy and appIdle.
      Platform.runLater(() -> setDisable(false));
    }

    @Override
    public void appBusy() {
      Platform.runLater(() -> {
        // The effect is attached only while the app is busy, and appIdle stops the timeline before
        // removing it.
        setEffect(fFadeEffect);
        fFade.play();
      });
    }

    @Override
    public void appIdle() {
      Platform.runLater(() -> {
        fFade.stop();
        setEffect(null);
      });
    }
  }

  /**
   * Rebuilds the samples menu as the user types, and maps Down to opening the list and Enter to
   * running the sample.
   */
  private class FilterSamplesMenuHandler implements EventHandler<KeyEvent> {

    @Override
    public void handle(KeyEvent event) {
      KeyCode keyCode = event.getCode();
      // Only edits that change the text refilter; arrow keys, modifiers and other keys leave the
      // list as it is.
      if (keyCode.isDigitKey() || keyCode.isLetterKey() || keyCode == KeyCode.BACK_SPACE || keyCode == KeyCode.DELETE) {
        TextField textField = fxSamplesMenu.getEditor();
        // Trimming keeps the later whitespace split from producing an empty first word.
        String text = textField.getText()
            .trim();

        // Caret position and whether an entry was picked are both read before the items are
        // cleared.
        int textFieldSelection = textField.getCaretPosition();
        boolean prevSelected = fxSamplesMenu.getValue() != null;

        // Clear the menu
        fxSamplesMenu.getItems().clear();

        // An empty editor restores the full list but keeps the popup closed.
        if (text.isEmpty()) {
          fxSamplesMenu.getItems().addAll(fInstalledSamples);
          fxSamplesMenu.hide();
        } else {
          // Add filtered items
          filterItems(text);

          // Keep user text
          if (prevSelected) {
            // Runs only when an entry had been picked before this key; the trimmed typed text and
            // the saved caret are put back into the editor after the list is rebuilt.
            textField.setText(text);
            textField.positionCaret(textFieldSelection);
          }

          // The popup is shown only when at least one sample matches, so typing text that matches
          // nothing closes it.
          if (!fxSamplesMenu.getItems().isEmpty()) {
            fxSamplesMenu.show();
          } else {
            fxSamplesMenu.hide();
          }
        }
      } else if (keyCode == KeyCode.DOWN) {
        if (!fxSamplesMenu.isShowing()) {
          fxSamplesMenu.show();
        }
      } else if (keyCode == KeyCode.ENTER) {
        // handle enter key
        runSample(null);
      }
    }

    /**
     * Fill observable list with the installed samples that contain all the words of the given content.
     *
     * @param content the text to match.
     */

    private void filterItems(String content) {
      // The list was cleared by the caller, so it ends up holding only the matches, in installed
      // order.
      ObservableList<Object> filteredList = fxSamplesMenu.getItems();
      for (Index.Sample sample : fInstalledSamples) {
        // The text is split into words on whitespace and a sample stays only if its display text
        // contains every word; "gxy dec" keeps samples whose text has both "gxy" and "dec".
        if (Strings.containsAll(sample.toString(), Arrays.asList(content.split("\\s+")), true)) {
          filteredList.add(sample);
        }
      }
    }
  }
}
