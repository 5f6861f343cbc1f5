/*
 * Eclipse Team subscriber that, for each accessible project not claimed by another registered
 * subscriber, forwards to the subscriber of that project's RepositoryProvider. The
 * project-to-delegate map is built lazily by initRoots(), which only roots() and isSupervised()
 * trigger; until then getSyncInfo, members and refresh report nothing. Sync info from a delegate
 * is wrapped in GenericSyncInfo, and change events from delegates are fired again as this
 * subscriber's own while it is enabled. Enablement follows a preference; toggling it fires
 * ROOT_ADDED or ROOT_REMOVED for every root. Project open and close events from
 * ProjectStateDispatcher add and remove roots, and the constructor registers the listeners and the
 * static instance that dispose() removes.
 */
package jetbrains.teamcity.vcs.generic;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.Constants;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.ProjectStateDispatcher;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.core.subscribers.ISubscriberChangeListener;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.subscribers.SubscriberChangeEvent;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.jetbrains.annotations.NotNull;

public class GenericWorkspaceSubscriber extends Subscriber implements ITCCommitter, ISubscriberChangeListener, ProjectStateDispatcher.IProjectStateChangedListener, IPropertyChangeListener {

    /**
     * Set by every construction and cleared by any dispose(), so it holds the last instance
     * created unless a dispose() has run since.
     */
    private static GenericWorkspaceSubscriber ourInstance;

    public String toString() {
        return getName();
    }

    /**
     * Reports every local resource as differing from its remote and every base as matching its
     * remote. This comparator is only what getResourceComparator() returns; wrapped sync info
     * keeps the comparator of the delegate.
     */
    private final IResourceVariantComparator myComparator = new IResourceVariantComparator() {
        public boolean compare(final IResource local, final IResourceVariant remote) {
            return false;
        }

        public boolean compare(final IResourceVariant base, final IResourceVariant remote) {
            return true;
        }

        public boolean isThreeWay() {
            return true;
        }
    };
    /**
     * Stays null until initRoots() runs. getSyncInfo, members and refresh report nothing until
     * roots() or isSupervised() has been called. Changed under this object's lock, read without
     * it, so the map is a synchronized one.
     */
    private volatile Map<IProject, Subscriber> myRoots;
    /**
     * Written under the lock in propertyChange and read without it in getSyncInfo, members,
     * refresh and subscriberResourceChanged.
     */
    private volatile boolean isEnabled = true;

    public static synchronized GenericWorkspaceSubscriber getInstance() {
        return ourInstance;
    }

    GenericWorkspaceSubscriber() {
        ProjectStateDispatcher.getInstance().addListener(this);
        IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
        preferenceStore.addPropertyChangeListener(this);
        // Starting value taken from the use-generic preference; propertyChange keeps it current
        // afterwards.
        isEnabled = preferenceStore.getBoolean("jetbrains.teamcity.remoterun.use.generic");
        // Published after both listeners are registered.
        ourInstance = this;
    }

    public void dispose() {
        ProjectStateDispatcher.getInstance().removeListener(this);
        Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
        ourInstance = null;
    }

    public String getName() {
        return "Generic";
    }

    public IResourceVariantComparator getResourceComparator() {
        return myComparator;
    }

    public String getResourceURI(@NotNull final IResource local, @NotNull final IProgressMonitor monitor) throws TeamException {
        // Gives null when the resource has no sync info here, for example when disabled, roots are
        // not yet built, or the project is not a root.
        final SyncInfo syncInfo = getSyncInfo(local);
        if (syncInfo instanceof ITCSyncInfo) {
            return ((ITCSyncInfo) syncInfo).getRemoteID();
        }
        return null;
    }

    public SyncInfo getSyncInfo(final IResource resource) throws TeamException {
        if (isEnabled && myRoots != null) {
            // Lookup is by the resource's project, so any resource in a non-root project gets
            // null.
            Subscriber subscriber = myRoots.get(resource.getProject());
            if (subscriber != null) {
                final SyncInfo rawSyncInfo = subscriber.getSyncInfo(resource);
                if (rawSyncInfo != null) {
                    // The wrapper takes its kind from the delegate's raw info.
                    return new GenericSyncInfo(rawSyncInfo);
                }
            }
        }
        return null;
    }

