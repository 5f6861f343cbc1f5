package jetbrains.teamcity.vcs.ui.synchronize;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jetbrains.teamcity.vcs.git.GitCommit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.jetbrains.annotations.Nullable;

/**
 * Resources that stand for a workspace resource inside one commit: they act as the resource in
 * every way, but adapt to the commit (as ITCChangeSet, ActiveChangeSet or GitCommit).
 */
public class ChangesetResources {

  private ChangesetResources() {
  }

  /**
   * @return a resource of the same kind as the given one, or null for a null resource
   */
  @Nullable
  public static IResource create(@Nullable final IResource resource, final GitCommit commit) {
    if (resource == null) {
      return null;
    }
    final Class<?> type;
    switch (resource.getType()) {
      case IResource.FILE: type = IFile.class; break;
      case IResource.FOLDER: type = IFolder.class; break;
      case IResource.PROJECT: type = IProject.class; break;
      default: type = IWorkspaceRoot.class;
    }
    return (IResource) Proxy.newProxyInstance(ChangesetResources.class.getClassLoader(), new Class<?>[] { type },
        new InCommit(resource, commit));
  }

  private static class InCommit implements InvocationHandler {
    private final IResource myResource;
    private final GitCommit myCommit;

    InCommit(final IResource resource, final GitCommit commit) {
      myResource = resource;
      myCommit = commit;
    }

    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
      final String name = method.getName();
      if ("getAdapter".equals(name) && ((Class<?>) args[0]).isInstance(myCommit)) { //$NON-NLS-1$
        return myCommit;
      }
      // equal to the resource it stands for, and to any other stand-in for that resource
      if ("equals".equals(name) && args.length == 1) { //$NON-NLS-1$
        Object other = args[0];
        if (other != null && Proxy.isProxyClass(other.getClass()) && Proxy.getInvocationHandler(other) instanceof InCommit) {
          other = ((InCommit) Proxy.getInvocationHandler(other)).myResource;
        }
        return myResource.equals(other);
      }
      if ("hashCode".equals(name) && args == null) { //$NON-NLS-1$
        return myResource.hashCode();
      }
      try {
        return method.invoke(myResource, args);
      } catch (final InvocationTargetException e) {
        throw e.getCause();
      }
    }
  }
}
