// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package com.jetbrains.teamcity.resources;

/** A local file known to be shared, with its path in the repository. */
public interface ITCResource {
  String getRepositoryPath();
}
