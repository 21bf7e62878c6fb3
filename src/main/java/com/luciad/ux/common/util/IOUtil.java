/*
 * Finds where the running code was loaded from and opens paths or URIs with the platform's opener
 * command, falling back on the Desktop browse API. It also probes whether a URI accepts a
 * connection.
 */
package com.luciad.ux.common.util;

import com.luciad.ux.start.logging.LogService;

import java.awt.Desktop;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class IOUtil {

  /**
   * Any failure, such as a location that is not a file URI, is rethrown as an IOException.
   */
  public static Path getCodeSource() throws IOException {
    try {
      URL codeSourceURL = IOUtil.class.getProtectionDomain().getCodeSource().getLocation();
      return Paths.get(codeSourceURL.toURI());
    }
    catch (Exception e) {
      throw new IOException("Couldn't determine code source", e);
    }
  }

  /**
   * The Desktop fallback runs only when starting the opener process throws an IOException.
   */
  public static void open(Path aPath) throws IOException {
    try {
      shellOpen(aPath.toAbsolutePath().toString());
    }
    catch (IOException e) {
      LogService.getLogger().debug("exec failed, falling back on Desktop API");
      desktopOpen(aPath.toUri());
    }
  }

  public static void open(URI aURI) throws IOException {
    try {
      shellOpen(aURI.toString());
    }
    catch (IOException e) {
      LogService.getLogger().debug("exec failed, falling back on Desktop API");
      desktopOpen(aURI);
    }
  }

  /**
   * Returns true once a connection is made within the 500 ms connect timeout; an HTTP response
   * code is not examined. Any exception, including one for a URI that cannot become a URL, returns
   * false.
   */
  public static boolean isAvailable(URI aURI) {
    URLConnection connection = null;
    try {
      connection = aURI.toURL().openConnection();
      connection.setConnectTimeout(500);
      connection.connect();
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      if (connection instanceof HttpURLConnection) {
        ((HttpURLConnection) connection).disconnect();
      }
    }
  }
  
  private static void shellOpen(String aString) throws IOException {
    String os = System.getProperty("os.name").toLowerCase();
    final String execString;
    final String execArg;
    // These are substring tests on the lowercased os.name; any system that is neither Windows nor
    // macOS uses xdg-open.
    if (os.contains("windows")) {
      execString = "explorer";
      // Only the Windows argument is quoted, and it is quoted even without spaces unless it is
      // empty or already starts with a quote.
      execArg = Strings.quote(aString, false);
    }
    else if (os.contains("darwin") || os.contains("mac")) {
      execString = "open";
      execArg = aString;
    }
    else {
      execString = "xdg-open";
      execArg = aString;
    }
    LogService.getLogger().debug(">>> " + execString + " " + execArg);
    new ProcessBuilder().command(execString, execArg).start();
  }
  
  private static void desktopOpen(URI aURI) throws IOException {
    Desktop.getDesktop().browse(aURI);
  }

}
