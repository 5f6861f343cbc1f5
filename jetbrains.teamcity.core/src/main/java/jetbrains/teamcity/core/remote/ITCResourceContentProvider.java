package jetbrains.teamcity.core.remote;

import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;

/**
 * Content of a resource as a remote run sends it. Objects offer it as an adapter.
 */
public interface ITCResourceContentProvider {

  InputStream getContent() throws CoreException;

  /**
   * @return an id that differs whenever the content may differ
   */
  String getContentId();

  /**
   * @return the resource type, one of the IResource type constants
   */
  int getType();

  long length();
}
