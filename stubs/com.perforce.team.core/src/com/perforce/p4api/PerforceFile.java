// Stand-in for the Perforce team plug-in's API: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.p4api;

/**
 * A file's state as read; equal to any other state of the same depot path on the same connection.
 */
class PerforceFile implements IPerforceFile {

  private final IPerforceConnection myConnection;
  private final String myDepotPath;
  private final String myClientPath;
  private final String myHave;
  private final String myHead;
  private final String myAction;
  private final String myChange;

  PerforceFile(IPerforceConnection connection, String depotPath, String clientPath, String have, String head, String action, String change) {
    myConnection = connection;
    myDepotPath = depotPath;
    myClientPath = clientPath;
    myHave = have;
    myHead = head;
    myAction = action;
    myChange = change;
  }

  public String getDepotPath() {
    return myDepotPath;
  }

  public String getClientPath() {
    return myClientPath;
  }

  public String getHaveRev() {
    return myHave;
  }

  public String getHeadRev() {
    return myHead;
  }

  public String getAction() {
    return myAction;
  }

  public String getChange() {
    return myChange;
  }

  public IPerforceConnection getPerforceConnection() {
    return myConnection;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PerforceFile && ((PerforceFile) o).myConnection == myConnection && ((PerforceFile) o).myDepotPath.equals(myDepotPath);
  }

  @Override
  public int hashCode() {
    return myDepotPath.hashCode();
  }

  @Override
  public String toString() {
    return myDepotPath + "#" + myHave + (myAction == null ? "" : " " + myAction + " in " + myChange);
  }
}
