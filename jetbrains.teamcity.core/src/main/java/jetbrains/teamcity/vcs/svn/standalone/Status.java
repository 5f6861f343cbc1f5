/*
 * Immutable snapshot of one resource's SVN state: a simplified change kind, a conflict flag, a
 * revision number, a change date and a copied flag. The nested enum folds SVNKit status types into
 * that kind, and three shared constants stand for items without real data, using revision -1 and
 * the epoch date.
 */
package jetbrains.teamcity.vcs.svn.standalone;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.wc.SVNStatusType;

class Status {
  enum MS {
   ADDED,
   DELETED,
   REPLACED,
   MODIFIED,
   IGNORED,
   UNVERSIONED,
   COPIED,
   NONE;

    /**
     * Missing maps to DELETED. Any type not listed, such as normal or conflicted, gives COPIED
     * when copied is true and NONE otherwise, so the copied state only shows when no content
     * change is reported.
     */
    public static MS fromSVNStatusType(SVNStatusType status, boolean copied) {
      if (status == SVNStatusType.STATUS_ADDED) return ADDED;
      if (status == SVNStatusType.STATUS_DELETED) return DELETED;
      if (status == SVNStatusType.STATUS_MISSING) return DELETED;
      if (status == SVNStatusType.STATUS_REPLACED) return REPLACED;
      if (status == SVNStatusType.STATUS_MODIFIED) return MODIFIED;
      if (status == SVNStatusType.STATUS_UNVERSIONED) return UNVERSIONED;
      if (status == SVNStatusType.STATUS_IGNORED) return IGNORED;
      return copied ? COPIED : NONE;
    }
  };

  private final MS myStatus;
  private final boolean myIsConflicting;
  /**
   * Returned by getRevision; the shared constants use -1.
   */
  private final long myRemoteRevisionId;
  private final Date myLastChangeDate;
  private final boolean myIsCopied;

  /**
   * Placeholders equal any Status built with the same five values, since equals compares field by
   * field.
   */
  public final static Status DUMMY_STATUS = new Status(MS.NONE, false, -1, new Date(0), false);
  public final static Status IGNORED_STATUS = new Status(MS.IGNORED, false, -1, new Date(0), false);
  public final static Status UNVERSIONED_STATUS = new Status(MS.UNVERSIONED, false, -1, new Date(0), false);

  public Status(final MS status, final boolean isConflicting, final long remoteRevisionId, @NotNull final Date lastChangeDate, final boolean isCopied) {
    myStatus = status;
    myIsConflicting = isConflicting;
    myRemoteRevisionId = remoteRevisionId;
    myLastChangeDate = lastChangeDate;
    myIsCopied = isCopied;
  }

  /**
   * Compares all five fields; for an argument that is not a Status it falls back to identity,
   * which gives false.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof Status) {
      final Status status = (Status)obj;
      return myStatus.equals(status.myStatus)
             && myIsConflicting == status.myIsConflicting
             && myRemoteRevisionId == status.myRemoteRevisionId
             && myLastChangeDate.equals(status.myLastChangeDate)
             && myIsCopied == status.myIsCopied;
    }
    return super.equals(obj);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Status{");
    // The copied flag is not part of this text.
    sb.append(myStatus.name().toLowerCase());
    if (myIsConflicting) sb.append(" confligting,");
    sb.append(" remrev:").append(myRemoteRevisionId);
    sb.append(", date:").append(myLastChangeDate);
    sb.append('}');
    return sb.toString();
  }

  /**
   * Returns the value passed as remoteRevisionId.
   */
  public long getRevision() {
    return myRemoteRevisionId;
  }

  public Date getRevisionDate() {
    return myLastChangeDate;
  }

  public boolean isConflicting() {
    return myIsConflicting;
  }

  public MS getStatus() {
    return myStatus;
  }

  public boolean isIgnored() {
    return myStatus == MS.IGNORED;
  }

  public boolean isModified() {
    return myStatus == MS.MODIFIED;
  }

  public boolean isAdded() {
    return myStatus == MS.ADDED;
  }

  public boolean isDeleted() {
    return myStatus == MS.DELETED;
  }

  public boolean isReplaced() {
    return myStatus == MS.REPLACED;
  }

  public boolean isUnversioned() {
    return myStatus == MS.UNVERSIONED;
  }

  public boolean isCopied() {
    return myIsCopied;
  }

}
