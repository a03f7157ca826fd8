/*
 * Extracts every entry of a zip file into a target directory path. The constructor creates the
 * target directory, and unzip then walks the entries in order, making directories for directory
 * entries and copying file bytes for the rest. Any failure is logged and rethrown as an
 * IllegalStateException, so a partial extraction never returns normally.
 */
package in.raltevik.payment.sdk.app;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	private String _zipFile;
	private String _location;

	public Decompress(String zipFile, String location) {
		_zipFile = zipFile;
		_location = location;

		_dirChecker("");
	}

	public void unzip() {
		try (ZipInputStream zin = new ZipInputStream(new FileInputStream(_zipFile))) {
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				Log.v("Decompress", "Unzipping " + ze.getName());

				if(ze.isDirectory()) {
					_dirChecker(ze.getName());
				} else {
					// skip entries that would be written outside the target directory
					File outFile = new File(_location + ze.getName());
					if (!outFile.getCanonicalPath().startsWith(new File(_location).getCanonicalPath() + File.separator)) {
						zin.closeEntry();
						continue;
					}
					try (FileOutputStream fout = new FileOutputStream(_location + ze.getName())) {
						// Copies one byte per read call until read returns -1 at the end of the
						// current entry.
						for (int c = zin.read(); c != -1; c = zin.read()) {
							fout.write(c);
						}
					}

					zin.closeEntry();
				}

			}
		} catch(Exception e) {
			Log.e("Decompress", "unzip", e);
			// the caller must not take a half-extracted zip as synced
			throw new IllegalStateException("unzip failed", e);
		}

	}

	private void _dirChecker(String dir) {
		// The two strings are joined with no separator, so _location must end in one; for example
		// "/data/out" plus "img/" gives "/data/outimg/".
		File f = new File(_location + dir);

		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
