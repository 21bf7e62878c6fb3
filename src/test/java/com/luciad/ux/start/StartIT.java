/*
 * Runs the starter jar from target/product as a separate java process and checks its console
 * output and exit code for each command-line use. The uses covered are listing and showing
 * components, showing and finding samples, running a sample by class name or by keywords, the
 * usage text, and a launcher script. run starts each process: it drops any JVM_ARGS inherited from
 * this JVM, merges stderr into stdout and stores the output and exit code in static fields. Tests
 * that pass start's result straight into an assertion use the stored output as the failure
 * message. PRODUCT and JAVA are shared with the other integration tests.
 */
package com.luciad.ux.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the starter as its users do: from its jar inside the stand-in installation, in a new JVM.
 */
public class StartIT {

  /**
   * Absolute, so it stays valid whatever working directory a child process has.
   */
  public static final Path PRODUCT = Paths.get("target/product").toAbsolutePath();
  /**
   * The java launcher of the running JVM, so children use the same runtime.
   */
  public static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

  /**
   * Output and exit code of the last run; each call overwrites them.
   */
  static String output;
  static int exitCode;

  /**
   * Runs the command in aDirectory with JVM_ARGS set to aJvmArgs (when not null), and keeps its
   * output and exit code.
   */
  static String run(Path aDirectory, String aJvmArgs, String... aCommand) throws Exception {
    ProcessBuilder builder = new ProcessBuilder(aCommand).directory(aDirectory.toFile()).redirectErrorStream(true);
    // Removed first so an inherited value never reaches a run that passes null.
    builder.environment().remove("JVM_ARGS");
    if (aJvmArgs != null) {
      builder.environment().put("JVM_ARGS", aJvmArgs);
    }
    Process process = builder.start();
    // All output is read before waitFor, so a child cannot block on a full pipe while this thread
    // waits for it to exit.
    output = new String(process.getInputStream().readAllBytes());
    exitCode = process.waitFor();
    return output;
  }

  static String start(String... aArgs) throws Exception {
    // "java -jar starter.jar" followed by the arguments, run with the product directory as working
    // directory.
    List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-jar", PRODUCT.resolve("starter.jar").toString()));
    command.addAll(Arrays.asList(aArgs));
    return run(PRODUCT, null, command.toArray(new String[0]));
  }

  @Test
  void listsTheInstalledComponents() throws Exception {
    String out = start("--component");
    // The expected text keeps the wrapped description's line breaks and trailing spaces.
    assertTrue(out.contains("Basic Samples\n  The basic samples that every installation holds: a viewer and a command-line \n  converter. \n"), out);
    assertTrue(out.contains("Web Services"), out);
    assertFalse(out.contains("Advanced Formats"), out);
  }

  @Test
  void showsOneComponentByItsNameIgnoringCase() throws Exception {
    String out = start("-c", "basic", "SAMPLES");
    // The component also lists a main that the index's samples lack: it is left out.
    assertEquals(0, exitCode, out);
    assertTrue(out.contains("Basic Samples\n-------------\n"), out);
    assertTrue(out.contains("Samples\n-------\nsamples.basic.viewer.Main\n  -- Viewer --\n"), out);
    assertTrue(out.contains("samples.basic.console.Main"), out);
    // Lowercase names match too, and a component that is not installed is still shown with a
    // marker.
    assertTrue(start("-c", "advanced formats").contains("Advanced Formats [not installed]\n"), output);
    assertTrue(start("-c", "nothing").contains("Component not found: nothing"), output);
  }

  @Test
  void showsOneSampleWithItsComponents() throws Exception {
    String out = start("--sample", "SAMPLES.BASIC.VIEWER.MAIN");
    assertTrue(out.contains("samples.basic.viewer.Main\n  Component(s): "), out);
    assertTrue(out.contains("Advanced Formats [not installed]"), out);
    assertTrue(start("-s", "samples.none.Main").contains("Sample not found: samples.none.Main"), output);
    assertTrue(start("-s").contains("Sample class is required"), output);
  }

