/*
 * Command-line entry point that routes its arguments either to the graphical launcher or to text
 * queries and direct runs over the sample index. No arguments, or --service, starts the sample
 * service and then the JavaFX launcher. An argument starting with "-" chooses an option that lists
 * components, shows a sample, finds samples or runs a class. Any other first argument is read as
 * keywords up to a standalone "--", the best-matching sample class is run, and whatever follows
 * "--" is passed to it. Output is printed to standard output, word-wrapped to 80 columns.
 */
package com.luciad.ux.start;

import com.luciad.ux.common.util.Strings;
import com.luciad.ux.start.classrunner.ClassRunner;
import com.luciad.ux.start.logging.ConsoleLogger;
import com.luciad.ux.start.logging.LogService;
import com.luciad.ux.start.sampleservice.SampleService;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;

import javax.swing.JOptionPane;

public class Start {
  /**
   * Each $0 becomes the fully qualified name of this class, so the examples read as runnable
   * commands.
   */
  private static final String USAGE = ("Usage:\n $0\n\n $0 <keyword ...> [-- [arguments]]\n $0 -r|--run <sample_class> [arguments]\n\n $0 -c|--component [name]\n $0 -s|--sample <sample_class>\n $0 -f|--find <keyword ...>\n\n\n" +
                                      "Description:\n When run without any arguments, the sample service is started and the documentation opened.\n" +
                                      " To run a sample directly, either:\n" +
                                      "   * specify its class via --run\n" +
                                      "   * provide at least one keyword.\n" +
                                      "     The sample whose classpath best matches the keywords is launched.\n\n" +
                                      " -r|--run        Runs the specified sample\n" +
                                      " -c|--component  Show information about the installed components\n" +
                                      "                 More details are available by specifying a single component\n" +
                                      " -s|--sample     Show information about the given sample\n" +
                                      " -f|--find       Find samples matching all keywords\n\n\n" +
                                      "Examples:\n $0 gxy decoder                       Start the GXY decoder\n" +
                                      " $0 -r samples.gxy.decoder.MainPanel  Start the GXY decoder explicitly\n" +
                                      " $0 gxy decoder -- bluemarble.tif     Start the GXY decoder and open bluemarble.tif\n" +
                                      " $0 -c grib                           Show all information about the GRIB component\n" +
                                      " $0 -f raster decode                  Find samples related to raster decoding")
      .replace("$0", Start.class.getName());
  private static final int LINE_WIDTH = 80;

  public static void main(String[] args) throws Exception {
    List<String> arguments = Arrays.asList(args);
    // A console logger is registered before any branch runs, so every command path prints its log
    // output.
    LogService.addLogListener(new ConsoleLogger(), true);

    if (args.length == 0) {
      startService();
    } else if (args[0].startsWith("-")) {
      // All options require specific arguments, so no trouble around passing arguments
      switch (args[0]) {
        // --service has no short form, and it does the same as passing no arguments at all.
        case "--service":
          startService();
          break;
        case "-c":
        case "--component":
          if (args.length > 1) {
            // Support names with spaces
            showComponent(Strings.join(" ", arguments.subList(1, args.length)));
          } else {
            listComponents();
          }
          break;
        case "-s":
        case "--sample":
          if (args.length == 1) {
            System.err.println("Sample class is required");
          } else {
            // Only the first argument after the option is used; any further ones are ignored.
            showSample(args[1]);
          }
          break;
        case "-f":
        case "--find":
          if (args.length == 1) {
            System.err.println("At least one keyword is required");
          } else {
            findSamples(shift(arguments));
          }
          break;
        case "--run":
        case "-r":
          if (args.length == 1) {
            System.err.println("Sample class is required");
          } else {
            // shift drops the option itself, so the class name and its arguments go to the class
            // runner.
            ClassRunner.run(shift(arguments));
          }
          break;
        default:
          usage();
          break;
      }
    } else if (args[0].equals("--")) {
      // A lone "--" as the first argument would leave no keywords to match, so usage is printed
      // instead.
      usage();
    } else {
      // The arguments can contain options that need to be passed to the sample,
      // so scan for a standalone -- and stop before that one.
      int i = arguments.indexOf("--");
      // Without a standalone "--" every argument is a keyword and the sample gets no arguments.
      List<String> keywords = i < 0 ? arguments : arguments.subList(0, i);
      String fqClassName = getFuzzyMatch(keywords);
      if (fqClassName != null) {
        List<String> sampleArgs = i < 0 ? Collections.emptyList() : arguments.subList(i + 1, arguments.size());
        ClassRunner.run(fqClassName, sampleArgs);
      } else {
        System.out.println("No matching samples for the given keywords");
      }
    }
    // Reached after every branch, including once Application.launch returns when the launcher
    // window exits.
    Platform.exit();
  }

