/*
 * Zips a directory tree into a sibling ".zip" file with java.util.zip, and unzips an archive into
 * a directory while rejecting entries that resolve outside it. Both directions copy through the
 * same instance buffer and len field, so one instance should run one operation at a time. Errors
 * are printed, and unzip reports them as false.
 */
package com.braravik.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipParse  implements Serializable 
{
	private ZipOutputStream zout;
	private File zfile;
	private byte[] buff;
	/**
	 * 51,200 bytes by default.
	 */
	private static int buffSize = 50 * 1024;
	private int len;
	
	public ZipParse(File zipfile)
	{
		this(zipfile, buffSize);
	}
	
	protected ZipParse(File zfile, int buffSize)
	{		
		this.buff = new byte[buffSize];		
		this.zfile = zfile;
	}
	
	public void doZip()
	{
		OutputStream fout = null;
		try {		
			// For zfile "book/tmp" the archive is "book/tmp.zip".
			fout = new FileOutputStream(zfile.getPath() + ".zip");
			this.zout = new ZipOutputStream(fout);	
			handleDir(zfile);		
		} catch (IOException ioe) {	
			
			ioe.printStackTrace();
		}finally{
			// Closing the zip stream first writes its central directory before the file stream is
			// closed.
			try {
				if(zout != null){
					zout.flush();
					zout.close();					
				}
				if(fout != null){
					fout.flush();
					fout.close();				
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void handleDir(File dir) throws IOException
	{
		File[] files = dir.listFiles();		
		// An empty directory still gets an entry whose name ends in the separator, so it survives
		// extraction; an empty root uses its full path as the name.
		if (files.length == 0)
		{
			String name = dir.equals(zfile) ? dir.toString() : dir.getPath().substring(zfile.getPath().length() + 1);
			zout.putNextEntry(new ZipEntry( name + File.separator));
			
			zout.closeEntry();
		}
		else
		{
			for (File file: files)
			{						
				if (!file.isDirectory())
				{					
					// Entry names are paths relative to zfile: "book/tmp/a/b.txt" becomes
					// "a/b.txt".
					zout.putNextEntry(new ZipEntry(file.getPath().substring(zfile.getPath().length() + 1,
													file.getPath().length())));
					InputStream fin = new FileInputStream(file);
					while((len = fin.read(buff)) != -1)
					{
						zout.write(buff, 0, len);
					}
					zout.closeEntry();
					fin.close();
				}
				else
				{					
					handleDir(file);
				}
			}
		}		
	}
	
	public boolean unZip()
	{
		// Extracts beside the archive into its name without the extension: "book/tmp/test2.zip"
		// goes to "book/tmp/test2".
		String pkunCatalog = zfile.getPath().substring(0, zfile.getPath().lastIndexOf("."));
		
		return unZip(pkunCatalog);
	}
	
	public boolean unZip(String pkunCatalog)
	{
		boolean flag = false;
		
		try {
			java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(zfile);
			String basePath = new File(pkunCatalog).getCanonicalPath();
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while(entries.hasMoreElements()){							
				ZipEntry entry = entries.nextElement();					
				File file = new File(pkunCatalog + File.separator + entry.getName());
				// Canonical paths resolve "..", so an entry such as "../x" is caught here; the
				// IOException ends the whole extraction and returns false.
				if(!isInside(basePath, file))
				{
					zipFile.close();
					throw new IOException("Zip entry outside target directory: " + entry.getName());
				}
				if(entry.isDirectory())
				{
					file.mkdirs();
				}
				else
				{
					if(!file.getParentFile().exists()){
						file.getParentFile().mkdirs();
					}						
					InputStream fin = zipFile.getInputStream(entry);				
					OutputStream fout = new FileOutputStream(file);
					while((len = fin.read(buff)) > 0)
					{
						fout.write(buff, 0, len);
					}
					fout.flush(); 
					fout.close();
					fin.close();
				}
			}
			zipFile.close();
			// Set only after every entry has been written.
			flag =true;				
		} catch (IOException ioe) {
			ioe.printStackTrace();
			
		}	
		
		return flag;
	}
	
	private static boolean isInside(String basePath, File file) throws IOException
	{
		String path = file.getCanonicalPath();
		// The trailing separator stops "/out" from matching a sibling such as "/outside".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}
	
	public static void main(String[] args)throws Exception{
		args = new String[]{ "-zip", "book/tmp" };
		// The second assignment replaces the first, so main unzips into "book/tmp/test/".
		args = new String[]{ "-unzip", "book/tmp/test2.zip" };
		
		ZipParse zip = new ZipParse(new File(args[1]));
		if(args[0].equals("-zip"))
		{
			zip.doZip();
		}else if(args[0].equals("-unzip"))
		{
			zip.unZip("book/tmp/test/");			
		}	
	}
}
