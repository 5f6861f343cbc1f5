// Stand-in for the Perforce team plug-in's API: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.p4api;

/**
 * A connection of one client to a depot.
 */
public interface IPerforceConnection {

  PerforceFileAccess getFileAccess();

  PerforceChangelistAccess getChangelistAccess();

  boolean isOffline();

  boolean isConnected();

  void tryConnect() throws PerforceException;

  ConnectionParameters getConnectionParams();
}
