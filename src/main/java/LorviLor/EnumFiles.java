/*
 * Walks a directory tree depth-first, collecting each regular file's path and optionally passing
 * it to an IEnumFileCallBack that can stop the walk. Results go into one list that no method
 * clears, so repeated SearchFiles calls append to it.
 */
package LorviLor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 遍历目录下所有文件
 * 
 *
 */
public class EnumFiles {
	private List<String>	mlistFiles;			//目录下所有文件
	private boolean			mEnumed = false;	//是否已经完成枚举
	private IEnumFileCallBack		miCallBack = null;	//回调接口
	
	public EnumFiles()
	{
		mlistFiles = new ArrayList<String>();
	}

	//设置回调接口
	public void setCallback( IEnumFileCallBack iCallBack )
	{
		this.miCallBack = iCallBack;
	}
	
	/*
	 * 递归遍历目录下所有文件
	 * strPath 目录，要全路径
	 * */
	public boolean SearchFiles( String strPath )
	{
		File objFile = new File( strPath );
		
		this.mEnumed = Recursion( objFile, strPath );
		
		return mEnumed;
	}
	
	public List<String>	getFileList()
	{
		// Stays null until the last SearchFiles call returned true.
		if( !mEnumed )
			return null;
		
		return mlistFiles;
	}
    
    private boolean Recursion( File objFile, String strPath )
    {
    	
        if( objFile==null )
        	return false;
        
        File subFiles[] = objFile.listFiles();
        // listFiles gives null for a non-directory or on an I/O error; either fails the whole
        // search.
        if( subFiles==null )
        	return false;
        
        boolean bRet = true;
        //遍历目录
        for (int nIdx = 0; nIdx < subFiles.length; nIdx++)
        {
        	//报错退出
        	File sigFile = subFiles[nIdx];
        	if( sigFile == null )
        	{
        		bRet = false;
        		break;
        	}
        	
        	// Builds paths with the platform separator from the caller's strPath rather than from
        	// File.getPath.
        	String strFullPath = strPath+File.separator+sigFile.getName();
			if (sigFile.isDirectory())
			{
				bRet = Recursion(subFiles[nIdx], strFullPath);
				if( !bRet )
					return bRet;
			}
			else
			{
				// The file is listed before the callback runs, so a file whose callback stops the
				// walk is still in the list.
				mlistFiles.add( strFullPath );
				
				if( miCallBack != null )
				{
					bRet = miCallBack.onFile(strFullPath);
					if( !bRet )
						return bRet;
				}
			}
        }
        
        return bRet;
    }
    
    //回调接口
    public interface IEnumFileCallBack
    {
    	/*
		 * 回调函数
		 * 
		 * return  返回true继续遍历下一个文件，否则终止遍历退出
		 * 
		 * */
    	public boolean onFile( String strFilePath );
    }
}
