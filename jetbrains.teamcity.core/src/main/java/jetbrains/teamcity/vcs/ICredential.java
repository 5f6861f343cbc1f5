package jetbrains.teamcity.vcs;

/**
 * A stored VCS login.
 */
public interface ICredential {

  /**
   * @return where the credential applies, e.g. a repository realm
   */
  String getLocation();

  /**
   * @return the kind of authentication, e.g. "password"
   */
  String getAuth();

  String getUsername();

  String getPassword();

  /**
   * @return the name of the VCS that stored it
   */
  String getType();

  ICredentialProvider getProvider();
}
