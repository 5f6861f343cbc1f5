// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package com.jetbrains.teamcity.vcs;

/** A failed VCS command. */
public class ETeamException extends Exception {

  public ETeamException(String message, Throwable cause) {
    super(message, cause);
  }
}
