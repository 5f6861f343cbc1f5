// Stand-in for the maker's helper library: a small working replacement written from this plug-in's calls, not the real library.
package com.jetbrains.teamcity.vcs;

import java.util.Collection;

/** A VCS command run in a root folder; answers the lines it produced, as the command defines them. */
public interface IVCSCommand {
  Collection<String> execute(String root, CommandLineArguments args) throws ETeamException;
}
