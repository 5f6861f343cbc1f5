// Stand-in for the Perforce team plug-in's API: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.p4api;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The pending changelists of a connection's client.
 */
public class PerforceChangelistAccess {

  private final PerforceConnection myConnection;

  PerforceChangelistAccess(PerforceConnection connection) {
    myConnection = connection;
  }

  /** The distinct changelists the given files are opened in now. */
  public IChangelist[] getFileChangelists(IPerforceFile[] files) {
    TreeSet<Integer> numbers = new TreeSet<Integer>();
    synchronized (PerforceConnection.LOCK) {
      myConnection.load();
      for (IPerforceFile file : files) {
        String[] open = myConnection.opened(file.getDepotPath());
        if (open != null) {
          numbers.add(Integer.valueOf(open[0]));
        }
      }
      return changelists(numbers);
    }
  }

  public IChangelist getDefaultChange() {
    return new Changelist(myConnection, 0, null);
  }

  /** The numbered pending changelists. */
  public IChangelist[] getLocalPendingChanges() {
    TreeSet<Integer> numbers = new TreeSet<Integer>();
    synchronized (PerforceConnection.LOCK) {
      myConnection.load();
      for (String key : myConnection.client.stringPropertyNames()) {
        if (key.startsWith("change.")) {
          numbers.add(Integer.valueOf(key.substring(7)));
        }
      }
      return changelists(numbers);
    }
  }

  /** Creates a numbered pending changelist: the stand-in's way to do what a user does in the Perforce UI. */
  public IChangelist createChangelist(String description) {
    synchronized (PerforceConnection.LOCK) {
      myConnection.load();
      int number = myConnection.nextChange();
      myConnection.client.setProperty("change." + number, description);
      myConnection.save();
      return new Changelist(myConnection, number, description);
    }
  }

  private IChangelist[] changelists(TreeSet<Integer> numbers) {
    List<IChangelist> result = new ArrayList<IChangelist>();
    for (int number : numbers) {
      result.add(new Changelist(myConnection, number, myConnection.client.getProperty("change." + number)));
    }
    return result.toArray(new IChangelist[result.size()]);
  }
}
