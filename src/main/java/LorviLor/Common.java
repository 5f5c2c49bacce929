/*
 * Static helpers for file-system work: existence checks, choosing and creating unused names,
 * renaming, deleting, copying and reading lines. Many methods answer a null or empty path with
 * false, null or an empty string instead of throwing, and failures are printed or written through
 * LogWriter. getNotExistDirAndCreate chains getNotExistDirPath and CreateDir, and copyFile reuses
 * Apktools.copyFile for the byte copy.
 */
package LorviLor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class Common {

	//判断文件是否存在
	public static boolean isFileExist(String strPath)
	{
		if( strPath==null || strPath.isEmpty() )
			return false;
		
		File objFile = new File(strPath);
		return objFile.isFile();
	}
	
	//判断文件夹是否存在
	public static boolean isDirExist(String strPath)
	{
		if( strPath==null || strPath.isEmpty() )
			return false;
		
		File objFile = new File(strPath);
		return objFile.isDirectory();
	}
	
	//判断文件或文件夹是否存在
	public static boolean isPathExist(String strPath)
	{
		if( strPath==null || strPath.isEmpty() )
			return false;
		
		File objFile = new File(strPath);
		return objFile.exists();
	}
	
	//取得父目录的上一层路径
	public static String getParentPath(String strPath)
	{
		if( strPath==null || strPath.isEmpty() )
			return null;		
		File file = new File(strPath);
		File parent = file.getParentFile();

		// Returns the grandparent path: for "a/b/c.txt" the parent is "a/b", and the result is
		// "a".
		return parent.getParent();
	}
	
	//获取不存在的文件夹路径
	public static String getNotExistDirPath(String strOrigPath)
	{
		String strNewDir = "";
		int nIdx = 0;
		if( strOrigPath==null || strOrigPath.isEmpty() )
			return strNewDir;
		
		strNewDir = strOrigPath;
		
		// Appends _1, _2 and so on to the original path until no directory has that name. If "out"
		// and "out_1" exist, "out_2" is returned. Only directories count, so a plain file with the
		// candidate name does not cause a skip.
		for( ;; )
		{
			boolean bRet = isDirExist( strNewDir );
			if( !bRet )
				break;
			
			nIdx++;
			strNewDir = strOrigPath + "_" + nIdx;
		}
		
		return strNewDir;		
	}
	
	//获取不存在的文件路径
	public static String getNotExistFilePath(String strOrigFile)
	{
		String strNewFile = "";
		int nIdx = 0;
		if( strOrigFile==null || strOrigFile.isEmpty() )
			return strNewFile;
		
		strNewFile = strOrigFile;
		
		// Same scheme as for directories, but only regular files count as taken.
		for( ;; )
		{
			boolean bRet = isFileExist( strNewFile );
			if( !bRet )
				break;
			
			nIdx++;
			strNewFile = strOrigFile + "_" + nIdx;
		}
		
		return strNewFile;	
	}
	
	//创建文件夹
	//返回文件夹是否存在，创建失败返回false
	public static boolean CreateDir(String strPath)
	{
		if( strPath==null || strPath.isEmpty() )
			return false;
		
		try
		{			
			File file = new File(strPath);
			if( !file.isDirectory() )
				file.mkdirs();
			
			// Also returns true when the directory already existed; mkdirs creates any missing
			// parents.
			return file.isDirectory();
		}
		catch(Exception e )
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	//重命名文件
	public static boolean renameFile(String strOrigFile, String strNewFile)
	{
		if( strNewFile.isEmpty() || strOrigFile.isEmpty() )
			return false;
		
		File origFile = new File(strOrigFile);
		if( !origFile.isFile() )
			return false;
		
		File newFile = new File(strNewFile);
		// Refuses to overwrite an existing file at the target. Missing parent directories are
		// created before the rename.
		if( newFile.isFile() )
			return false;
		
		try
		{
			//父目录不存在时自动创建
			File fileParent = newFile.getParentFile();
			
			if( fileParent!=null && !fileParent.isDirectory() )
			{
				fileParent.mkdirs();
			}
			
			return origFile.renameTo(newFile);

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	//删除文件夹
	public static boolean deleteDir(String strDir)
	{
		if( strDir==null || strDir.isEmpty() )
			return false;
		
		File objDir = new File( strDir );
		// A path that is not a directory, including a regular file, counts as nothing to delete
		// and gives true.
		if( !objDir.isDirectory() )
			return true;
		
		try
		{
			FileUtils.deleteDirectory(objDir);
			return true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	//删除文件
	public static boolean deleteFile(String strFile)
	{
		if( strFile==null || strFile.isEmpty() )
			return false;
		
		File objFile = new File(strFile);
		// Likewise, a missing path or a directory gives true without deleting anything.
		if( !objFile.isFile() )
			return true;
		
		try
		{
			return objFile.delete();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	//获取指定路径名路径最后的路径
	public static String getFileName(String strFilePath)
	{
		
		File objFile = new File(strFilePath);

		return objFile.getName();		
	}
	
	//获取不存在的文件夹
	//path 文件夹路径, name 文件夹名字
	public static String getNotExistDirAndCreate(String path, String name)
	{
		String dir = "";
		
		if( path == null || path.isEmpty() || name == null || name.isEmpty() )
			return dir;
		
		//获取不存在的文件夹
		dir = path+File.separator+name;
		dir = Common.getNotExistDirPath(dir);
		
		//创建文件夹
		if( !Common.CreateDir( dir ) )
		{
			dir = "";
		}
		
		return dir;
	}
	
	public static String getDate()
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd");//设置日期格式

		return df.format(new Date());// new Date()为获取当前系统时间
	}
	
	//拷贝文件
	public static boolean copyFile(String strOrigPath, String strNewPath)
	{
		boolean bRet = true;
		File file = new File(strOrigPath);
		  
		try (InputStream is = new FileInputStream(file))
		{
			Apktools.copyFile(is, strNewPath);
			
			// A failed copy throws; otherwise success is judged by whether the target file exists.
			bRet = isFileExist( strNewPath );
			if( !bRet )
			{
				String strInfo = "[error] APkParserMgr::copyFile failed, new: "+strNewPath;
				LogWriter.getInst().WriteLog(strInfo);			
			}
			
		}
		catch( Exception e )
		{
			bRet = false;
			String strInfo = "[error] APkParserMgr::copyFile failed, orig:"+strOrigPath+", new:"+strNewPath+", e:"+e.toString();
			LogWriter.getInst().WriteLog(strInfo);
		}
		
		return bRet;
	}
	
	public static List<String> getLines( String strFile)
	{
		if( strFile == null )
			return null;
		
		if( !isFileExist( strFile ))
		{
			String strInfo = "[error] Common.getLines failed, file is not exist, file:"+strFile;
			LogWriter.getInst().WriteLog(strInfo);	
			return null;			
		}
		
		List<String> arrayLines = new ArrayList<String>();
		
		//按行读取
		String lineStr = "";
		try (BufferedReader reader = new BufferedReader (new FileReader (strFile)))
		{
			while ((lineStr = reader.readLine()) != null)
			{
				// Skips empty lines and repeats of an earlier line, keeping first occurrences in
				// file order. The contains check scans the whole list for each line.
				if( lineStr.isEmpty() || arrayLines.contains(lineStr) )
					continue;
				
				arrayLines.add(lineStr);
			}
		}
		catch(Exception e )
		{
			e.printStackTrace();
			
			String strInfo = "[error] Common.getLines failed. file:"+strFile+", e:"+e.toString();
			LogWriter.getInst().WriteLog(strInfo);
			
			// A read error discards the lines already read, so callers get either the complete
			// list or null.
			arrayLines = null;
		}
				
		return arrayLines;
	}
}
