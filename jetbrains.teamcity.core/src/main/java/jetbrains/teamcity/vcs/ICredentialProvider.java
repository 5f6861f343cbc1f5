package jetbrains.teamcity.vcs;

import java.util.Collection;

import org.eclipse.core.runtime.CoreException;

/**
 * Lists and removes the logins a VCS has stored.
 */
public interface ICredentialProvider {

  Collection<ICredential> getCredentials();

  void remove(ICredential credential) throws CoreException;

  void removeAll() throws CoreException;
}
