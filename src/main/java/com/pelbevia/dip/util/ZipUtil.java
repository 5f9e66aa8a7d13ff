package com.pelbevia.dip.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Packet files travel as "<name>.zip" holding the one entry "<name>".
 */
public class ZipUtil {

	private static Logger logger = LoggerFactory.getLogger(ZipUtil.class);

	public static void renameFile(String dir, String oldName, String newName) {
		File oldFile = new File(dir, oldName);
		if (!oldFile.renameTo(new File(dir, newName))) {
			logger.warn("rename file [{}] to [{}] failed.", oldFile.getPath(), newName);
		}
	}

	/**
	 * Zips the file into "<name>.zip" beside it; the source is deleted when deleteSource is true.
	 */
	public static File zipFile(File file, boolean deleteSource) throws IOException {
		File zip = new File(file.getParentFile(), file.getName() + ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		InputStream in;
		try {
			in = new FileInputStream(file);
		} catch (IOException e) {
			out.close();
			throw e;
		}
		try {
			out.putNextEntry(new ZipEntry(file.getName()));
			IOUtils.copy(in, out);
			out.closeEntry();
		} finally {
			in.close();
			out.close();
		}
		if (deleteSource) {
			file.delete();
		}
		return zip;
	}

	/**
	 * Unzips beside the zip file and returns the (last) file extracted; the zip is deleted when
	 * deleteZip is true. Returns null when the zip can not be read.
	 */
	public static File unZipFile(File zip, boolean deleteZip) {
		File result = null;
		try {
			result = unzip(zip, zip.getParentFile());
		} catch (IOException e) {
			logger.error("unzip file " + zip.getPath() + " error:", e);
			return null;
		}
		if (deleteZip) {
			zip.delete();
		}
		return result;
	}

	/**
	 * Unzips "<dir>/<name>.zip" into the directory "<dir>/<name>" and returns that directory's path.
	 */
	public static String unZipFiles(String zipPath) throws IOException {
		File zip = new File(zipPath);
		String name = zip.getName();
		File dir = new File(zip.getParentFile(), name.substring(0, name.length() - 4));
		unzip(zip, dir);
		return dir.getPath();
	}

	private static File unzip(File zip, File dir) throws IOException {
		File last = null;
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(dir, entry.getName());
				String base = dir.getCanonicalPath();
				String path = target.getCanonicalPath();
				if (!path.equals(base) && !path.startsWith(base + File.separator)) {
					throw new IOException("zip entry outside target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					IOUtils.copy(in, out);
				} finally {
					out.close();
				}
				last = target;
			}
		} finally {
			in.close();
		}
		return last;
	}
}
