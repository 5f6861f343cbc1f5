// Stand-in for the Perforce team plug-in: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.team.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.perforce.p4api.IPerforceFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.team.core.RepositoryProvider;

/**
 * The plug-in's activator and its helpers between workspace resources and Perforce files.
 */
public class PerforceProviderPlugin extends Plugin {

  private static PerforceProviderPlugin ourPlugin;

  public PerforceProviderPlugin() {
    ourPlugin = this;
  }

  public static PerforceProviderPlugin getPlugin() {
    return ourPlugin;
  }

  /**
   * The workspace files at the files' client paths, existing or not; files outside every project
   * are left out.
   */
  public static IFile[] getWorkspaceResources(IPerforceFile[] files) {
    List<IFile> result = new ArrayList<IFile>();
    for (IPerforceFile file : files) {
      result.addAll(Arrays.asList(ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(new File(file.getClientPath()).toURI())));
    }
    return result.toArray(new IFile[result.size()]);
  }

  /** The resource's local path in the form the API takes; null when it has no local location. */
  public static String getResourcePath(IResource resource) {
    IPath location = resource.getLocation();
    return location == null ? null : location.toOSString();
  }

  /** Null when the project is not accessible or not mapped to the Perforce team provider. */
  public static PerforceTeamProvider getPerforceProviderFor(IProject project) {
    return (PerforceTeamProvider) RepositoryProvider.getProvider(project, PerforceTeamProvider.ID);
  }
}
