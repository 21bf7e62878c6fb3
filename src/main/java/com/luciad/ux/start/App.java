/*
 * Turns the .sh and .bat launcher scripts in the installation root into Apps, using the LCD_
 * variable assignments read from each script. Apps sort by descending priority and then by name.
 * run registers the app with a ClassRunner and starts its main class. When the script gives a URL,
 * a ServiceMonitor attached to the process handle polls that URL, opens it once reachable and
 * reports progress through Callback; without a URL the callback gets appDone at once.
 */
package com.luciad.ux.start;

import com.luciad.ux.common.util.IOUtil;
import com.luciad.ux.start.classrunner.ClassRunner;
import com.luciad.ux.start.logging.LogService;
import com.luciad.ux.start.process.Handle;
import com.luciad.ux.start.process.ProcessMonitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class App implements Comparable<App> {

  private final String fName;
  private final String fMainClass;
  private final List<String> fArgs;
  private final URI fAppURI;
  private final Path fAppHome;
  private final int fPriority;

  /**
   * A script that is hidden or lacks the required keys makes the constructor throw, and it is
   * skipped with a debug message. If listing the directory fails, the error is logged and the apps
   * found so far are returned.
   */
  static Collection<App> getProductApps() {
    Set<App> apps = new TreeSet<App>();

    ProductInfo productInfo = ProductInfo.getInstance();
    Path installationRoot = productInfo.getInstallationRoot();

    try (DirectoryStream<Path> product = Files.newDirectoryStream(installationRoot)) {
      for (Path path : product) {
        if (Files.isRegularFile(path)) {
          boolean bash = path.getFileName().toString().endsWith(".sh");
          boolean batch = path.getFileName().toString().endsWith(".bat");
          if (bash || batch) {
            try {
              apps.add(new App(path));
            }
            catch (Exception e) {
              LogService.getLogger().debug(e.getMessage());
            }
          }
        }
      }
    }
    catch (IOException e) {
      LogService.getLogger().error(e.getMessage(), e);
    }

    return apps;
  }

  /**
   * LCD_APP and LCD_CLASS are required. LCD_HIDDEN excludes the script even when its value is
   * empty.
   */
  private App(Path aPath) {
    Map<String, String> metadata = readMetadata(aPath);

    String name = metadata.get("LCD_APP");
    String home = metadata.get("LCD_APP_HOME");
    String appUrl = metadata.get("LCD_APP_URL");
    String priority = metadata.get("LCD_PRIORITY");

    String mainClass = metadata.get("LCD_CLASS");
    String args = metadata.get("LCD_ARGS");

    String hidden = metadata.get("LCD_HIDDEN");

    if (hidden != null) {
      throw new IllegalArgumentException("Ignoring " + aPath.toAbsolutePath());
    }

    if (name == null || mainClass == null) {
      throw new IllegalArgumentException("Not a luciad launcher: " + aPath.toAbsolutePath());
    }

    fName = name;
    fMainClass = mainClass;

    if (args != null && !args.isEmpty()) {
      // Arguments split on whitespace runs, so no single argument can contain a space: "-a   b"
      // gives [-a, b].
      fArgs = Arrays.asList(args.split("\\s+"));
    }
    else {
      fArgs = Collections.<String>emptyList();
    }

    if (home != null && !home.isEmpty()) {
      fAppHome = Paths.get(home);
    }
    else {
      fAppHome = null;
    }

    URI uri = null;
    if (appUrl != null && !appUrl.isEmpty()) {
      try {
        uri = new URI(appUrl);
      }
      catch (URISyntaxException e) {
        LogService.getLogger().warning("Ignoring invalid URL [" + appUrl + "] in " + aPath.getFileName(), e);
      }
    }
    fAppURI = uri;

    // A missing or non-numeric LCD_PRIORITY falls back to 0.
    int prio = 0;
    if (priority != null) {
      try {
        prio = Integer.parseInt(priority);
      }
      catch (NumberFormatException e) {
        // use default
      }
    }
    fPriority = prio;

    LogService.getLogger().debug("Found app " + name + " (" + aPath.getFileName() + ")");
  }

  private static Map<String, String> readMetadata(Path aPath) {
    // Matches lines such as export LCD_APP="Name" or set LCD_CLASS=a.b.Main. The key runs from
    // LCD_ up to the '=', and the value stops at the first double quote after an optional opening
    // one. When a key repeats, the last matching line wins.
    Pattern pattern = Pattern.compile("^\\s*(set|export)?\\s*(LCD_[^=]+)=\"?([^\"]*)\"?");
    Map<String, String> metadata = new HashMap<String, String>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(aPath)))) {
      for (String line; (line = reader.readLine()) != null;) {
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
          metadata.put(matcher.group(2), matcher.group(3).trim());
        }
      }

      return metadata;
    } catch (IOException e) {
      throw new IllegalArgumentException("Failed to read " + aPath.toAbsolutePath(), e);
    }
  }

  public String getName() {
    return fName;
  }

  /**
   * The name, and the home when one is given, are registered for the main class before runClass
   * starts it.
   */
  void run(ClassRunner aClassRunner, Callback aCallback) throws IOException {
    // set the name
    aClassRunner.registerName(fMainClass, fName);

    // set the app home
    if (fAppHome != null) {
      aClassRunner.registerHome(fMainClass, fAppHome);
    }

    Handle handle = aClassRunner.runClass(fMainClass, fArgs);
    if (fAppURI != null) {
      // monitor availability of URL
      ProcessMonitor monitor = new ProcessMonitor(handle, new ServiceMonitor(fAppURI, 90000L, aCallback));
      monitor.start();
    }
    else {
      aCallback.appDone();
    }
  }

  @Override
  public boolean equals(Object aO) {
    // Equality requires the exact same class and compares only the name.
    return aO != null && aO.getClass().equals(getClass()) && fName.equals(((App) aO).fName);
  }

  @Override
  public int hashCode() {
    return fName.hashCode();
  }

  @Override
  public int compareTo(App aMetadata) {
    // The arguments are reversed so that higher priority sorts first: an app with priority 5 comes
    // before one with 0.
    int compare = Integer.compare(aMetadata.fPriority, fPriority);
    if (compare != 0) return compare;

    return fName.compareTo(aMetadata.fName);
  }

  /**
   * Polls fURI about once a second until it is reachable, the timeout passes or abort is called.
   * abort clears the flag and wakes the wait, so the loop exits without finishing its sleep.
   */
  private static class ServiceMonitor implements ProcessMonitor.Monitor {

    private final URI fURI;
    private final long fTimeOut;
    private final Callback fCallback;
    private AtomicBoolean fShouldRun = new AtomicBoolean(true);

    private ServiceMonitor(URI aURI, long aTimeOut, Callback aCallback) throws MalformedURLException {
      fURI = aURI;
      fTimeOut = aTimeOut;
      fCallback = aCallback;
    }

    /**
     * compareAndSet logs only the first abort, but every call still wakes the loop and reports
     * appDone.
     */
    public void abort() {
      if (fShouldRun.compareAndSet(true, false)) {
        LogService.getLogger().debug("Monitor aborted (parent process died) [" + fURI + "]");
      }

      synchronized(this) {
        notifyAll();
      }

      fCallback.appDone();
    }

    public void run() {
      long start = System.currentTimeMillis();

      // If abort ran first, appBusy is skipped, yet appIdle is still reported at the end.
      if (fShouldRun.get()) {
        LogService.getLogger().debug("Starting monitor for [" + fURI + "]");
        fCallback.appBusy();
      }

      // Each probe can spend up to 500 ms connecting plus a 1 s wait, so 90000 ms allows about 90
      // probes at most.
      while (fShouldRun.get() && (System.currentTimeMillis() - start) < fTimeOut) {
        if (IOUtil.isAvailable(fURI)) {
          try {
            IOUtil.open(fURI);
          }
          catch (IOException e) {
            LogService.getLogger().warning("Failed to open URL [" + fURI + "]");
          }
          // The loop stops after the first reachable probe, whether or not opening the URL
          // succeeded.
          break;
        }

        try {
          synchronized(this) {
            wait(1000);
          }
        }
        catch (InterruptedException e) {
          break;
        }
      }

      fShouldRun.set(false);
      fCallback.appIdle();
    }
  }

  /**
   * appBusy marks the start of polling, appIdle its end, and appDone is sent when there is no URL
   * to monitor or the monitor is aborted.
   */
  interface Callback {
    void appDone();
    void appBusy();
    void appIdle();
  }
}
