/*
 * Wraps either a ZipEntry or a RAR FileHeader behind one type, keeping the raw object and the type
 * code and caching the name and directory flag at construction.
 */
package jallador.videoplayer.gom.archive;

import afzkl.development.libunrar.rarfile.FileHeader;

import java.util.zip.ZipEntry;

public class ArchiveEntry {
	private String mName;
	private boolean isDirectory;
	private Object mEntry;
	private int mType;
	
	public ArchiveEntry(int type, Object entry) {
		mType = type;
		mEntry = entry;
		// Name and flag are read only when the type code matches the object's class; otherwise the
		// name stays null and the flag stays false.
		if (mType == Archive.TYPE_ZIP && entry instanceof ZipEntry) {
			mName = ((ZipEntry) mEntry).getName();
			isDirectory = ((ZipEntry) mEntry).isDirectory();
		} else if (mType == Archive.TYPE_RAR && entry instanceof FileHeader) {
			mName = ((FileHeader) mEntry).getFileNameString();
			isDirectory = ((FileHeader) mEntry).isDirectory();
		}
	}
	
	public int getType() {
		return mType;
	}
	
	public boolean isZip() {
		return mType == Archive.TYPE_ZIP;
	}
	
	public boolean isRar() {
		return mType == Archive.TYPE_RAR;
	}
	
	public String getName() {
		return mName;
	}
	
	public boolean isDirectory() {
		return isDirectory;
	}
	
	public Object getEntry() {
		return mEntry;
	}
}
