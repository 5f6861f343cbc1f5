// Stand-in for the Perforce team plug-in: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.team.core;

import com.perforce.p4api.ConnectionParameters;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.RepositoryProvider;

/**
 * The Perforce team provider. A project mapped to it names its connection in persistent
 * properties: PORT, the depot root folder (required); CLIENT, the client name (the project's name
 * when unset); ROOT, the client root folder (the project's location when unset).
 */
public class PerforceTeamProvider extends RepositoryProvider {

  public static final String ID = "com.perforce.team.core.PerforceTeamProvider";
  public static final QualifiedName PORT = new QualifiedName(ID, "port");
  public static final QualifiedName CLIENT = new QualifiedName(ID, "client");
  public static final QualifiedName ROOT = new QualifiedName(ID, "root");

  private ConnectionParameters myParams;

  @Override
  public String getID() {
    return ID;
  }

  @Override
  public void configureProject() {
  }

  public void deconfigure() {
  }

  /**
   * The connection parameters from the project's persistent properties, read again when refresh is
   * set, otherwise only the first time.
   */
  public ConnectionParameters getProjectProperties(boolean refresh) throws CoreException {
    if (myParams == null || refresh) {
      IProject project = getProject();
      String port = project.getPersistentProperty(PORT);
      if (port == null) {
        throw new CoreException(new Status(IStatus.ERROR, "com.perforce.team.core", "No Perforce depot is set for " + project.getName()));
      }
      String client = project.getPersistentProperty(CLIENT);
      String root = project.getPersistentProperty(ROOT);
      myParams = new ConnectionParameters(port, client != null ? client : project.getName(), root != null ? root : project.getLocation().toOSString());
    }
    return myParams;
  }
}
