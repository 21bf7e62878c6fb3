package com.luciad.ux.start.logging;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Service that can be used to log application messages. All messages are stored in memory.
 * To receive notifications of all logged messages, implement the {@link com.luciad.ux.start.logging.LogService.LogListener}
 * interface and register it. Use the {@link com.luciad.ux.start.logging.ConsoleLogger}
 * class as an example. To log application messages use the {@link Logger}
 * class.
 */
public class LogService {
  /**
   * Created eagerly, so the static methods never see a missing instance.
   */
  private final static LogService fInstance = new LogService();

  private final List<LogEntry> fLog = new ArrayList<>();
  /**
   * Null owner and null tag, so ConsoleLogger prints its entries without a tag bracket.
   */
  private final Logger fDefaultLogger = new Logger(null, null);
  /**
   * A HashSet, so registering the same listener twice still notifies it once per entry, and the
   * notification order is unspecified.
   */
  private final Collection<LogListener> fListeners = new HashSet<>();

  private LogService() {
  }

  /**
   * Obtain a logger for the default location.
   *
   * @return default logger
   */
  public static Logger getLogger() {
    return fInstance.fDefaultLogger;
  }

  /**
   * Obtain a logger for a location.
   *
   * @param aOwner Owner of the location that will log the messages (e.g. package, class, instance, ...).
   * @param aTag   Tag to group the log messages to.
   * @return Logger for the location
   */
  public static Logger getLogger(Object aOwner, String aTag) {
    return fInstance.new Logger(aOwner, aTag);
  }

  /**
   * Obtain an immutable view of everything that has been logged up to this point.
   *
   * @return immutable view on current log
   */
  public static List<LogEntry> getLog() {
    // The size is captured once. The view keeps the length the log had at this call, even while
    // later entries are appended.
    final int size;
    synchronized (fInstance.fLog) {
      size = fInstance.fLog.size();
    }
    // get reads the live list, which is valid because entries are only ever appended. AbstractList
    // rejects set, add and remove.
    return new AbstractList<LogEntry>() {
      @Override
      public LogEntry get(int aIndex) {
        if (aIndex < size) {
          return fInstance.fLog.get(aIndex);
        } else {
          throw new IndexOutOfBoundsException();
        }
      }

      @Override
      public int size() {
        return size;
      }
    };
  }

  /**
   * Register a log listener. The listener will not be notified of
   * old log messages.
   *
   * @param aListener Listener
   */
  public static void addLogListener(LogListener aListener) {
    addLogListener(aListener, false);
  }

  /**
   * Register a log listener. Optionally the listener will be
   * notified of old messages.
   *
   * @param aListener Listener
   * @param aReplay   <code>true</code> if users should replay the log.
   */
  public static void addLogListener(LogListener aListener, boolean aReplay) {
    // Locks are taken in the order listeners, then log. Holding the log lock during replay means
    // an entry appended meanwhile waits, and then reaches the newly added listener.
    synchronized (fInstance.fListeners) {
      if (aReplay) {
        synchronized (fInstance.fLog) {
          for (LogEntry entry : fInstance.fLog) {
            aListener.entryLogged(entry);
          }
          fInstance.fListeners.add(aListener);  
        }
      } else {
        fInstance.fListeners.add(aListener);
      }
    }
  }

  /**
   * Deregister a log listener.
   *
   * @param aListener Listener
   */
  public static boolean removeLogListener(LogListener aListener) {
    synchronized (fInstance.fListeners) {
      return fInstance.fListeners.remove(aListener);
    }
  }

  /**
   * The entry is appended before listeners run, so getLog already contains it when they are
   * notified.
   */
  private void log(Object aOwner, Level aLevel, String aTag, String aMessage, Throwable aThrowable) {
    LogEntry entry = new LogEntry(aOwner, aLevel, aTag, aMessage, aThrowable);
    synchronized (fLog) {
      fLog.add(entry);
    }
    notifyListeners(entry);
  }

  private void notifyListeners(LogEntry aEntry) {
    // Listeners run on the logging thread while this lock is held. Adding or removing a listener
    // waits until notification ends.
    synchronized (fListeners) {
      for (LogListener listener : fListeners) {
        listener.entryLogged(aEntry);
      }
    }
  }

  /**
   * Log level.
   */
  public static enum Level {
    DEBUG,
    PLAIN,
    INFO,
    WARNING,
    ERROR
  }

  /**
   * This class contains the logged information and is
   * presented to users that listen to log events.
   */
  public final class LogEntry {
    /**
     * Owner of the log entry
     */
    public final Object fOwner;
    /**
     * Log level
     */
    public final Level fLevel;
    /**
     * The time when the entry was logged
     */
    public final Date fTimeStamp;
    /**
     * The log tag. Use tags to group log entries together.
     */
    public final String fTag;
    /**
     * User message
     */
    public final String fMessage;
    /**
     * An optional exception that was thrown in the part of
     * the application that issued the log.
     */
    public final Throwable fThrowable;

    private LogEntry(Object aOwner, Level aLevel, String aTag, String aMessage, Throwable aThrowable) {
      this.fOwner = aOwner;
      this.fLevel = aLevel;
      // Stamped at construction, which is the moment the log call was made.
      fTimeStamp = new Date();
      this.fTag = aTag;
      this.fMessage = aMessage;
      this.fThrowable = aThrowable;
    }
  }

  /**
   * Interface that can be used to subscribe to a {@link LogService}
   */
  public static interface LogListener {
    /**
     * Called whenever someone logs a message.
     *
     * @param aEntry the new log entry.
     */
    void entryLogged(LogEntry aEntry);
  }

  /**
   * Logger used to update the {@link LogService}.
   */
  public final class Logger {
    private final Object fOwner;
    private final String fTag;

    /**
     * Obtained only through LogService.getLogger, so every logger writes into the singleton.
     */
    private Logger(Object aOwner, String aTag) {
      this.fOwner = aOwner;
      this.fTag = aTag;
    }

    private void log(Level aLevel, String aMessage, Throwable aThrowable) {
      LogService.this.log(fOwner, aLevel, fTag, aMessage, aThrowable);

    }

    /**
     * Log an error
     *
     * @param aMessage Error message
     */
    public final void error(String aMessage) {
      error(aMessage, null);
    }

    /**
     * Log an error with an exception
     *
     * @param aMessage Error message
     * @param eError   Error
     */
    public void error(String aMessage, Throwable eError) {
      log(Level.ERROR, aMessage, eError);
    }

    /**
     * Log a warning
     *
     * @param aMessage Warning
     */
    public final void warning(String aMessage) {
      warning(aMessage, null);
    }

    /**
     * Log a warning with an exception
     *
     * @param aMessage Warning
     * @param eError   Error
     */
    public void warning(String aMessage, Throwable eError) {
      log(Level.WARNING, aMessage, eError);
    }

    /**
     * Log information
     *
     * @param aMessage Information
     */
    public void info(String aMessage) {
      log(Level.INFO, aMessage, null);
    }

    /**
     * Log plain text
     *
     * @param aMessage text
     */
    public void plain(String aMessage) {
      log(Level.PLAIN, aMessage, null);
    }

    /**
     * Log debug information
     *
     * @param aMessage debug info
     */
    public final void debug(String aMessage) {
      debug(aMessage, null);
    }

    /**
     * Log debug information with an exception
     *
     * @param aMessage debug info
     * @param eError   error
     */
    public final void debug(String aMessage, Throwable eError) {
      log(Level.DEBUG, aMessage, eError);
    }
  }
}