  @Test
  void findsTheSamplesHoldingEveryWord() throws Exception {
    String out = start("--find", "MAP", "http");
    assertTrue(out.contains("samples.web.server.Main"), out);
    assertFalse(out.contains("samples.basic.viewer.Main"), out);
    assertTrue(start("-f").contains("At least one keyword is required"), output);
  }

  @Test
  void runsAClassInANewJVMWithItsOptionsArgumentsAndExitStatus(@TempDir Path aDir) throws Exception {
    Path data = Files.writeString(aDir.resolve("data.txt"), "data");
    String out = run(aDir, "-Dsample.exit=3", JAVA, "-jar", PRODUCT.resolve("starter.jar").toString(),
                     "--run", "samples.basic.viewer.Main", "data.txt", "-v", "missing.txt");
    // data.txt names an existing file and arrives at the sample as the absolute path in aDir; "-v"
    // and "missing.txt" arrive unchanged.
    assertTrue(out.contains("Viewer arguments: " + data + " -v missing.txt\n"), out);
    // config/samples/basic/default.vmoptions overrides config/samples/default.vmoptions.
    assertTrue(out.contains("Greeting: Hello from config/samples/basic\n"), out);
    // The 3 given by -Dsample.exit through JVM_ARGS becomes the starter's own exit code.
    assertEquals(3, exitCode);
    assertTrue(start("-r").contains("Sample class is required"), output);
  }

  @Test
  void optionFilesKeepTheirLibraryPathAndJvmArgsOverrideThem() throws Exception {
    String out = start("-r", "samples.basic.viewer.Main");
    // The printed command line holds the option file's library path, not an empty one.
    assertTrue(out.contains(" -Djava.library.path=lib/native-stand-in "), out);
    assertFalse(out.contains("-Djava.library.path= "), out);
    // JVM_ARGS replaces both the greeting and the library path that the option files set.
    out = run(PRODUCT, "-Dsample.greeting=env -Djava.library.path=env", JAVA, "-jar", "starter.jar", "-r", "samples.basic.viewer.Main");
    assertTrue(out.contains("Greeting: env\n"), out);
    assertTrue(out.contains(" -Djava.library.path=env "), out);
  }

  @Test
  void runsTheShortestSampleWhoseClassNameHoldsEveryWord() throws Exception {
    // Both samples hold "main" and "basic", and the viewer's class name has 25 characters against
    // the console's 26, so the viewer runs; the arguments after "--" go to it.
    String out = start("MAIN", "basic", "--", "-x", "y");
    assertTrue(out.contains("Running samples.basic.viewer.Main\n"), out);
    assertTrue(out.contains("Viewer arguments: -x y\n"), out);
    assertTrue(start("basic", "nothing").contains("No matching samples for the given keywords"), output);
  }

  @Test
  void unknownOptionsAndABareSeparatorShowTheUsage() throws Exception {
    // An unknown option prints the usage, whose heading names the main class.
    assertTrue(start("--bogus").contains("Usage:\n com.luciad.ux.start.Start\n"), output);
    assertTrue(start("--").contains("Usage:"), output);
  }

  @Test
  void aLauncherScriptRunsItsAppWithItsHome() throws Exception {
    // Run from target, not from the product directory; the class path in the output is relative to
    // the product home and the Editor's home sets the greeting.
    String out = run(Paths.get("target"), null, PRODUCT.resolve("editor.sh").toString());
    assertTrue(out.contains("-cp apps/editor/lib/*:apps/editor/config:samples/classes "), out);
    assertTrue(out.contains("-Dsamples.showReadmeAtStartup=false"), out);
    assertTrue(out.contains("Greeting: Hello from the Editor home\n"), out);
    assertEquals(0, exitCode);
  }
}
