// Stand-in for EGit: a small working replacement written from this plug-in's calls, not the real library.
package org.eclipse.egit.core;

import org.eclipse.core.runtime.Plugin;

/**
 * The bundle's activator; its bundle version tells callers which EGit API level is present.
 */
public class Activator extends Plugin {

  private static Activator ourDefault;

  public Activator() {
    ourDefault = this;
  }

  public static Activator getDefault() {
    return ourDefault;
  }
}