  private static void startService() {
    try {
      SampleService.startService();
      // Started only after the service came up; if startService throws, the window is never
      // opened.
      Application.launch(LuciadStarter.class);
    } catch (IOException e) {
      System.err.println("Could not start the sample service: " + e.getMessage());

      // The dialog is skipped on a headless system, where only the console message is shown.
      if (!GraphicsEnvironment.isHeadless()) {
        JOptionPane.showMessageDialog(null,
            "Could not start the sample service:\n" + e.getMessage(),
            "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  private static <T> List<T> shift(List<T> list) {
    // Returns a view of the list without its first element, not a copy.
    return list.subList(1, list.size());
  }

  private static void usage() {
    System.out.println(USAGE);
  }

  private static void listComponents() {
    for (Index.Component component : Index.getInstance().getComponents()) {
      // Components that are not installed are left out of the listing.
      if (component.fInstalled) {
        System.out.println(component.fName);
        System.out.println(wrap(component.fDescription, 2));
        System.out.println();
      }
    }
  }

  private static void showComponent(String name) {
    Index.Component c = Index.getInstance().getComponent(name);
    if (c != null) {
      String title = c.fName + (c.fInstalled ? "" : " [not installed]");
      System.out.println(title);
      System.out.println(repeat("-", title.length()));
      System.out.println(wrap(c.fDescription, 2));
      System.out.println();
      System.out.println("Samples");
      System.out.println("-------");
      for (Index.Sample sample : c.fSamples) {
        // Passing no index leaves out the component line for each sample printed under this
        // component's heading.
        printSample(sample, null);
      }
    } else {
      System.out.println("Component not found: " + name);
    }
  }

  private static void showSample(String sample) {
    Index instance = Index.getInstance();
    Index.Sample s = instance.getSample(sample);
    if (s != null) {
      printSample(s, instance);
    } else {
      System.out.println("Sample not found: " + sample);
    }
  }

  private static void findSamples(List<String> keywords) {
    Index instance = Index.getInstance();
    for (Index.Sample sample : instance.findSamples(keywords)) {
      printSample(sample, instance);
    }
  }

  private static String getFuzzyMatch(List<String> keywords) {
    Index index = Index.getInstance();
    Collection<Index.Sample> samples = index.findSamplesByClassName(keywords);
    if (!samples.isEmpty()) {
      // Pick the candidate with the shortest name
      Index.Sample candidate = null;
      for (Index.Sample sample : samples) {
        // The strict comparison keeps the first of several equally short class names in iteration
        // order.
        if (candidate == null || sample.fMain.length() < candidate.fMain.length()) {
          candidate = sample;
        }
      }
      // Only checked when assertions are enabled; the non-empty test above already guarantees a
      // candidate.
      assert candidate != null : "samples has at least one element";

      return candidate.fMain;
    }
    return null;
  }

  private static void printSample(Index.Sample sample, Index index) {
    System.out.println(sample.fMain);
    if (index != null) {
      // Not-installed components are tagged instead of hidden, so the line shows each component
      // the sample needs.
      Collection<Index.Component> components = sample.getComponents();
      List<String> componentLabels = new ArrayList<>(components.size());
      for (Index.Component c : components) {
        componentLabels.add(c.fName + (c.fInstalled ? "" : " [not installed]"));
      }
      System.out.println("  Component(s): " + Strings.join(", ", componentLabels));
    }
    System.out.println("  -- " + sample.fName + " --");
    System.out.println(wrap(sample.fDescription, 2));
    System.out.println();
  }

  /**
   * Greedy word wrap that keeps a running column count including the indent. A word starts a new
   * line when it would pass column 80; with indent 2, column 75 and a six-letter word, 81 exceeds
   * 80, so the word starts a new line and the count becomes 2+6+1=9. The first word of a line is
   * never moved, so a word longer than the width stays on its own line, and splitting on single
   * whitespace characters turns runs of spaces into extra spaces.
   */
  private static String wrap(String text, int indent) {
    String paddings = repeat(" ", indent);
    StringBuilder res = new StringBuilder();
    res.append(paddings);
    int totalPad = indent;
    for (String s : text.split("\\s")) {
      if (totalPad != indent && totalPad + s.length() > LINE_WIDTH) {
        res.append("\n").append(paddings).append(s).append(" ");
        totalPad = indent + s.length() + 1;
      } else {
        res.append(s).append(" ");
        totalPad += s.length() + 1;
      }
    }
    return res.toString();
  }

  private static String repeat(String str, int n) {
    // The new array holds n NUL characters and each is replaced by str, so repeat("-", 3) gives
    // "---" and n of zero gives an empty string.
    return new String(new char[n]).replace("\0", str);
  }
}
