// Stand-in for the Perforce team plug-in's API: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.p4api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * A client's connection to a depot kept in plain files under the depot root:
 * <ul>
 * <li>depot.properties: the last change number ("change"), the head revision of each depot path and
 * the description of each submitted change ("change.N");</li>
 * <li>depot/...#N: the content of revision N of a depot path; a revision without this file is a
 * delete;</li>
 * <li>clients/NAME.properties: the client's have revisions ("have.PATH"), its opened files
 * ("open.PATH" = change number and action) and its numbered pending changelists ("change.N" =
 * description).</li>
 * </ul>
 * Depot path "//depot/a/b" is the file a/b under the client root. The state is read afresh by each
 * operation under one lock shared by all connections.
 */
class PerforceConnection implements IPerforceConnection {

  static final Object LOCK = new Object();
  private static final String DEPOT = "//depot/";

  private final ConnectionParameters myParams;
  private final PerforceFileAccess myFileAccess = new PerforceFileAccess(this);
  private final PerforceChangelistAccess myChangelistAccess = new PerforceChangelistAccess(this);
  private boolean myConnected;

  Properties depot;
  Properties client;

  PerforceConnection(ConnectionParameters params) {
    myParams = params;
  }

  public PerforceFileAccess getFileAccess() {
    return myFileAccess;
  }

  public PerforceChangelistAccess getChangelistAccess() {
    return myChangelistAccess;
  }

  /** The stand-in has no offline mode. */
  public boolean isOffline() {
    return false;
  }

  public boolean isConnected() {
    return myConnected;
  }

  public void tryConnect() throws PerforceException {
    if (!new File(myParams.port).isDirectory()) {
      throw new PerforceException("No depot at " + myParams.port);
    }
    myConnected = true;
  }

  public ConnectionParameters getConnectionParams() {
    return myParams;
  }

  /** Reads the state; callers hold LOCK. */
  void load() {
    depot = read(new File(myParams.port, "depot.properties"));
    client = read(clientFile());
  }

  void save() {
    write(depot, new File(myParams.port, "depot.properties"));
    write(client, clientFile());
  }

  private File clientFile() {
    return new File(myParams.port, "clients/" + myParams.client + ".properties");
  }

  private static Properties read(File file) {
    Properties properties = new Properties();
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return properties;
  }

  private static void write(Properties properties, File file) {
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      properties.store(out, null);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The depot path of a client path (or depot path); null outside the client root. */
  String depotPath(String path) {
    if (path.startsWith(DEPOT)) {
      return path;
    }
    Path root = Paths.get(myParams.root).toAbsolutePath().normalize();
    Path file = Paths.get(path).toAbsolutePath().normalize();
    if (!file.startsWith(root) || file.equals(root)) {
      return null;
    }
    return DEPOT + root.relativize(file).toString().replace(File.separatorChar, '/');
  }

  String clientPath(String depotPath) {
    return new File(myParams.root, depotPath.substring(DEPOT.length())).getPath();
  }

  File revisionFile(String depotPath, int rev) {
    return new File(myParams.port, depotPath.substring(2) + "#" + rev);
  }

  int head(String depotPath) {
    return Integer.parseInt(depot.getProperty(depotPath, "0"));
  }

  int have(String depotPath) {
    return Integer.parseInt(client.getProperty("have." + depotPath, "0"));
  }

  /** True when the head revision is not a delete. */
  boolean exists(String depotPath) {
    return revisionFile(depotPath, head(depotPath)).isFile();
  }

  /** {change number, action}, or null when the file is not opened. */
  String[] opened(String depotPath) {
    String value = depotPath == null ? null : client.getProperty("open." + depotPath);
    return value == null ? null : value.split(" ");
  }

  void open(String depotPath, int change, String action) {
    client.setProperty("open." + depotPath, change + " " + action);
  }

  boolean isPending(int change) {
    return change == 0 || client.containsKey("change." + change);
  }

  int nextChange() {
    int change = Integer.parseInt(depot.getProperty("change", "0")) + 1;
    depot.setProperty("change", String.valueOf(change));
    return change;
  }

  /** Sorted depot paths of the files opened in the change, in any change when it is negative. */
  List<String> openedIn(int change) {
    List<String> result = new ArrayList<String>();
    for (String key : new TreeSet<String>(client.stringPropertyNames())) {
      if (key.startsWith("open.") && (change < 0 || Integer.parseInt(opened(key.substring(5))[0]) == change)) {
        result.add(key.substring(5));
      }
    }
    return result;
  }

  IPerforceFile[] snapshots(Collection<String> depotPaths) {
    List<IPerforceFile> result = new ArrayList<IPerforceFile>();
    for (String depotPath : depotPaths) {
      String[] open = opened(depotPath);
      int have = have(depotPath), head = head(depotPath);
      result.add(new PerforceFile(this, depotPath, clientPath(depotPath), have > 0 ? String.valueOf(have) : null,
          head > 0 ? String.valueOf(head) : null, open == null ? null : open[1],
          open == null ? null : Changelist.id(Integer.parseInt(open[0]))));
    }
    return result.toArray(new IPerforceFile[result.size()]);
  }
}
