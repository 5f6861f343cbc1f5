package jetbrains.teamcity.vcs.git;

import com.jetbrains.teamcity.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.team.core.TeamException;

/**
 * Finds paths touched on both sides of two commits since the most recent ancestor they share.
 */
public class GitMerger {

    /**
     * @param repo
     * @param id1
     * @param id2
     * @param monitor
     * @return paths changed on both branches since their common parent, or null if there is none
     * @throws TeamException
     */
    static String[] getMergeConflict( Repository repo, ObjectId id1, ObjectId id2, IProgressMonitor monitor ) throws TeamException {
        // A TreeSet gives the result in sorted path order with no duplicates.
        TreeSet<String> conflicts = new TreeSet<String>(); 
        RevWalk rwFirst = new RevWalk( repo );
        rwFirst.reset();
        try {
            RevCommit first = rwFirst.parseCommit( id1 );
            RevCommit second = rwFirst.parseCommit( id2 );
            ObjectId ancestor = findCommonParent( rwFirst, first, second );
            // Null here means no shared ancestor was found, and it is returned as null rather than
            // an empty array. Callers must tell the two apart.
            if( ancestor == null ) {
                return null;
            }
            // Each side's changes cover only the commits between its tip and the ancestor, not the
            // ancestor itself.
            Collection<String> firstBranchChanges = collectChanges( repo, id1, ancestor, monitor );
            Collection<String> secondBranchChanges = collectChanges( repo, id2, ancestor, monitor );
            Collection<String> intersect = Util.intersect( firstBranchChanges, secondBranchChanges );
            conflicts.addAll( intersect );
            return conflicts.toArray( new String[conflicts.size()] );
        } catch (IOException e) {
            throw new TeamException(jetbrains.teamcity.core.Util.createStatus(e));
        } finally {
            GitUtils.release(rwFirst);
        }
    }
    
    /**
     * Only resources under accessible workspace projects that have Git project data are
     * considered.
     */
    private static Collection<String> collectChanges( Repository repo, ObjectId id1, ObjectId id2, IProgressMonitor monitor ) throws TeamException {
        RevWalk walk = new RevWalk( repo );
        try {
            HashSet<IResource> projects = new HashSet<IResource>();
            for (final IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                if (project.isAccessible() && GitProjectData.get(project) != null ) {
                    projects.add( project );
                }
            }
            final HashSet<String> out=  new HashSet<String>();
            final IResource[] roots = projects.toArray( new IResource[projects.size()] );
            // Marking id2 as uninteresting makes the walk yield commits reachable from id1 but not
            // from id2.
            walk.markStart( walk.parseCommit( id1 ) );
            walk.markUninteresting( walk.parseCommit( id2 ) );
            Iterator<RevCommit> commits = walk.iterator();
            // One buffer is shared by all commits, so a path touched in several commits is
            // collected once. The out set also merges paths across added, changed and removed.
            GitDiff buffer = new GitDiff();
            while (commits.hasNext()) {
                RevCommit next = commits.next();
                GitTeamProvider.collectCommitChanges(
                    repo,
                    roots,
                    next,
                    buffer,
                    monitor );
            }
            out.addAll( Arrays.asList( GitTeamProvider.toPaths( buffer.getAdded() ) ) );
            out.addAll( Arrays.asList( GitTeamProvider.toPaths( buffer.getChanged() ) ) );
            out.addAll( Arrays.asList( GitTeamProvider.toPaths( buffer.getRemoved() ) ) );
            return out;
        } catch(Exception e) {
            throw new TeamException(jetbrains.teamcity.core.Util.createStatus(e));
        } finally {
            GitUtils.release(walk);
        }
    }

    /**
     * @param rw 
     * @param first
     * @param second
     * @return
     * @throws TeamException
     */
    static ObjectId findCommonParent(RevWalk rw, RevCommit first, RevCommit second) throws TeamException {
        try {
            ObjectId out = null;
            // Each commit counts among its own ancestors, so when one is an ancestor of the other
            // (a fast-forward) that one is the common parent.
            if (first == null || second == null) {
                return null;
            }
            // newest commits first; commits of the same time are told apart by id
            Comparator<RevCommit> comparator = new Comparator<RevCommit>() {

                public int compare(RevCommit o1, RevCommit o2) {
                    return o2.getCommitTime() != o1.getCommitTime() ? o2.getCommitTime() - o1.getCommitTime() : o1.compareTo(o2);
                }
            };
            TreeSet<RevCommit> firstParents = new TreeSet<RevCommit>( comparator );
            firstParents.add(first);
            collectParents(rw, first, firstParents);
            TreeSet<RevCommit> secondParents = new TreeSet<RevCommit>( comparator );
            secondParents.add(second);
            collectParents(rw, second, secondParents);

            // Second's ancestors are scanned newest first, so the first match is the latest shared
            // ancestor by commit time.
            for (ObjectId parent : secondParents) {
                if (firstParents.contains(parent)) {
                    out = parent;
                    break;
                }
            }
            return out;
        } catch (IOException e) {
            throw new TeamException(jetbrains.teamcity.core.Util.createStatus(e));
        }
    }

    /**
     * @param commit
     * @param buffer
     * @throws IOException
     */
    private static void collectParents(RevWalk rw, RevCommit commit, Collection<RevCommit> buffer) throws IOException {
        // Depth-first over the whole history with a stack of its own, so a long history cannot
        // overflow the call stack; the contains check stops revisiting shared ancestors.
        final LinkedList<RevCommit> pending = new LinkedList<RevCommit>();
        pending.push(commit);
        while (!pending.isEmpty()) {
            for (RevCommit parent : pending.pop().getParents()) {
                // Parents are re-parsed through the walk so their commit time and parents are
                // loaded before comparing and walking on.
                parent = rw.parseCommit(parent.getId());
                if (!buffer.contains(parent)) {
                    buffer.add(parent);
                    pending.push(parent);
                }
            }
        }
    }

}
