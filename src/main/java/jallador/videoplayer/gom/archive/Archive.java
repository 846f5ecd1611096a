/*
 * Opens a file as a ZIP or RAR archive, lists its entries as ArchiveEntry wrappers and extracts a
 * single entry to a destination path. The constructor settles the type once. Listing and
 * extraction both branch on it, and extraction also needs the entry to carry the same type. Its
 * wrapped object is cast and handed to this archive's own ZipFile or RarFile, so entries should
 * come from this instance's listFilesInside.
 */
package jallador.videoplayer.gom.archive;

import afzkl.development.libunrar.RarFile;
import afzkl.development.libunrar.rarfile.FileHeader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Archive {
	public static final int TYPE_ZIP = 0;
	public static final int TYPE_RAR = 1;
	public static final int TYPE_INVALID = -1;
	private int mType;
	private RarFile mRarFile = null;
	private ZipFile mZipFile = null;
	private String mPath;
	public Archive(String path) {
		mPath = path;
		try {
			// Probe step: opening a non-ZIP file throws, which moves control to the RAR check; the
			// probe is closed and a fresh ZipFile is kept.
			new ZipFile(path).close();
			mType = TYPE_ZIP;
			mZipFile = new ZipFile(new File(path));
		} catch (Exception e) {
			// Only a name ending in .rar, in any letter case, is tried as RAR; any other non-ZIP
			// file becomes TYPE_INVALID.
			if (path.toLowerCase().endsWith(".rar")) {
				mType = TYPE_RAR;
				try {
					mRarFile = new RarFile(new File(path));
				} catch (Exception e1) {
					e1.printStackTrace();
					mType = TYPE_INVALID;
				}
			} else {
				mType = TYPE_INVALID;
			}
		}
	}
	
	/**
	 * Gives an empty list when the type is TYPE_INVALID or the matching archive object is null.
	 */
	public List<ArchiveEntry> listFilesInside() {
		List<ArchiveEntry> mEntries = new ArrayList<ArchiveEntry>();
		if (mType == TYPE_ZIP && mZipFile != null) {
			Enumeration<?> zipEntries = mZipFile.entries();
			while (zipEntries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) zipEntries.nextElement();
				mEntries.add(new ArchiveEntry(TYPE_ZIP, entry));
			}
		} else if (mType == TYPE_RAR && mRarFile != null) {
			for (FileHeader header : mRarFile.getFileHeaders()) { 
				mEntries.add(new ArchiveEntry(TYPE_RAR, header));
			}
		}
		return mEntries;
	}
	
	/**
	 * Returns true only when the whole entry reached dest with no exception; a mismatch between
	 * the archive type and the entry type returns false without writing anything.
	 */
	public boolean extractFile(ArchiveEntry entry, String dest) {
		boolean ret = false;
		if (mType == TYPE_ZIP && entry.isZip()) {
			InputStream in = null;
			BufferedOutputStream out = null;
			try {
				in = mZipFile.getInputStream((ZipEntry) entry.getEntry());
				out = new BufferedOutputStream(new FileOutputStream(dest));
				byte[] buffer = new byte[1024];
				int len;
				// read returns -1 at the end of the entry, which ends the loop, and each chunk is
				// at most 1024 bytes.
				while ((len = in.read(buffer)) >= 0)
					out.write(buffer, 0, len);
				ret = true;
			} catch (Exception ie) {
				ie.printStackTrace();
			} finally {
				try {
					in.close();
					out.close();
				} catch (Exception ie) {
					ie.printStackTrace();
				}
			}
		} else if (mType == TYPE_RAR && entry.isRar()) {
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(dest);
				mRarFile.extractFile((FileHeader) entry.getEntry(), os);
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					os.close();
				} catch (Exception ie) {
					ie.printStackTrace();
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}
	
	public String getPath() {
		return mPath;
	}
}