    public boolean isSupervised(final IResource resource) throws TeamException {
        // The first call builds the roots, which may query every project in the workspace; after
        // it myRoots is non-null.
        initRoots();
        // When disabled, the answer is false even for a project that is in the map.
        if (isEnabled && myRoots.containsKey(resource.getProject())) {
            return true;
        }
        return false;
    }

    public IResource[] members(final IResource resource) throws TeamException {
        if (isEnabled && myRoots != null) {
            final Subscriber subscriber = myRoots.get(resource.getProject());
            if (subscriber != null) {
                return subscriber.members(resource);
            }
        }
        return Constants.EMPTY_RESOURCES;
    }

    public void refresh(final IResource[] resources, final int depth, final IProgressMonitor monitor) throws TeamException {
        if (!isEnabled || myRoots == null) return;
        Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker(Debug.PERFORMANCE_VCS, "GenericWorkspaceSubscriber.refresh");
        // Resources are grouped by project so each delegate is refreshed only with its own
        // resources; groups for projects that are not roots are skipped.
        Map<IProject, Collection<IResource>> map = Util.getResourceMap(resources);
        for (Map.Entry<IProject, Collection<IResource>> entry : map.entrySet()) {
            Subscriber subscriber = myRoots.get(entry.getKey());
            if (subscriber != null) {
                final Collection<IResource> children = entry.getValue();
                subscriber.refresh(children.toArray(new IResource[children.size()]), depth, monitor);
            }
        }
        // The reported count is the number of resources passed in, not projects; three files in
        // one project report "3 root(s)".
        fullMarker.report(MessageFormat.format("Summary for {0} root(s)", resources.length));
    }

    /**
     * Shares this object's lock with initRoots, projectOpened, projectClosed and propertyChange,
     * so the key set cannot change from those methods while it is copied.
     */
    public synchronized IResource[] roots() {
        initRoots();
        if (isEnabled) {
            Set<IProject> projects = myRoots.keySet();
            return myRoots.keySet().toArray(new IResource[projects.size()]);
        }
        return Constants.EMPTY_RESOURCES;
    }

    private synchronized void initRoots() {
        // Built only once; after that, roots change only through projectOpened and projectClosed.
        if (myRoots == null) {
            myRoots = Collections.synchronizedMap(new HashMap<IProject, Subscriber>());
            IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
            for (IProject project : projects) {
                if (isProjectSupervised(project)) {
                    addToRoot(project);
                }
            }
        }
    }

    private void addToRoot(IProject project) {
        // Only called for projects that passed isProjectSupervised, which confirmed a provider
        // with a subscriber. Registering this object as the delegate's listener is what routes its
        // changes to subscriberResourceChanged.
        Subscriber subscriber = RepositoryProvider.getProvider(project).getSubscriber();
        myRoots.put(project, subscriber);
        subscriber.addListener(this);
        Debug.getInstance().log(Debug.DEBUG_VCS, MessageFormat.format("{0} project {1} added to roots. Subscriber found: {2}", this.getClass().getSimpleName(), project, subscriber.getName()));
    }

