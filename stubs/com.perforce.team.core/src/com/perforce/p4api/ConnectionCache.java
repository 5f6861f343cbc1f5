// Stand-in for the Perforce team plug-in's API: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.p4api;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares one connection per connection parameters.
 */
public class ConnectionCache {

  public static final ConnectionCache defaultCache = new ConnectionCache();

  private final Map<ConnectionParameters, IPerforceConnection> myConnections = new HashMap<ConnectionParameters, IPerforceConnection>();

  public synchronized IPerforceConnection getConnection(ConnectionParameters params) {
    return myConnections.computeIfAbsent(params, PerforceConnection::new);
  }
}
