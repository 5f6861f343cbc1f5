/*
 * Tests the generic subscriber on a checkout from a real CVS repository built with the cvs
 * command. It also holds helpers shared with the command-line test: finding a handed-out
 * subscriber by class, running a process, creating a project at a folder, cleaning up, and
 * reducing a sync set to a map from path to kind. With the generic preference on, the test expects
 * outgoing changes for the CVS-shared project. It also expects delayed commit to log a warning
 * without touching the repository, and root events to follow unmapping and switching off.
 */
package jetbrains.teamcity.vcs.generic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jetbrains.teamcity.resources.TCWorkspace;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.remote.RemoteRunManager2;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.core.subscribers.ISubscriberChangeListener;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.internal.ccvs.core.CVSProviderPlugin;
import org.junit.jupiter.api.Test;

/**
 * CVSProviderPlugin comes from an internal package.
 */
@SuppressWarnings("restriction")
public class GenericWorkspaceSubscriberTest {
  static final String USE_GENERIC = "jetbrains.teamcity.remoterun.use.generic";
  static final IProgressMonitor MONITOR = new NullProgressMonitor();

  /** The registry's subscriber of the given class, as the program hands it out. */
  static <T extends Subscriber> T subscriber(Class<T> type) {
    // Returns the first instance of the type, subclasses included; failing with an AssertionError
    // keeps a missing subscriber a test failure.
    for (Subscriber subscriber : Activator.getDefault().getProvider().getSubscribers()) {
      if (type.isInstance(subscriber)) {
        return type.cast(subscriber);
      }
    }
    throw new AssertionError(type.getSimpleName() + " is not handed out");
  }

