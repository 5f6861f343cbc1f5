package jetbrains.teamcity.vcs.svn.standalone;

import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * Owns the parts of the standalone SVN support for one provider lifetime: the SVNKit client, the
 * status cache, the subscriber and the workspace listener that keeps the cache current. dispose()
 * ends it; a new Manager starts afresh.
 */
public class Manager {

  @NotNull private final SVNClientManager myClientManager;
  @NotNull private final Set<Pattern> myGlobalIgnores;
  @NotNull private final SVNDataCache myCache;
  @NotNull private final SVNSubscriber mySubscriber;
  @NotNull private final SVNResourceChangeDispatcher myDispatcher;

  public Manager() {
    myClientManager = SVNClientManager.newInstance();
    // global-ignores of the user's SVN configuration (or SVN's defaults)
    myGlobalIgnores = SVNUtil.calculateIgnorePatterns(myClientManager.getOptions().getIgnorePatterns());
    myCache = new SVNDataCache(this);
    mySubscriber = new SVNSubscriber(this);
    myDispatcher = new SVNResourceChangeDispatcher(this);
    // Registered last: replaying the saved workspace state already reaches the cache and the
    // subscriber.
    myDispatcher.register();
  }

  @NotNull
  public SVNSubscriber getSubscriber() {
    return mySubscriber;
  }

  @NotNull
  public SVNDataCache getCache() {
    return myCache;
  }

  @NotNull
  public SVNClientManager getSVNClientManager() {
    return myClientManager;
  }

  /**
   * True when the resource name matches one of SVN's global ignore patterns.
   */
  public boolean isGlobalIgnoreHint(@NotNull final IResource resource) {
    for (final Pattern pattern : myGlobalIgnores) {
      if (pattern != null && pattern.matcher(resource.getName()).matches()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Stops listening to workspace changes, then drops the cached state and the SVNKit client.
   */
  public void dispose() {
    myDispatcher.unregister();
    myCache.invalidateCaches();
    myClientManager.dispose();
  }
}
