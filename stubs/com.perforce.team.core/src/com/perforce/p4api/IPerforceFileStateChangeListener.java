// Stand-in for the Perforce team plug-in's API: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.p4api;

/**
 * Told of the new state of files whenever they change; source is whoever caused it.
 */
public interface IPerforceFileStateChangeListener {

  void perforceFileStateChanged(Object source, IPerforceFile[] files);
}
