// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

/** A category logger; writes through java.util.logging (debug is FINE, error is SEVERE). */
public class Logger {
  private final java.util.logging.Logger myLogger;

  private Logger(java.util.logging.Logger logger) {
    myLogger = logger;
  }

  public static Logger getInstance(String category) {
    return new Logger(java.util.logging.Logger.getLogger(category));
  }

  public void debug(String message) {
    myLogger.fine(message);
  }

  public void debug(Throwable t) {
    myLogger.log(Level.FINE, String.valueOf(t.getMessage()), t);
  }

  public void error(String message) {
    myLogger.severe(message);
  }
}