    /**
     * Extra safety measure to ensure that this generic subscriber
     * isn't active for any projects when another subscriber is.
     *
     * @param project the project
     * @return whether the project is supervised by another subscriber
     */
    boolean isOthersSupervised(IProject project) {
        // An inaccessible project always counts as not supervised by others.
        if (project.isAccessible()) {
            final Collection<Subscriber> availableSubscribers = Activator.getDefault().getProvider().getSubscribers();
            for (final Subscriber subscriber : availableSubscribers) {
                try {
                    // Skips this class and the command-line subscriber, so only other providers'
                    // subscribers can claim the project.
                    if (subscriber instanceof GenericWorkspaceSubscriber || subscriber instanceof CommandLineWorkspaceSubscriber) {
                        // Don't do anything for ourself
                    } else if (subscriber.isSupervised(project)) {
                        return true;
                    }
                } catch (final TeamException e) {
                    // Log the exception and consider the project unsupervised
                    Activator.getDefault().getLog().log(e.getStatus());
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Return if the given project is under Repository Provider control
     * and not supervised by another subscriber.
     *
     * @param project the project to be queried
     * @return whether the project's repository provider has a subscriber
     */
    boolean isProjectSupervised(IProject project) {
        // The project must be accessible, unclaimed by other subscribers, and have a repository
        // provider that returns a subscriber; failing any of these means false.
        if (project.isAccessible() && !isOthersSupervised(project)) {
            RepositoryProvider provider = RepositoryProvider.getProvider(project);
            if (provider != null) {
                final Subscriber subscriber = provider.getSubscriber();
                if (subscriber != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public void subscriberResourceChanged(ISubscriberChangeEvent[] deltas) {
        // While disabled, delegate events are dropped rather than forwarded.
        if (isEnabled) {
            fireTeamResourceChange(deltas);
        }
    }

    public synchronized void projectOpened(final IProject... projects) {
        for (IProject project : projects) {
            // Ignored until the roots are built; initRoots will pick the project up itself on the
            // first call.
            if (myRoots != null && isProjectSupervised(project)) {
                addToRoot(project);
            }
        }
    }

    public synchronized void projectClosed(final IProject... projects) {
        for (IProject project : projects) {
            // Only the map entry is removed; nothing else about the delegate is changed here.
            if (myRoots != null && myRoots.containsKey(project)) {
                myRoots.remove(project);
            }
        }
    }


    public void doDelayedCommit(IRemoteRunSessionData sessionData, IProgressMonitor monitor) throws ValidationException, TeamException {
        // Nothing is committed: the message, formatted with this class's simple name, goes to the
        // debug log and to the plugin log as a warning.
        String message = String.format(Messages.GenericWorkspaceSubscriber_delayed_commit_is_not_supported, getClass().getSimpleName());
        Debug.getInstance().log(Debug.DEBUG_VCS, message);
        Activator.getDefault().getLog().log(Util.createStatus(IStatus.WARNING, message));
    }


    public synchronized void propertyChange(PropertyChangeEvent event) {
        // Acts only when the use-generic key changes value. The new value goes through
        // String.valueOf and Boolean.valueOf, so "true" in any letter case enables the subscriber
        // and anything else disables it.
        if ("jetbrains.teamcity.remoterun.use.generic".equals(event.getProperty()) && !event.getNewValue().equals(event.getOldValue())) {
            isEnabled = Boolean.valueOf(String.valueOf(event.getNewValue()));
            if (myRoots != null) {
                // No events are fired before the roots exist, because until then no root has ever
                // been reported.
                fireTeamResourceChange(createEnablementChangeDelta(this, isEnabled, myRoots.keySet()));
            }
        }
    }

    static SubscriberChangeEvent[] createEnablementChangeDelta(Subscriber subscriber, boolean enabled, Collection<IProject> roots) {
        // All events share one kind; two roots being disabled produce two ROOT_REMOVED events, one
        // per project.
        final int kind = enabled ? ISubscriberChangeEvent.ROOT_ADDED : ISubscriberChangeEvent.ROOT_REMOVED;
        SubscriberChangeEvent[] deltas = new SubscriberChangeEvent[roots.size()];
        int i = 0;
        for (final IProject root : roots) {
            deltas[i] = new SubscriberChangeEvent(subscriber, kind, root);
            i++;
        }
        return deltas;
    }


    /**
     * Prepare does nothing for this subscriber, and revert below likewise does nothing.
     */
    public void prepare(final ITCRemoterunContext context, final SyncInfoTree changes, final IProgressMonitor monitor) throws TeamException {
    }

    @Override
    public void collectOutOfSync(IResource[] resources, int depth, SyncInfoSet set, IProgressMonitor monitor) {
        // Null stands for all roots; roots() also builds the map and gives an empty array while
        // disabled.
        if (resources == null) {
            resources = roots();
        }
        super.collectOutOfSync(resources, depth, set, monitor);
    }

    public void revert(Collection<IResource> resources, IProgressMonitor monitor) {
    }

}
