/*
 * Kinds of change that can be recorded for a path in a Git diff.
 */
package jetbrains.teamcity.vcs.git;

public enum GitChangeType {
    ADDED, DELETED, MODIFIED, FILE_MODE_CHANGED, UNCHANGED
}
