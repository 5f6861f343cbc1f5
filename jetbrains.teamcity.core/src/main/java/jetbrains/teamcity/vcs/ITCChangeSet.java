package jetbrains.teamcity.vcs;

import java.util.Date;

import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

/**
 * A group of local changes that a VCS keeps together (a commit, a changelist).
 */
@SuppressWarnings("restriction")
public interface ITCChangeSet {

  /**
   * @return when the changes were made, or null if unknown
   */
  Date getDate();

  ActiveChangeSet getChangeSet();

  ActiveChangeSetManager getManager();
}
