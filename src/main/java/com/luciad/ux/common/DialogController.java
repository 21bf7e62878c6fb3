/*
 * Shows a modal error window built from an FXML layout. A fresh controller holding the title and
 * message is created for each call. FXML injection fills the two labels, initialize copies the
 * stored text into them, and the close handler closes the window that holds the clicked button.
 */
package com.luciad.ux.common;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class DialogController {

  @FXML
  private Label fxTitle;
  @FXML
  private Label fxMessage;

  private final String fTitle;
  private final String fMessage;

  /**
   * Private, so instances come only from the controller factory in showErrorDialog.
   */
  private DialogController(String aTitle, String aMessage) {
    fTitle = aTitle;
    fMessage = aMessage;
  }

  @FXML
  private void close(ActionEvent aActionEvent) {
    // The handler finds its window through the event source, so it must be wired to a Button.
    Button source = (Button) aActionEvent.getSource();
    Stage stage = (Stage) source.getScene().getWindow();
    stage.close();
  }

  @FXML
  private void initialize() {
    fxTitle.setText(fTitle);
    fxMessage.setText(fMessage);
  }

  public static void showErrorDialog(Node aNode, String aTitle, String aMessage) {
    try {
      FXMLLoader loader = new FXMLLoader(DialogController.class.getResource("/ui/common/Dialog.fxml"));
      // The factory ignores the requested class and returns a new controller carrying this call's
      // text.
      loader.setControllerFactory(new Callback<Class<?>, Object>() {
        @Override
        public Object call(Class<?> param) {
          return new DialogController(aTitle, aMessage);
        }
      });

      Stage stage = new Stage();
      stage.setScene(new Scene(loader.<Parent>load()));
      stage.setTitle(aTitle);
      stage.initModality(Modality.WINDOW_MODAL);
      // The dialog is modal to aNode's window, so aNode must already be attached to a scene.
      stage.initOwner(aNode.getScene().getWindow());
      stage.show();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
}
