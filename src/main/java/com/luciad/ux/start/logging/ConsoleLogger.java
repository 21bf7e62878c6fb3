package com.luciad.ux.start.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This class is an example as how to use the {@link com.luciad.ux.start.logging.LogService}
 * by subscribing to the service. It prints all non-debug messages to the system
 * output. If the application is run with the <code>-Ddebug</code> option, it prints
 * every entry with its level, time, tag and stack trace.
 */
public class ConsoleLogger implements LogService.LogListener {
  /**
   * Read once, when the class loads. It is true only if the system property "debug" equals "true",
   * ignoring case.
   */
  private static final boolean DEBUG = Boolean.getBoolean("debug");

  @Override
  public void entryLogged(LogService.LogEntry aEntry) {
    if (DEBUG) {
      String lvl;
      // PLAIN has no case here, so it gets an empty label, which %2s pads to two spaces.
      switch (aEntry.fLevel) {
      case DEBUG:
        lvl = "DD";
        break;
      case INFO:
        lvl = "II";
        break;
      case WARNING:
        lvl = "WW";
        break;
      case ERROR:
        lvl = "EE";
        break;
      default:
        lvl = "";
        break;
      }

      if (aEntry.fTag != null) {
        System.out.println(String.format("%2s [%tH:%tM:%tS] [%s] %s", lvl,
                                         aEntry.fTimeStamp,
                                         aEntry.fTimeStamp,
                                         aEntry.fTimeStamp,
                                         aEntry.fTag,
                                         aEntry.fMessage));		
      } else {
        System.out.println(String.format("%2s [%tH:%tM:%tS] %s", lvl,
                                         aEntry.fTimeStamp,
                                         aEntry.fTimeStamp,
                                         aEntry.fTimeStamp,
                                         aEntry.fMessage));
      }

      if (aEntry.fThrowable != null) {
        // (?m)^ matches the start of every line, so each stack trace line gets the same prefix.
        System.out.println(stackToString(aEntry.fThrowable).replaceAll("(?m)^", "DD            "));
      }
    } else if (aEntry.fLevel != LogService.Level.DEBUG) {
      // Without debug, only the bare message is printed, with no level, time or tag. PLAIN entries
      // are included.
      System.out.println(aEntry.fMessage);
    }
  }

  private static String stackToString(Throwable aThrowable) {
    StringWriter writer = new StringWriter();
    aThrowable.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}
