/*
 * Prepares a stage: it loads an FXML layout bound to the given controller and sets a fixed title
 * and an icon, both resources resolved relative to the controller's class.
 */
package com.luciad.ux.common.util;

import java.io.InputStream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public final class ApplicationUtil
{
  private static final String ICON_PATH =  "/images/luciad.png";

  private ApplicationUtil(){}

  public static void initStage(Stage aStage, Object aController, String aFXML) throws Exception
  {
    FXMLLoader loader = new FXMLLoader(aController.getClass().getResource(aFXML));
    loader.setController(aController);
    Image image;
    // The icon stream is closed once the Image constructor has read it.
    try (InputStream icon = aController.getClass().getResourceAsStream(ICON_PATH)) {
      image = new Image(icon);
    }
    aStage.setTitle("Luciad");
    aStage.getIcons().add(image);
    aStage.setScene(new Scene(loader.<Parent>load()));
  }
}
