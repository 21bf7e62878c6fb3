package com.luciad.ux.start.process;

/**
 * The observer can be used to keep track of process state changes.
 */
public interface ProcessObserver {
  /**
   * Called by the process manager shortly after a new process has been added to the list of
   * running processes.
   * @param aHandle the handle returned by {@link ProcessManager#startProcess}.
   * @param aTaskName name of the started process.
   */
  void processStarted(Handle aHandle, String aTaskName);

  /**
   * Called by the process manager shortly after a terminated process has been removed from the list of
   * running processes.
   *
   * @param aHandle the handle returned by {@link ProcessManager#startProcess}.
   * @param aExitCode the exit code that was set when the process terminated.
   */
  void processTerminated(Handle aHandle, int aExitCode);
}
