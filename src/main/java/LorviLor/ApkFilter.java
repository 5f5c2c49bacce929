/*
 * Keeps a case-insensitive set of apk file names to skip, loaded from a name=id file and extended
 * through addFilter. addFilter also hands each new record, in the same name=id form, to a
 * LogWriter initialised on that file path. Matching uses only the file name, so /a/Foo.APK and
 * /b/foo.apk are the same entry.
 */
package LorviLor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class ApkFilter {
	private List<String> mlistFilters;
	private boolean mbInit = false;
	private LogWriter mLogWriter = null;
	
	public ApkFilter() {
		mlistFilters = new ArrayList<String> ();	
		mLogWriter = new LogWriter();
	}
	
	/**
	 * A missing filter file is not an error: the list stays empty and only the LogWriter init
	 * decides the result. Lines that do not split into exactly two parts on '=' are skipped.
	 */
	public boolean init(String strFilterFilePath) {
		if(mbInit) {
			return true;
		}
		
		File file = new File(strFilterFilePath);
		mbInit = true;
		try {
			if(file.isFile()) {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String strLine;
				while((strLine = reader.readLine()) != null) {
					String[] strs = strLine.split("=");
					if(2 != strs.length) {
						continue;
					}
					
					String strFileName = strs[0].toLowerCase();
					
					if(!mlistFilters.contains(strFileName)) {
						mlistFilters.add(strFileName);
					}
				}
				
				reader.close();
			}
		} catch (Exception e) {
			mbInit = false;
			e.printStackTrace();	
			LogWriter.getInst().WriteLog("[error] ApkFilter.init failed, path:"+strFilterFilePath);
		}
		
        if(mbInit) {
        	mbInit = mLogWriter.init(strFilterFilePath);
        	if(!mbInit) {
        		LogWriter.getInst().WriteLog("[error] ApkFilter.init, LogWriter,init failed, path:"+strFilterFilePath);
        	}
        }
		
		return mbInit;
	}
	
	public boolean addFilter(String strApkPath, int nId) {
		String strLowerFileName = getLowerFileName(strApkPath);
		if(strLowerFileName.isEmpty()) {
			return false;
		}
		
		if(!mlistFilters.contains(strLowerFileName)) {
			mlistFilters.add(strLowerFileName);
		}	
		
		String strInfo = strLowerFileName + "=" + nId + "\r\n";
		
		return mLogWriter.OnlyWriteBuffer(strInfo);
	}
	
	/**
	 * Also false when nothing has been loaded or added yet.
	 */
	public boolean isFilter(String strApkPath) {
		if(!mbInit || null == mlistFilters || mlistFilters.isEmpty() || strApkPath.isEmpty()) {
			return false;
		}
		
		String strLowerFileName = getLowerFileName(strApkPath);
		if(strLowerFileName.isEmpty()) {
			return false;
		}
		
		boolean bRet = mlistFilters.contains(strLowerFileName);
		if(bRet) {
			LogWriter.getInst().WriteLog("[warn] apk is in the filers, file_name:" + strLowerFileName + ", file_path:" + strApkPath);
		}
		return bRet;
	}
	
	public void uninit() {
		this.mbInit = false;
		this.mlistFilters.clear();
		mLogWriter.uninit();
	}
	
	/**
	 * Returns an empty string when the path is not an existing regular file, so addFilter and
	 * isFilter both return false for such a path.
	 */
	private String getLowerFileName(String strFilePath) {
		String strLowerFileName = "";
		File file = new File(strFilePath);
		if(file.isFile()) {
			strLowerFileName = file.getName();
			if(null == strLowerFileName || strLowerFileName.isEmpty()) {
				return strLowerFileName;
			}
			strLowerFileName = strLowerFileName.toLowerCase();	
		}
		
		return strLowerFileName;
	}


}
