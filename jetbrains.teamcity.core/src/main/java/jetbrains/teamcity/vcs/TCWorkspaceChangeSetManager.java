package jetbrains.teamcity.vcs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jetbrains.teamcity.core.remote.IRemoteRunProvider;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;

/**
 * The workspace's change set manager: owns the default change set and gathers the change set
 * managers of the providers, which get that default set.
 */
@SuppressWarnings("restriction")
public class TCWorkspaceChangeSetManager extends ActiveChangeSetManager {

  private final ActiveChangeSet myDefaultSet = new ActiveChangeSet(this, "<Default>"); //$NON-NLS-1$
  private final List<ActiveChangeSetManager> myManagers = new ArrayList<ActiveChangeSetManager>();

  public TCWorkspaceChangeSetManager(@NotNull final Collection<IRemoteRunProvider> providers) {
    for (final IRemoteRunProvider provider : providers) {
      final ActiveChangeSetManager manager = provider.createChangeSetManager(myDefaultSet);
      if (manager != null) {
        myManagers.add(manager);
      }
    }
  }

  /**
   * @return the providers' change set managers
   */
  @NotNull
  public Collection<ActiveChangeSetManager> managers() {
    return Collections.unmodifiableList(myManagers);
  }

  @Override
  protected void initializeSets() {
    makeDefault(myDefaultSet);
  }

  /**
   * @return the diff the first provider manager that knows the resource has for it
   */
  @Override
  public IDiff getDiff(final IResource resource) throws CoreException {
    for (final ActiveChangeSetManager manager : myManagers) {
      final IDiff diff = manager.getDiff(resource);
      if (diff != null) {
        return diff;
      }
    }
    return null;
  }

  @Override
  protected String getName() {
    return "Workspace"; //$NON-NLS-1$
  }

  /**
   * The providers' managers are left to the providers, which created them and dispose them.
   */
  @Override
  public void dispose() {
    myManagers.clear();
    super.dispose();
  }
}
