// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package com.jetbrains.teamcity.vcs;

/** Gives the commands of one command-line VCS configuration. */
public interface IVCSCommandFactory {
  IVCSCommand getModifiedCommand();

  IVCSCommand getNewCommand();

  IVCSCommand getDeletedCommand();

  IVCSCommand getConflictCommand();

  IVCSCommand getContentCommand();

  IVCSCommand getAddCommand();

  IVCSCommand getCommitCommand();
}
