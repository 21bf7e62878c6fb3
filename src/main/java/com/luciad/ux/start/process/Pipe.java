/*
 * Reads one output stream of a child process line by line on an executor thread and logs each line
 * at the plain level. When the stream ends or fails, it reports back to its process.
 */
package com.luciad.ux.start.process;

import com.luciad.ux.start.logging.LogService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runnable that can be used to open a log listener for process I/O.
 */
class Pipe implements Runnable {
  private final ProcessManager.Process fProcess;
  private final InputStream fInputStream;
  private final LogService.Logger fLogger;

  Pipe(ProcessManager.Process aProcess, InputStream aInputStream, LogService.Logger aLogger) {
    if (aProcess == null) {
      // Rejected up front because the finally block always calls back into the process.
      throw new IllegalArgumentException("Process cannot be null");
    }
    fProcess = aProcess;
    fInputStream = aInputStream;
    fLogger = aLogger;
  }

  @Override
  public void run() {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(fInputStream))) {
      String line;
      while ((line = reader.readLine()) != null) {
        fLogger.plain(line);
      }
    } catch (Exception eException) {
      if (eException.getMessage() != null) {
        fLogger.error("I/O Error: " + eException.getMessage(), eException);
      } else {
        fLogger.error("I/O Error: broken pipe", eException);
      }
    } finally {
      // Runs after an error too, so the process still learns when both of its pipes are closed.
      fProcess.pipeClosed(this);
    }
  }
}
