/*
 * Cached remote variant for one resource that holds its sync bytes and the set of child variants
 * the subscriber wires into a tree. Content is fetched lazily through the subscriber and cached by
 * the base class under the resource's location URI.
 */
package jetbrains.teamcity.vcs.generic;

import java.text.MessageFormat;
import java.util.HashSet;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.variants.CachedResourceVariant;

public class CommandlineResourceVariant extends CachedResourceVariant {

  private final IResource myResource;
  private byte[] myRemoteBytes;
  private final HashSet<CommandlineResourceVariant> myMembers = new HashSet<CommandlineResourceVariant>();
  private CommandLineWorkspaceSubscriber mySubscriber;

  /**
   * Adds itself to the parent's member set; only this constructor sets the subscriber, so
   * fetchContents needs a variant created through it.
   */
  public CommandlineResourceVariant(CommandLineWorkspaceSubscriber subscriber, CommandlineResourceVariant parent, IResource resource,
      byte[] remoteBytes) {
    this(resource, remoteBytes);
    parent.addMember(this);
    mySubscriber = subscriber;
  }

  public CommandlineResourceVariant(IResource resource, byte[] remoteBytes) {
    this(resource);
    myRemoteBytes = remoteBytes;
  }

  public CommandlineResourceVariant(IResource resource) {
    myResource = resource;
  }

  protected void fetchContents(IProgressMonitor monitor) throws TeamException {
    setContents(mySubscriber.fetchContent(this, monitor), monitor);
  }

  protected String getCachePath() {
    return myResource.getLocationURI().toString();
  }

  protected String getCacheId() {
    return "jetbrains.teamcity.core";
  }

  public String getName() {
    return myResource.getName();
  }

  public boolean isContainer() {
    return myResource instanceof IContainer;
  }

  /**
   * A constant, so every variant reports the same content identifier.
   */
  public String getContentIdentifier() {
    return "Base";
  }

  public byte[] asBytes() {
    return myRemoteBytes;
  }

  void setRemoteBytes(byte[] remoteBytes) {
    myRemoteBytes = remoteBytes;
  }

  /**
   * Non-containers return an empty array even if members were added to them.
   */
  public CommandlineResourceVariant[] members(IProgressMonitor progress) {
    if (isContainer()) {
      return myMembers.toArray(new CommandlineResourceVariant[myMembers.size()]);
    }
    return new CommandlineResourceVariant[0];
  }

  public IResource getResource() {
    return myResource;
  }

  public void addMember(CommandlineResourceVariant variant) {
    myMembers.add(variant);
  }

  @Override
  public String toString() {
    return MessageFormat.format("local={0}", myResource);
  }

  /**
   * Scans the children in turn, matching by resource equality; returns null when none matches.
   */
  public CommandlineResourceVariant findMember(IResource resource) {
    for (CommandlineResourceVariant member : myMembers) {
      if (member.getResource().equals(resource)) {
        return member;
      }
    }
    return null;
  }
}
