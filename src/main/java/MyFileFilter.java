import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This class is used to filter files in a file chooser
 */
class MyFileFilter extends FileFilter
{
	public String ext, descr;
	
	public MyFileFilter(String ext, String descr)
	{
		this.ext = ext;
		this.descr = descr;
	}
	
	/**
	 * append extension if necessary
	 */
	public String appendExt(String file)
	{
		if (file.endsWith(ext))
			return file;
		
		// With ext "txt", "abc" becomes "abc.txt".
		if (ext.startsWith("."))
			return file + ext;

		return file + "." + ext;
	}
	
	public String getDescription()
	{
		return descr;
	}
	
	public boolean accept(File file)
	{
		// Directories are always accepted so the chooser can navigate. The extension match is
		// case-sensitive.
		return file.getName().endsWith(ext) || file.isDirectory();
	}
}
