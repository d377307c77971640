/*
 * Streams a zip archive into a folder one entry at a time, creating folders as needed. Each output
 * file is closed, and finally the zip stream itself, through Util.close, which ignores close
 * errors.
 */
package com.solrelia.smartmedic;

import com.solrelia.smartmedic.core.Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CompressionUtil {
	public static void close(Closeable c) {
		Util.close(c);
	}

	/** Extracts every file of the zip stream into destDir. */
	public void unzip(InputStream in, File destDir) throws IOException {
		ZipInputStream zin = new ZipInputStream(in);
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				File out = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// A file entry can come before any entry for its folder, so the parent folders are
				// created here as well.
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					byte[] buf = new byte[8192];
					int n;
					// read returns -1 at the end of the current entry, not of the whole archive;
					// getNextEntry then moves on.
					while ((n = zin.read(buf)) != -1)
						os.write(buf, 0, n);
				} finally {
					close(os);
				}
			}
		} finally {
			close(zin);
		}
	}
}
