// Stand-in for the Perforce team plug-in's API: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.p4api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A pending changelist of a connection's client.
 */
class Changelist implements IChangelist {

  private final PerforceConnection myConnection;
  private final int myNumber;
  private final String myDescription;

  Changelist(PerforceConnection connection, int number, String description) {
    myConnection = connection;
    myNumber = number;
    myDescription = description;
  }

  static String id(int number) {
    return number == 0 ? "default" : String.valueOf(number);
  }

  public IPerforceFile[] getFiles() {
    synchronized (PerforceConnection.LOCK) {
      myConnection.load();
      return myConnection.snapshots(myConnection.openedIn(myNumber));
    }
  }

  public int getChangeNumber() {
    return myNumber;
  }

  public String getID() {
    return id(myNumber);
  }

  public String getDescription() {
    return myDescription;
  }

  public void reopenFiles(String[] paths) {
    IPerforceFile[] changed;
    synchronized (PerforceConnection.LOCK) {
      myConnection.load();
      if (!myConnection.isPending(myNumber)) {
        return;
      }
      List<String> moved = new ArrayList<String>();
      for (String path : paths) {
        String depotPath = myConnection.depotPath(path);
        String[] open = myConnection.opened(depotPath);
        if (open != null) {
          myConnection.open(depotPath, myNumber, open[1]);
          moved.add(depotPath);
        }
      }
      myConnection.save();
      changed = myConnection.snapshots(moved);
    }
    PerforceFileAccess.fire(myConnection, changed);
  }

  public void broadcastPerforceChangelistStateChanged() {
    PerforceFileAccess.fire(myConnection, getFiles());
  }

  public String[] getUnchangedFiles() {
    List<String> result = new ArrayList<String>();
    synchronized (PerforceConnection.LOCK) {
      myConnection.load();
      for (String depotPath : myConnection.openedIn(myNumber)) {
        File local = new File(myConnection.clientPath(depotPath));
        File have = myConnection.revisionFile(depotPath, myConnection.have(depotPath));
        try {
          if ("edit".equals(myConnection.opened(depotPath)[1]) && local.isFile() && have.isFile()
              && Arrays.equals(Files.readAllBytes(local.toPath()), Files.readAllBytes(have.toPath()))) {
            result.add(local.getPath());
          }
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    }
    return result.toArray(new String[result.size()]);
  }

  public void editFiles(String[] paths) throws PerforceException {
    myConnection.getFileAccess().openFiles(myNumber, "edit", paths);
  }

  /**
   * The jobs argument goes unused in this stub, unlike a Perforce submit, which records the given
   * jobs as fixed by the new change.
   */
  public int submit(String description, IPerforceFile[] files, IPerforceJob[] jobs, boolean reopen) throws PerforceException {
    int change;
    IPerforceFile[] changed;
    synchronized (PerforceConnection.LOCK) {
      myConnection.load();
      List<String> submitted = new ArrayList<String>();
      for (IPerforceFile file : files) {
        String depotPath = file.getDepotPath();
        String[] open = myConnection.opened(depotPath);
        if (open == null || Integer.parseInt(open[0]) != myNumber || submitted.contains(depotPath)) {
          continue;
        }
        if ("add".equals(open[1]) ? myConnection.exists(depotPath) : myConnection.have(depotPath) != myConnection.head(depotPath)) {
          throw new PerforceException(depotPath + " is out of date: sync and resolve it first");
        }
        if (!"delete".equals(open[1]) && !new File(myConnection.clientPath(depotPath)).isFile()) {
          throw new PerforceException(myConnection.clientPath(depotPath) + " is missing");
        }
        submitted.add(depotPath);
      }
      if (submitted.isEmpty()) {
        throw new PerforceException("No files to submit from change " + getID());
      }
      change = myConnection.nextChange();
      for (String depotPath : submitted) {
        boolean delete = "delete".equals(myConnection.opened(depotPath)[1]);
        int rev = myConnection.head(depotPath) + 1;
        if (!delete) {
          File target = myConnection.revisionFile(depotPath, rev);
          target.getParentFile().mkdirs();
          try {
            Files.copy(new File(myConnection.clientPath(depotPath)).toPath(), target.toPath());
          } catch (IOException e) {
            throw new UncheckedIOException(e);
          }
        }
        myConnection.depot.setProperty(depotPath, String.valueOf(rev));
        if (delete) {
          myConnection.client.remove("have." + depotPath);
        } else {
          myConnection.client.setProperty("have." + depotPath, String.valueOf(rev));
        }
        if (reopen && !delete) {
          myConnection.open(depotPath, 0, "edit");
        } else {
          myConnection.client.remove("open." + depotPath);
        }
      }
      myConnection.depot.setProperty("change." + change, description == null ? "" : description);
      if (myNumber != 0 && myConnection.openedIn(myNumber).isEmpty()) {
        myConnection.client.remove("change." + myNumber);
      }
      myConnection.save();
      changed = myConnection.snapshots(submitted);
    }
    PerforceFileAccess.fire(myConnection, changed);
    return change;
  }
}
