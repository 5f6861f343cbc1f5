// Stand-in for the Perforce team plug-in's API: a small working replacement written from this plug-in's calls, not the real library.
package com.perforce.p4api;

/**
 * A job a submitted change fixes; the stand-in keeps no jobs.
 */
public interface IPerforceJob {
}
