package jetbrains.teamcity.core.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.jetbrains.annotations.NotNull;

public class Resources {

  private Resources() {
  }

  /**
   * Lists the members of the resource down to the depth (an IResource.DEPTH_* constant), parents
   * before their members. The resource itself is not included.
   *
   * @param flags member flags, as for IContainer.members(int)
   */
  @NotNull
  public static Iterable<IResource> traverse(final int depth, final int flags, @NotNull final IResource resource) throws CoreException {
    final List<IResource> out = new ArrayList<IResource>();
    collect(depth, flags, resource, out);
    return out;
  }

  private static void collect(final int depth, final int flags, final IResource resource, final List<IResource> out) throws CoreException {
    if (depth == IResource.DEPTH_ZERO || !(resource instanceof IContainer) || !resource.isAccessible()) {
      return;
    }
    final int next = depth == IResource.DEPTH_INFINITE ? IResource.DEPTH_INFINITE : IResource.DEPTH_ZERO;
    for (final IResource member : ((IContainer) resource).members(flags)) {
      out.add(member);
      collect(next, flags, member, out);
    }
  }
}
