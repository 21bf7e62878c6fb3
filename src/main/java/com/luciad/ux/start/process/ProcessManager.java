package com.luciad.ux.start.process;

import com.luciad.ux.start.controller.TaskBar;
import com.luciad.ux.start.logging.LogService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts and manages background processes. This allows you to run potentially
 * long tasks in the background and report their completion.
 */
public class ProcessManager {
  private final ExecutorService fExecutorService;
  private final Map<Handle, Process> fProcesses;
  private final Collection<ProcessObserver> fObservers;
  /**
   * Monitors per handle. They are aborted when their process terminates and removed together with
   * it.
   */
  private final Map<Handle, Collection<ProcessMonitor.Monitor>> fMonitors;
  private final LogService.Logger fLogger = LogService.getLogger();

  private static ProcessManager fInstance = null;

  /**
   * Obtain the singleton instance of this class.
   * @return process manager
   */
  public static ProcessManager getInstance() {
    if (fInstance == null) {
      fInstance = new ProcessManager();
    }
    return fInstance;
  }

  private ProcessManager() {
    fExecutorService = Executors.newCachedThreadPool();
    fProcesses = new HashMap<>();
    fObservers = new ArrayList<>();
    fMonitors = new HashMap<>();
    // The shutdown hook kills child processes when the JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(this::dispose));
  }

  /**
   * Start a new background process.
   * @param aLabel a descriptive name of the process
   * @param aCommands Commands that should be executed (see {@link ProcessBuilder#ProcessBuilder(List)}).
   * @param aDirectory Directory where the process will run in.
   * @throws IOException if it was not possible to start the process
   * @return Handle that can be used to follow up the progress of the process
   */
  public Handle startProcess(String aLabel, List<String> aCommands, Path aDirectory) throws IOException {
    Process task = new Process(aLabel, aCommands, aDirectory);
    processStarted(task);
    return task.fHandle;
  }

  /**
   * Wait for the process to terminate.
   * @param aHandle Handle of the process (see {@link #startProcess(String, List, Path)}).
   * @return if the process terminated normally, 0, otherwise an error code.
   * @throws InterruptedException if the managing thread was interrupted (see {@link Object#wait()}).
   * @throws NoSuchElementException if the process doesn't exist or is already terminated.
   */
  public int waitFor(Handle aHandle) throws InterruptedException, NoSuchElementException {
    Process process = null;
    synchronized (fProcesses) {
      process = fProcesses.get(aHandle);
    }
    if (process == null) {
      throw new NoSuchElementException("Process doesn't exist");
    }
    // exitValue throws while the child runs. notifyAll comes from processTerminated or dispose for
    // any process, so each waiter loops and checks its own process again.
    while (true) {
      // The exit check and the wait share the fProcesses lock, so a notifyAll cannot slip in
      // between them. wait releases the lock, so terminating pipe threads can remove entries and
      // notify.
      synchronized (fProcesses) {
        try {
          return process.exitValue();
        } catch(IllegalThreadStateException eITSE) {
          // The process is still running.
        }
        // Allow other threads to access the process list.
        // The last thread will notify us when the process
        // has terminated.
        fProcesses.wait();
      }
    }
  }

  /**
   * Kill the specified process. Nothing happens if the requester is null.
   * @param aRequester The requesting process controller.
   * @param aHandle Handle of the process (see {@link #startProcess(String, List, Path)}).
   * @throws NoSuchElementException If the process is not in the list of running processes.
   */
  public void destroy(TaskBar.ProcessController aRequester, Handle aHandle) throws NoSuchElementException {
    // A null requester is ignored silently, and in that case no NoSuchElementException is thrown
    // either.
    if (aRequester != null) {
      Process process = null;
      synchronized (fProcesses) {
        process = fProcesses.get(aHandle);
      }
      if (process == null) {
        throw new NoSuchElementException("Process doesn't exist");
      }
      process.destroy();
    }
  }

  /**
   * Get the Handle corresponding to a process.
   * @param aTaskName Name of the process (i.e. the label supplied to the
   *                  {@link #startProcess(String, List, Path)} method).
   * @return Handle of the process or null if no process with the given name could be found.
   */
  public Handle getProcessByName(String aTaskName) {
    // Returns the first matching label in HashMap order. Labels need not be unique.
    if (aTaskName != null) {
      synchronized (fProcesses) {
        for (Map.Entry<Handle, Process> pair : fProcesses.entrySet()) {
          if (aTaskName.equals(pair.getValue().fName)) {
            return pair.getKey();
          }
        }
      }
    }
    return null;
  }

  /**
   * This uses the same lock as processTerminated. A monitor is either registered before its
   * process is removed, and aborted then, or aborted right here.
   */
  void attach(Handle aHandle, ProcessMonitor.Monitor aMonitor) {
    synchronized (fProcesses) {
      if (fProcesses.containsKey(aHandle)) {
        fMonitors.computeIfAbsent(aHandle, k -> new ArrayList<>(1)).add(aMonitor);
      } else {
        aMonitor.abort();
      }
    }
  }

