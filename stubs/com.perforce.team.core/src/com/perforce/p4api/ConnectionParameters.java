// Stand-in for the Perforce team plug-in's API: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.p4api;

import java.util.Objects;

/**
 * Where a connection's data lives: the depot root folder (the stand-in's server, in place of a server
 * address), the client (workspace) name and the client root folder that depot paths map to.
 */
public class ConnectionParameters {

  final String port;
  final String client;
  final String root;

  public ConnectionParameters(String port, String client, String root) {
    this.port = port;
    this.client = client;
    this.root = root;
  }

  /** The depot root folder. */
  public String getPort() {
    return port;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ConnectionParameters)) {
      return false;
    }
    ConnectionParameters p = (ConnectionParameters) o;
    return port.equals(p.port) && client.equals(p.client) && root.equals(p.root);
  }

  @Override
  public int hashCode() {
    return Objects.hash(port, client, root);
  }

  @Override
  public String toString() {
    return client + "@" + port;
  }
}
