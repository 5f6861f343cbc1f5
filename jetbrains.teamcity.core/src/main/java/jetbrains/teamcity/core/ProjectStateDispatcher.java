/*
 * Turns workspace resource-change events into calls that report projects opened or closed. The
 * single instance listens to post-change events only from the first addListener until the last
 * removeListener; resourceChanged sorts the root delta's project children into closed and opened
 * and hands each listener the closed ones first.
 */
package jetbrains.teamcity.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Tells its listeners when workspace projects open or close. An added project counts as opened if
 * it is open, a removed one as closed. It watches the workspace only while it has listeners.
 */
public class ProjectStateDispatcher implements IResourceChangeListener {

  public interface IProjectStateChangedListener {
    void projectOpened(IProject... projects);

    void projectClosed(IProject... projects);
  }

  private static final ProjectStateDispatcher ourInstance = new ProjectStateDispatcher();

  /**
   * Copy-on-write lets resourceChanged iterate without a lock while addListener and removeListener
   * change the list under the instance lock.
   */
  private final List<IProjectStateChangedListener> myListeners = new CopyOnWriteArrayList<IProjectStateChangedListener>();

  private ProjectStateDispatcher() {
  }

  public static ProjectStateDispatcher getInstance() {
    return ourInstance;
  }

  public synchronized void addListener(@NotNull final IProjectStateChangedListener listener) {
    if (myListeners.isEmpty()) {
      ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
    }
    // The contains check keeps a listener from being added twice, so one removeListener call drops
    // it.
    if (!myListeners.contains(listener)) {
      myListeners.add(listener);
    }
  }

  public synchronized void removeListener(@NotNull final IProjectStateChangedListener listener) {
    // Removing an unknown listener returns false, so it cannot unregister the dispatcher while
    // others still listen.
    if (myListeners.remove(listener) && myListeners.isEmpty()) {
      ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
    }
  }

  public void resourceChanged(final IResourceChangeEvent event) {
    final IResourceDelta delta = event.getDelta();
    if (delta == null) {
      return;
    }
    final List<IProject> opened = new ArrayList<IProject>();
    final List<IProject> closed = new ArrayList<IProject>();
    for (final IResourceDelta child : delta.getAffectedChildren(IResourceDelta.ADDED | IResourceDelta.REMOVED | IResourceDelta.CHANGED)) {
      final IResource resource = child.getResource();
      if (resource.getType() != IResource.PROJECT) {
        continue;
      }
      final IProject project = (IProject) resource;
      final boolean openChanged = (child.getFlags() & IResourceDelta.OPEN) != 0;
      // A removal wins over any flag. A project closed in place arrives as CHANGED with the OPEN
      // flag and isOpen() false, so it lands here; reopened, the same flag with isOpen() true
      // reaches the next branch. An ADDED project that is closed fits neither.
      if (child.getKind() == IResourceDelta.REMOVED || (openChanged && !project.isOpen())) {
        closed.add(project);
      } else if ((child.getKind() == IResourceDelta.ADDED && project.isOpen()) || openChanged) {
        opened.add(project);
      }
    }
    final IProject[] openedArray = opened.toArray(new IProject[opened.size()]);
    final IProject[] closedArray = closed.toArray(new IProject[closed.size()]);
    // Both arrays are built once and the same instances go to every listener; an empty array
    // causes no call.
    for (final IProjectStateChangedListener listener : myListeners) {
      if (closedArray.length > 0) {
        listener.projectClosed(closedArray);
      }
      if (openedArray.length > 0) {
        listener.projectOpened(openedArray);
      }
    }
  }
}
