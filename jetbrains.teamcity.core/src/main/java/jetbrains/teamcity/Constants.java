/*
 * Shared constants: a zero-length resource array, one progress monitor that reports nowhere, and
 * the qualified-name keys of the plug-in's persistent project properties. Every key uses the
 * plug-in id as its qualifier, so keys of other plug-ins with the same local names stay apart.
 */
package jetbrains.teamcity;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;

public class Constants {

  /**
   * A zero-length array has no element to change, so this one instance can be handed out as an
   * empty result or passed to toArray.
   */
  public static final IResource[] EMPTY_RESOURCES = new IResource[0];

  /**
   * One NullProgressMonitor is shared by all its users, so a cancel flag set on it through
   * setCanceled is seen by each of them.
   */
  public static final IProgressMonitor NULL_PROGRESS_MONITOR = new NullProgressMonitor();

  /**
   * Keys of the persistent project properties that hold project-specific settings. The local
   * names are the keys of the matching workspace preferences.
   */
  public static class ProjectProps {
    private static final String QUALIFIER = Activator.PLUGIN_ID;

    /**
     * A QualifiedName matches only when qualifier and local name are both equal, so renaming a
     * local name leaves values stored under the old key unreachable.
     */
    public static final QualifiedName CLTI_ENABLE_PROJECTS_PROPS_KEY = new QualifiedName(QUALIFIER, "jetbrains.teamcity.vcs.generic.enable.project.props"); //$NON-NLS-1$
    public static final QualifiedName CLTI_NEW_KEY = new QualifiedName(QUALIFIER, "jetbrains.teamcity.vcs.generic.new"); //$NON-NLS-1$
    public static final QualifiedName CLTI_MODIFIED_KEY = new QualifiedName(QUALIFIER, "jetbrains.teamcity.vcs.generic.modified"); //$NON-NLS-1$
    public static final QualifiedName CLTI_CONFLICT_KEY = new QualifiedName(QUALIFIER, "jetbrains.teamcity.vcs.generic.conflict"); //$NON-NLS-1$
    public static final QualifiedName CLTI_DELETED_KEY = new QualifiedName(QUALIFIER, "jetbrains.teamcity.vcs.generic.deleted"); //$NON-NLS-1$
    public static final QualifiedName CLTI_ADD_KEY = new QualifiedName(QUALIFIER, "jetbrains.teamcity.vcs.generic.add"); //$NON-NLS-1$
    public static final QualifiedName CLTI_COMMIT_KEY = new QualifiedName(QUALIFIER, "jetbrains.teamcity.vcs.generic.commit"); //$NON-NLS-1$
    public static final QualifiedName CLTI_FETCH_CONTENT = new QualifiedName(QUALIFIER, "jetbrains.teamcity.vcs.generic.fetchcontent"); //$NON-NLS-1$

    public static final QualifiedName GIT_ENABLE_PROJECT_PROPS = new QualifiedName(QUALIFIER, "jetbrains.teamcity.vcs.git.enable.project.props"); //$NON-NLS-1$
    public static final QualifiedName GIT_ENABLE_REFS_SETTINGS = new QualifiedName(QUALIFIER, "jetbrains.teamcity.vcs.git.enable.refs.props"); //$NON-NLS-1$
    public static final QualifiedName GIT_LOCAL_REF_KEY = new QualifiedName(QUALIFIER, "jetbrains.teamcity.vcs.git.localref"); //$NON-NLS-1$
    public static final QualifiedName GIT_REMOTE_REF_KEY = new QualifiedName(QUALIFIER, "jetbrains.teamcity.vcs.git.remoteref"); //$NON-NLS-1$
  }
}
