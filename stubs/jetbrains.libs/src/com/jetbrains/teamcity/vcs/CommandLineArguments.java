// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package com.jetbrains.teamcity.vcs;

import java.util.ArrayList;
import java.util.List;

/** The arguments of a VCS command (usually file paths) plus an optional commit comment. */
public class CommandLineArguments extends ArrayList<String> {
  private String myComment;

  public CommandLineArguments() {
  }

  public CommandLineArguments(List<String> arguments) {
    super(arguments);
  }

  public String getComment() {
    return myComment;
  }

  public void setComment(String comment) {
    myComment = comment;
  }
}
