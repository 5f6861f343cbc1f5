/*
 * Wraps a local File as read-only Eclipse storage whose path and name come from the separate path
 * string rather than from the File itself.
 */
package jetbrains.teamcity.vcs.p4;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;

/**
 * Wraps a file obtained through the local perforce API.
 */
public class P4BaseStorage extends PlatformObject implements IStorage {

	private final File myFile;
	private final String myPath;

	public P4BaseStorage(String path, File file) {
		this.myFile = file;
		this.myPath = path;
	}

	public InputStream getContents() throws CoreException {
		try {
			// A missing file yields null instead of a CoreException, so callers must check the
			// returned stream for null.
			return new BufferedInputStream(new FileInputStream(myFile));
		} catch (FileNotFoundException ignored) {
			return null;
		}
	}

	public IPath getFullPath() {
		return new Path(myPath);
	}

	public String getName() {
		// The name is the last segment of the path string, so "a/b/c.txt" gives "c.txt" whatever
		// the File is called.
		return getFullPath().lastSegment();
	}

	public boolean isReadOnly() {
		return true;
	}
}
