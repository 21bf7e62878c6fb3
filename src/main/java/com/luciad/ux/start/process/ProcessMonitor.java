package com.luciad.ux.start.process;

/**
 * The monitor can be used to abort a thread that is waiting for a process to finish.
 */
public class ProcessMonitor {
  public interface Monitor extends Runnable {
    /**
     * Abort the monitor thread.
     */
    void abort();
  }

  private final Thread fMonitorThread;

  /**
   * Create a new process monitor.
   *
   * @param aHandle           Handle of the process that should be monitored.
   * @param aMonitorRunnable  Runnable to monitor the process. This runnable can be aborted if the process
   *                          terminates.
   */
  public ProcessMonitor(Handle aHandle, Monitor aMonitorRunnable) {
    // The thread is only created here. It begins running when start is called.
    fMonitorThread = new Thread(aMonitorRunnable);
    fMonitorThread.setName("Monitor[" + aHandle + "]");
    // Registering in the constructor means that, if the process is already gone, abort runs on the
    // runnable before the thread ever starts.
    ProcessManager.getInstance().attach(aHandle, aMonitorRunnable);
  }

  /**
   * Start the monitor thread (see {@link Thread#start()}).
   */
  public void start() {
    // A second call while the thread is still running does nothing.
    if (!fMonitorThread.isAlive()) {
      fMonitorThread.start();
    }
  }
}