  /**
   * Destroy this instance and all subprocesses. This will also be called when the JVM shuts down.
   */
  public void dispose() {
    // shutdownNow interrupts the pipe threads, which may be blocked in waitFor.
    fExecutorService.shutdownNow();
    synchronized (fProcesses) {
      for (Process task : fProcesses.values()) {
        task.destroy();
        // The identity hash, in hex, only tags the log line. It is not the Handle ID.
        fLogger.debug(String.format("Killed child process 0x%x", System.identityHashCode(task)));
      }
      fProcesses.clear();
      fProcesses.notifyAll();
    }
    synchronized (fObservers) {
      fObservers.clear();
    }
    fInstance = null;
  }

  // Just in case the user forgot to call dispose, we can still try to clean up.
  @SuppressWarnings("deprecation")
  @Override
  protected void finalize() throws Throwable {
    dispose();
    super.finalize();
  }

  /**
   * Register a process observer.
   * @param aObserver The observer that will be informed of state changes in the processes.
   */
  public void addObserver(ProcessObserver aObserver) {
    synchronized (fObservers) {
      fObservers.add(aObserver);
    }
  }

  /**
   * Deregister a process observer.
   * @param aObserver the observer to remove.
   */
  public void removeObserver(ProcessObserver aObserver) {
    synchronized (fObservers) {
      fObservers.remove(aObserver);
    }
  }

  /**
   * The process is stored before observers run, so an observer can already look up or destroy the
   * handle. Observers run on the caller's thread.
   */
  private void processStarted(Process aProcess) {
    Handle handle = aProcess.fHandle;
    synchronized (fProcesses) {
      fProcesses.put(handle, aProcess);
    }
    synchronized (fObservers) {
      for (ProcessObserver observer : fObservers) {
        observer.processStarted(handle, aProcess.fName);
      }
    }
  }

  private void processTerminated(Process aProcess, int aExitCode) {
    Handle handle = aProcess.fHandle;
    Collection<ProcessMonitor.Monitor> monitors;
    synchronized (fProcesses) {
      // The monitors are removed under the same lock as the process, so attach cannot add one
      // after this point.
      monitors = fMonitors.remove(handle);
      fProcesses.remove(handle);
      fProcesses.notifyAll();
    }
    if (monitors != null) {
      // Aborted outside the lock, so a monitor's abort cannot block other users of the process
      // list.
      monitors.forEach(ProcessMonitor.Monitor::abort);
    }
    synchronized (fObservers) {
      for (ProcessObserver observer : fObservers) {
        observer.processTerminated(handle, aExitCode);
      }
    }
  }

  class Process {
    private final String fName;
    private final Handle fHandle;
    private final Collection<Pipe> fPipes;
    private final java.lang.Process fProcess;
    private final LogService.Logger fLogger;

    private Process(String aName, List<String> aCommands, Path aDirectory) throws IOException {
      fName = aName;
      // The handle is created before start, so a start that fails still uses up an ID. The
      // IOException propagates and nothing is registered.
      fHandle = new Handle();
      fPipes = new ArrayList<>(2);

      fLogger = LogService.getLogger(fHandle, fName);

      ProcessBuilder builder = new ProcessBuilder(aCommands).directory(aDirectory.toFile());
      fProcess = builder.start();
      // Both streams are drained on their own threads, so a full output buffer cannot stall the
      // child.
      Pipe output = new Pipe(this, fProcess.getInputStream(), fLogger);
      Pipe errors = new Pipe(this, fProcess.getErrorStream(), fLogger);

      fPipes.add(output);
      fPipes.add(errors);

      fExecutorService.submit(output);
      fExecutorService.submit(errors);
    }

    private int exitValue() {
      return fProcess.exitValue();
    }

    private void destroy() {
      fProcess.destroy();
    }

    /**
     * Called once per pipe, from that pipe's thread. waitFor covers streams that close before the
     * child exits. If that thread is interrupted, termination is reported with code -1.
     */
    void pipeClosed(Pipe aPipe) {
      synchronized (fPipes) {
        // The process is considered terminated once both the output and error pipe have been closed.
        if (fPipes.remove(aPipe) && fPipes.isEmpty()) {
          try {
            int code = fProcess.waitFor();
            if (code == 0) {
              fLogger.info(String.format("Terminated with code %d", code));
            } else {
              fLogger.warning(String.format("Terminated with code %d", code));
            }
            processTerminated(this, code);
          } catch(InterruptedException eInterrupt) {
            fLogger.debug("Interrupted while waiting for the process to end", eInterrupt);
            processTerminated(this, -1);
          }
        }
      }
    }
  }
}
