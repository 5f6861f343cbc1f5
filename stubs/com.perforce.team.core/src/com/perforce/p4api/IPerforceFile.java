// Stand-in for the Perforce team plug-in's API: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.p4api;

/**
 * The state of a file at the time it was read: revisions are numbers as text, null when there is
 * none; action and change are null when the file is not opened, the change is "default" for the
 * default changelist.
 */
public interface IPerforceFile {

  String getDepotPath();

  /** The local path in the platform's form. */
  String getClientPath();

  String getHaveRev();

  String getHeadRev();

  /** "edit", "add", "delete" or null. */
  String getAction();

  String getChange();

  IPerforceConnection getPerforceConnection();
}