  /** Runs the command in the folder and answers its output; a non-zero exit fails unless allowed. */
  static String exec(File dir, boolean mayFail, String... command) throws Exception {
    // stderr is merged into stdout, and output is read to the end before waitFor, so the process
    // cannot block on a full pipe and failures show everything printed.
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes());
    assertTrue(process.waitFor() == 0 || mayFail, Arrays.toString(command) + ": " + out);
    return out;
  }

  static IProject createProject(String name, File location) throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
    // The project's files are the folder's own files, not a copy under the workspace root.
    description.setLocation(new Path(location.getAbsolutePath()));
    project.create(description, MONITOR);
    project.open(MONITOR);
    return project;
  }

  static void delete(IProject project, File dir) throws Exception {
    if (project != null && project.exists()) {
      project.delete(true, true, MONITOR);
    }
    if (dir.exists()) {
      // Reverse order puts children before parents, for example dir/sub/d.txt, then dir/sub, then
      // dir, so each directory is empty when deleted.
      Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }
  }

  /** Project-relative path to kind of each out-of-sync resource. */
  static Map<String, Integer> kinds(SyncInfoSet set) {
    // Errors are checked first, so a failed collection reports them instead of a wrong map.
    assertEquals(0, set.getErrors().length, () -> Arrays.toString(set.getErrors()));
    Map<String, Integer> kinds = new TreeMap<String, Integer>();
    for (SyncInfo info : set.getSyncInfos()) {
      // If two infos share a path, the later one wins.
      kinds.put(info.getLocal().getProjectRelativePath().toString(), info.getKind());
    }
    return kinds;
  }

  @Test
  public void cvsProjectsOutgoingChangesWhileEnabledButNoDelayedCommit() throws Exception {
    IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    GenericWorkspaceSubscriber subscriber = subscriber(GenericWorkspaceSubscriber.class);
    File tmp = Files.createTempDirectory("generic-cvs").toFile();
    File repository = new File(tmp, "repository");
    File imported = new File(tmp, "import");
    imported.mkdirs();
    Files.writeString(new File(imported, "a.txt").toPath(), "a\n");
    Files.writeString(new File(imported, "c.txt").toPath(), "c\n");
    exec(tmp, false, "cvs", "-d", repository.getPath(), "init");
    exec(imported, false, "cvs", "-d", repository.getPath(), "import", "-m", "init", "mod", "vendor", "start");
    exec(tmp, false, "cvs", "-d", repository.getPath(), "checkout", "-d", "co", "mod");
    File checkout = new File(tmp, "co");
    File a = new File(checkout, "a.txt");
    Files.writeString(a.toPath(), "a2\n");
    a.setLastModified(a.lastModified() + 60000); // CVS tells a change by the time stamp
    Files.writeString(new File(checkout, "b.txt").toPath(), "b\n");
    // With this mapping file in the checkout, the subscriber's URI for a.txt is expected to be
    // mod/a.txt.
    Files.writeString(new File(checkout, TCWorkspace.MAPPING_FILE).toPath(), "=mod\n");
    // The history file of a.txt in the repository, compared later to show the delayed commit
    // changed nothing.
    byte[] history = Files.readAllBytes(new File(repository, "mod/a.txt,v").toPath());

    List<ISubscriberChangeEvent> events = new CopyOnWriteArrayList<ISubscriberChangeEvent>();
    ISubscriberChangeListener listener = deltas -> events.addAll(Arrays.asList(deltas));
    List<IStatus> logged = new CopyOnWriteArrayList<IStatus>();
    ILogListener logListener = (status, plugin) -> logged.add(status);
    IProject project = null;
    try {
      store.setValue(USE_GENERIC, true);
      project = createProject("generic-cvs", checkout);
      RepositoryProvider.map(project, CVSProviderPlugin.getTypeId());
      // the dispatcher tells the subscriber of the project closed and opened again, now shared
      project.close(MONITOR);
      assertFalse(Arrays.asList(subscriber.roots()).contains(project));
      project.open(MONITOR);
      assertTrue(Arrays.asList(subscriber.roots()).contains(project));

      SyncInfoSet set = new SyncInfoSet();
      subscriber.collectOutOfSync(new IResource[] {project}, IResource.DEPTH_INFINITE, set, MONITOR);
      Map<String, Integer> kinds = kinds(set);
      assertEquals(SyncInfo.OUTGOING | SyncInfo.CHANGE, kinds.get("a.txt"));
      assertEquals(SyncInfo.OUTGOING | SyncInfo.ADDITION, kinds.get("b.txt"));
      // c.txt is unchanged since checkout.
      assertFalse(kinds.containsKey("c.txt"), kinds.toString());
      assertTrue(Arrays.stream(set.getSyncInfos()).allMatch(info -> info instanceof GenericSyncInfo));
      assertEquals("mod/a.txt", subscriber.getResourceURI(project.getFile("a.txt"), MONITOR));

      Activator.getDefault().getLog().addLogListener(logListener);
      // The session comes from the collected set; the delayed commit is expected only to log a
      // warning naming the subscriber.
      subscriber.doDelayedCommit(RemoteRunManager2.create("generic run", set.getSyncInfos(), MONITOR), MONITOR);
      assertTrue(logged.stream().anyMatch(s -> s.getSeverity() == IStatus.WARNING && s.getMessage().contains("GenericWorkspaceSubscriber")), logged.toString());
      assertArrayEquals(history, Files.readAllBytes(new File(repository, "mod/a.txt,v").toPath()));

      // the provider's own changes come through, then turning off removes every root
      subscriber.addListener(listener);
      RepositoryProvider.unmap(project);
      final IProject root = project;
      // Unmapping CVS makes CVS's own subscriber report the project, and the generic subscriber's
      // listeners receive that event.
      assertTrue(events.stream().anyMatch(e -> e.getSubscriber() != subscriber && e.getResource().equals(root)), events.toString());
      // Cleared so the next check sees only events from switching off.
      events.clear();
      store.setValue(USE_GENERIC, false);
      assertTrue(events.stream().anyMatch(e -> e.getSubscriber() == subscriber && e.getFlags() == ISubscriberChangeEvent.ROOT_REMOVED
          && e.getResource().equals(root)), events.toString());
      assertEquals(0, subscriber.roots().length);
    } finally {
      // Repeated here so a failed assertion does not leave generic mode on for later tests.
      store.setValue(USE_GENERIC, false);
      subscriber.removeListener(listener);
      Activator.getDefault().getLog().removeLogListener(logListener);
      delete(project, tmp);
    }
  }
}
