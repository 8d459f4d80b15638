package pririvel.util;

import java.io.File;

/**
 * Class for parsing a file name into directory, name and extension.
 */
public class FileNameInformation {
	private static String DIRSEP_WIN = "\\";
	private static String DIRSEP_UNIX = "/";

	/** extract file name from complete file name
	 * @param aFileName complete filename
	 * @return file name portion
	 */
	public static String extractFileName(String aFileName) {
		// A backslash is searched first; only when none exists is the last slash used, so
		// "a/b\c/d" yields "c/d", not "d".
		int i = aFileName.lastIndexOf(DIRSEP_WIN);
		
		if ( i < 0 ) i = aFileName.lastIndexOf(DIRSEP_UNIX);
		// With no separator i is -1, so the whole name is returned unchanged.
		return aFileName.substring(i+1);		
	}
	
	/** extract file directory from complete file name
	 * @param aFileName complete filename
	 * @return file directory portion
	 */
	public static String extractFileDir(String aFileName) {
		File lFile = new File(aFileName);		
		// getParent is null for a bare name such as "x.txt"; that case is mapped to an empty
		// string.
		String lParent = lFile.getParent();
		if ( lParent != null )
			return lParent;
		else
			return "";
	}
	
	/** extract file extention from complete file name
	 * @param aFileName complete filename
	 * @return file extension portion
	 */
	public static String extractFileExt(String aFileName) {
		int i = aFileName.lastIndexOf(".");
		
		// A dot inside a directory part is no extension, so "dir.v1/file" yields "".
		if ( i < Math.max(aFileName.lastIndexOf(DIRSEP_WIN), aFileName.lastIndexOf(DIRSEP_UNIX)) ) i = -1;
		if ( ( i < 0 ) || ( aFileName.substring(i,i+1).equalsIgnoreCase(".") == false ) ) 
			return "";
		else
			return aFileName.substring(i,aFileName.length());
	}
	
	/** change/add file extension
	 * @param aFileName complete filename
	 * @param aNewExt the new or appended extension 
	 * @return the changed filename
	 */
	public static String changeFileExt(String aFileName, String aNewExt) {

		int i = aFileName.lastIndexOf("."); 
		
		// A dot inside a directory part is no extension, so "dir.v1/file" gets the new one appended.
		if ( i < Math.max(aFileName.lastIndexOf(DIRSEP_WIN), aFileName.lastIndexOf(DIRSEP_UNIX)) ) i = -1;
		// A dot at position 0 means the whole name is an extension, so ".cfg" with ".bak" becomes
		// ".bak"; with no dot the new extension is appended.
		if ( i > 0 )
			return aFileName.substring(0,i) + aNewExt; else
		if ( i == 0 ) 
			return aNewExt;
		else
			return aFileName + aNewExt; 
	}
	
	/** Validate/expand a directory name (e.g. if just name of root-directory/drive is given, 
	 * directory separator will be appended
	 * @param aDirName directory name
	 * @return validated directory name
	 */
	public static String validateDirectory(String aDirName) {
		
		// Both separators are accepted whatever the platform, but the appended one is the
		// platform's own.
		if ( ( aDirName.endsWith(DIRSEP_WIN) ) || ( aDirName.endsWith(DIRSEP_UNIX) ) )
			return aDirName;
		else
			return aDirName + File.separator;
	}
	
	/** Rename a specified file name
	 * The specified file name and the target filename may specify different file directories.
	 * In this case, the specified file will be [moved] the target directory.
	 * 
	 * @param aFileName Source file name
	 * @param aNewFileName Target filename
	 * @return true if file operation succeed, false otherwise (i.e. file file exists or operational
	 * errors).
	 */
	public static boolean renameFile(String aFileName, String aNewFileName) {
		
		File lFile = new File(aFileName);
		File lNewFile = new File(aNewFileName);
		// The outcome depends on File.renameTo, which reports failure only through false, without
		// an exception.
		return lFile.renameTo(lNewFile);
	}
}
