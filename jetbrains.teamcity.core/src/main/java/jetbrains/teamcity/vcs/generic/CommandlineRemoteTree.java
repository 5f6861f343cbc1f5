/*
 * Connects Eclipse's three-way remote tree to the command-line subscriber. fetchVariant asks the
 * subscriber to build the whole in-memory variant tree for a resource. fetchMembers then just
 * reads the children already attached to that tree, with no further VCS calls.
 */
package jetbrains.teamcity.vcs.generic;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.ThreeWayRemoteTree;

public class CommandlineRemoteTree extends ThreeWayRemoteTree {
  public CommandlineRemoteTree(CommandLineWorkspaceSubscriber subscriber) {
    super(subscriber);
  }

  protected IResourceVariant[] fetchMembers(IResourceVariant variant, IProgressMonitor progress) throws TeamException {
    return ((CommandlineResourceVariant) variant).members(progress);
  }

  protected IResourceVariant fetchVariant(IResource resource, int depth, IProgressMonitor monitor) throws TeamException {
    return ((CommandLineWorkspaceSubscriber) getSubscriber()).getRemoteTree(resource, depth, monitor);
  }

  @Override
  public boolean setVariant(IResource local, IResourceVariant remote) throws TeamException {
    return super.setVariant(local, remote);
  }
}
