// Stand-in for the Perforce team plug-in's API: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.p4api;

/**
 * A pending changelist of a client: number 0 is the default changelist.
 */
public interface IChangelist {

  /** The files currently opened in this changelist. */
  IPerforceFile[] getFiles();

  int getChangeNumber();

  /** The number as text, "default" for the default changelist. */
  String getID();

  String getDescription();

  /** Moves the opened ones among the given files into this changelist. */
  void reopenFiles(String[] paths);

  /** Tells the file state listeners about the files of this changelist. */
  void broadcastPerforceChangelistStateChanged();

  /** Client paths of the files opened for edit here whose content equals their have revision. */
  String[] getUnchangedFiles();

  /** Opens the files for edit in this changelist; files opened already stay as they are. */
  void editFiles(String[] paths) throws PerforceException;

  /**
   * Stores the given files of this changelist as new depot revisions under a new change number,
   * which is returned; the files are closed, or opened for edit again in the default changelist
   * when reopen is set. Jobs are not kept by the stand-in.
   */
  int submit(String description, IPerforceFile[] files, IPerforceJob[] jobs, boolean reopen) throws PerforceException;
}
