/*
 * Keeps Eclipse active change sets in step with Perforce changelists. The constructor registers
 * this object as a Perforce file-state listener. For each changed file that has a changelist and a
 * connection, the listener fetches the changelist through P4Subscriber. It then picks the matching
 * P4ChangeSet by change number, creating one if needed, or the default set for change number 0. It
 * moves the changelist's workspace files into that set and removes them from every other set.
 * dispose must be called to unregister the listener.
 */
package jetbrains.teamcity.vcs.p4;

import com.perforce.p4api.IChangelist;
import com.perforce.p4api.IPerforceFile;
import com.perforce.p4api.IPerforceFileStateChangeListener;
import com.perforce.p4api.PerforceFileAccess;
import com.perforce.team.core.PerforceProviderPlugin;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.vcs.ITCChangeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager;

class P4ChangeSetManager extends SubscriberChangeSetManager implements IPerforceFileStateChangeListener {

	/**
	 * A change set for one numbered changelist, identified by its change number so that later
	 * events find the same set again.
	 */
	class P4ChangeSet extends ActiveChangeSet implements ITCChangeSet {

		private final int myId;
		private final ActiveChangeSetManager myManager;

		public boolean isUserCreated() {
			return false;
		}

		public String toString() {
			return getName();
		}

		public int getId() {
			return myId;
		}

		public P4ChangeSet(ActiveChangeSetManager manager, int id, String title, String comment) {
			super(manager, title);
			setComment(comment);
			this.myManager = manager;
			myId = id;
		}

		/**
		 * Two P4ChangeSets with the same id are equal even when they are different objects; any
		 * other comparison falls back to ActiveChangeSet equality.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof P4ChangeSet && ((P4ChangeSet) obj).getId() == getId()) {
				return true;
			} else {
				return super.equals(obj);
			}
		}

		public Date getDate() {
			return null;
		}

		public ActiveChangeSetManager getManager() {
			return myManager;
		}

		public ActiveChangeSet getChangeSet() {
			return this;
		}
	}

	/**
	 * Left empty, so no sets exist at start and numbered sets appear only as file events arrive.
	 */
	protected void initializeSets() {
	}

	public void perforceFileStateChanged(Object source, IPerforceFile[] p4files) {
		// Events whose source is this plug-in's activator or a label decorator are ignored.
		if (source == Activator.getDefault()) {
			return;
		}
		//noinspection deprecation
		if (source instanceof ILabelDecorator) {
			return;
		}

		Debug.TimestampMarker listenerMarker = Debug.getInstance().createMarker("jetbrains.teamcity.core/debug/vcs/detail",
				getClass().getSimpleName() + ".resourceChanged()");
		for (IPerforceFile p4file : p4files) {
			try {
				String changeListId = p4file.getChange();
				// Files not opened in any changelist, or with no connection, are skipped.
				if (changeListId != null && p4file.getPerforceConnection() != null) {
					IChangelist changeList = P4Subscriber.getChangeList(p4file);
					updateChangeSet(changeList);
				}
			} catch (CoreException e) {
				// A failure on one file is logged and the loop goes on with the remaining files.
				Activator.getDefault().getLog().log(e.getStatus());
			}
		}
		listenerMarker.report(MessageFormat.format("{0} IPerforceFile(s) processed", p4files.length));
	}

	private void updateChangeSet(IChangelist p4change) throws CoreException {
		IFile[] iFiles = PerforceProviderPlugin.getWorkspaceResources(p4change.getFiles());
		// Change number 0 goes to the default set rather than to a numbered P4ChangeSet.
		if (0 != p4change.getChangeNumber()) {
			fillChangeSet(getChangeSet(p4change), Arrays.asList(iFiles));
		} else {
			fillChangeSet(getDefaultSet(), Arrays.asList(iFiles));
		}
	}


	/**
	 * Moves the given files into targetChange: it strips them from every other set, then drops
	 * supervised files that are no longer listed, then adds the buffer, so each listed file ends
	 * up in one set.
	 */
	private void fillChangeSet(ActiveChangeSet targetChange, Collection<IFile> buffer) throws CoreException {

		for (ChangeSet set : getSets()) {
			if (!set.equals(targetChange)) {
				for (IResource resource : set.getResources()) {
					if (buffer.contains(resource)) {
						set.remove(resource);
					}
				}
			}
		}
		// The default set is cleaned explicitly as well, so it loses these files even if getSets()
		// does not return it.
		ActiveChangeSet defaultSet = getDefaultSet();
		if (!targetChange.equals(defaultSet)) {
			for (IResource resource : defaultSet.getResources()) {
				if (buffer.contains(resource)) {
					defaultSet.remove(resource);
				}
			}
		}
		// Only supervised resources missing from the changelist are removed; unsupervised
		// resources in the set are kept.
		for (IResource existing : targetChange.getResources()) {
			if (getSubscriber().isSupervised(existing) && !buffer.contains(existing)) {
				targetChange.remove(existing);
			}
		}
		targetChange.add(buffer.toArray(new IResource[buffer.size()]));

		add(targetChange);
	}

	public ActiveChangeSet getDefaultSet() {
		return myDefaultSet;
	}

	/**
	 * Reuses the set whose id equals the change number, otherwise creates and registers a new one.
	 */
	private ActiveChangeSet getChangeSet(IChangelist p4change) {
		ActiveChangeSet targetChange;// choose target change
		targetChange = findChangeSet(p4change);
		if (targetChange != null) {
			return targetChange;
		} else {
			return createChangeSet(p4change);
		}
	}

	private ActiveChangeSet findChangeSet(IChangelist p4change) {
		for (ChangeSet change : getSets()) {
			if (change instanceof P4ChangeSet) {
				if (p4change.getChangeNumber() == (((P4ChangeSet) change).getId())) {
					return (P4ChangeSet) change;
				}
			}
		}
		return null;
	}

	private P4ChangeSet createChangeSet(IChangelist p4change) {
		// The id comes from getChangeNumber, while the title shows getID, for example "Change
		// 123"; the changelist description becomes the set comment.
		P4ChangeSet set = new P4ChangeSet(this, p4change.getChangeNumber(), MessageFormat.format("Change {0}", p4change.getID()), p4change.getDescription());
		add(set);
		return set;
	}

	/**
	 * Supplied by the constructor; receives files of change number 0.
	 */
	private final ActiveChangeSet myDefaultSet;

	public void dispose() {
		PerforceFileAccess.removePerforceFileStateChangeListener(this);
	}

	public P4ChangeSetManager(P4Subscriber p4Subscriber, ActiveChangeSet defaultChangeset) {
		super(p4Subscriber);
		myDefaultSet = defaultChangeset;
		// Registration happens here, and dispose removes it again.
		PerforceFileAccess.addPerforceFileStateChangeListener(this);
	}

}
