// Stand-in for the Perforce team plug-in's API: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.p4api;

/**
 * A Perforce operation was refused.
 */
public class PerforceException extends Exception {

  public PerforceException(String message) {
    super(message);
  }
}
