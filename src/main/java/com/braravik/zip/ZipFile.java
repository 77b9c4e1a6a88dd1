/*
 * Wraps native zip creation and extraction; the only Java logic extracts one named entry to a
 * fixed directory and reopens it as a stream.
 */
package com.braravik.zip;

import com.braravik.Braravik;
import com.braravik.io.SecurityInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class ZipFile extends Braravik{

	public native boolean createZipFile(String szFilePath);
	public native boolean createZipFile(String szFilePath, String pwd);
	
	public native boolean addFileToZipC(char[] szFilePath, char[] szNewName);
	
	public boolean addFileToZip(String szFilePath, String szNewName){
		
		// Delegates to the private native method.
		return addFileToZip0(szFilePath, szNewName);
		
	}
	private native boolean addFileToZip0(String szFilePath, String szNewName);
	
	public native boolean closeZipFile();

	public native boolean unzOpenFile(String szZipPath);
	public native boolean unzOpenFile(String szZipPath, String pwd);

	public native boolean unzFileTo(String szDestPath, boolean bCreatePath);
	/**
	 * Returns null when native extraction reports failure, when the result is not a regular file,
	 * or when the move or open throws.
	 */
	public InputStream unzFileLocateTo(String szFileName){
		String szDestPath = "D:/temp";
		boolean bCreatePath = true;
		InputStream in = null;
		
		if(unzFileLocateTo(szDestPath, szFileName, bCreatePath)){
			File file = new File(szDestPath, szFileName);
			if(file != null && file.exists() && file.isFile()){
				// The new name is a name-based UUID of the entry name's bytes, so the same entry
				// name always maps to the same file.
				File dest = new File(szDestPath, UUID.nameUUIDFromBytes(szFileName.getBytes()).toString());
				
				try {
					FileUtils.moveFile(file, dest);
					in = new SecurityInputStream("test", -1, dest);
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					try {
						// Runs even after a failure, queuing the moved file for deletion when the
						// JVM exits, while the returned stream can still read it.
						FileUtils.forceDeleteOnExit(dest);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return in;
	}
	public native boolean unzFileLocateTo(String szDestPath, String szFileName, boolean bCreatePath);
	
	public native boolean unzCloseFile();
	
}
