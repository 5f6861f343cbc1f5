// Stand-in for the Perforce team plug-in's API: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.p4api;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * File operations of a connection. Every change of a file's state is told to the registered
 * listeners, with the connection as source.
 */
public class PerforceFileAccess {

  private static final List<IPerforceFileStateChangeListener> ourListeners = new CopyOnWriteArrayList<IPerforceFileStateChangeListener>();

  private final PerforceConnection myConnection;

  PerforceFileAccess(PerforceConnection connection) {
    myConnection = connection;
  }

  public static void addPerforceFileStateChangeListener(IPerforceFileStateChangeListener listener) {
    ourListeners.add(listener);
  }

  public static void removePerforceFileStateChangeListener(IPerforceFileStateChangeListener listener) {
    ourListeners.remove(listener);
  }

  static void fire(Object source, IPerforceFile[] files) {
    if (files.length > 0) {
      for (IPerforceFileStateChangeListener listener : ourListeners) {
        listener.perforceFileStateChanged(source, files);
      }
    }
  }

  /**
   * The state of the given client paths that are in the depot or opened; with notify set, the
   * listeners are told of it with the given source.
   */
  public IPerforceFile[] statFiles(Object source, String[] paths, boolean notify) throws PerforceException {
    IPerforceFile[] result;
    synchronized (PerforceConnection.LOCK) {
      myConnection.load();
      List<String> known = new ArrayList<String>();
      for (String path : paths) {
        String depotPath = myConnection.depotPath(path);
        if (depotPath != null && (myConnection.head(depotPath) > 0 || myConnection.opened(depotPath) != null)) {
          known.add(depotPath);
        }
      }
      result = myConnection.snapshots(known);
    }
    if (notify) {
      fire(source, result);
    }
    return result;
  }

  /** The depot copy of the client's have revision; a file that does not exist when there is none. */
  public File getDepotFile(String depotPath) {
    synchronized (PerforceConnection.LOCK) {
      myConnection.load();
      return myConnection.revisionFile(depotPath, myConnection.have(depotPath));
    }
  }

  /**
   * Tells the listeners of all opened files. The stand-in reads the client state from disk every
   * time, so force changes nothing.
   */
  public void refreshOpenedFiles(boolean force) throws PerforceException {
    IPerforceFile[] opened;
    synchronized (PerforceConnection.LOCK) {
      myConnection.load();
      opened = myConnection.snapshots(myConnection.openedIn(-1));
    }
    fire(myConnection, opened);
  }

  /**
   * Closes the opened ones among the given files; edited and deleted files get their have revision
   * back, added files stay as they are.
   */
  public void revertFiles(String[] paths) throws PerforceException {
    IPerforceFile[] changed;
    synchronized (PerforceConnection.LOCK) {
      myConnection.load();
      List<String> reverted = new ArrayList<String>();
      for (String path : paths) {
        String depotPath = myConnection.depotPath(path);
        String[] open = myConnection.opened(depotPath);
        if (open == null) {
          continue;
        }
        if (!"add".equals(open[1])) {
          try {
            Files.copy(myConnection.revisionFile(depotPath, myConnection.have(depotPath)).toPath(),
                new File(myConnection.clientPath(depotPath)).toPath(), StandardCopyOption.REPLACE_EXISTING);
          } catch (IOException e) {
            throw new UncheckedIOException(e);
          }
        }
        myConnection.client.remove("open." + depotPath);
        reverted.add(depotPath);
      }
      myConnection.save();
      changed = myConnection.snapshots(reverted);
    }
    fire(myConnection, changed);
  }

  /**
   * Opens files in a pending changelist (0 for the default one) for "edit", "add" or "delete";
   * files opened already stay as they are and files opened for delete are removed from disk. The
   * stand-in's way to do what a user does in the Perforce UI; nothing changes when a file is refused.
   */
  public void openFiles(int change, String action, String... paths) throws PerforceException {
    IPerforceFile[] changed;
    synchronized (PerforceConnection.LOCK) {
      myConnection.load();
      if (!myConnection.isPending(change)) {
        throw new PerforceException("No pending change " + change);
      }
      List<String> opened = new ArrayList<String>();
      for (String path : paths) {
        String depotPath = myConnection.depotPath(path);
        if (depotPath == null) {
          throw new PerforceException(path + " is not under the client root");
        }
        if (myConnection.opened(depotPath) != null) {
          continue;
        }
        if ("add".equals(action) ? myConnection.exists(depotPath) : myConnection.have(depotPath) == 0 || !myConnection.exists(depotPath)) {
          throw new PerforceException(path + ("add".equals(action) ? " is in the depot already" : " is not on the client"));
        }
        myConnection.open(depotPath, change, action);
        opened.add(depotPath);
      }
      myConnection.save();
      for (String depotPath : opened) {
        if ("delete".equals(action)) {
          new File(myConnection.clientPath(depotPath)).delete();
        }
      }
      changed = myConnection.snapshots(opened);
    }
    fire(myConnection, changed);
  }
}
