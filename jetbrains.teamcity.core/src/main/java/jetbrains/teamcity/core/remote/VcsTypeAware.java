package jetbrains.teamcity.core.remote;

/**
 * Marks a provider that serves one fixed VCS type.
 */
public interface VcsTypeAware {
}
