// Stand-in for EGit: a small working replacement written from this plug-in's calls, not the real library.
package org.eclipse.egit.core;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jgit.lib.ProgressMonitor;

/**
 * Passes JGit progress on to an Eclipse monitor: each JGit task takes one unit of the whole, shown
 * as a sub task, and cancelling the Eclipse monitor cancels the JGit operation.
 */
public class EclipseGitProgressTransformer implements ProgressMonitor {

  private final SubMonitor myRoot;
  private SubMonitor myTask;

  public EclipseGitProgressTransformer(IProgressMonitor monitor) {
    myRoot = SubMonitor.convert(monitor);
  }

  public void start(int totalTasks) {
    myRoot.setWorkRemaining(totalTasks);
  }

  public void beginTask(String title, int totalWork) {
    myRoot.subTask(title);
    myTask = myRoot.newChild(1);
    myTask.setWorkRemaining(totalWork == UNKNOWN ? 0 : totalWork);
  }

  public void update(int completed) {
    if (myTask != null) {
      myTask.worked(completed);
    }
  }

  public void endTask() {
    if (myTask != null) {
      myTask.done();
      myTask = null;
    }
  }

  public boolean isCancelled() {
    return myRoot.isCanceled();
  }
}
