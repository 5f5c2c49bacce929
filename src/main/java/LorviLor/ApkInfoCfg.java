/*
 * Holds optional lists of package names and app names, read one per line, and reports whether an
 * app matches either list by exact string comparison.
 */
package LorviLor;

import java.util.List;

public class ApkInfoCfg {
	private List<String> mlistPkgNames = null;  //包名列表
	private List<String> mlistAppNames = null;  //应用名列表
	private static ApkInfoCfg sApkInfoCfg = null;
	
	public static synchronized ApkInfoCfg getInst() {
		if(null == sApkInfoCfg) {
			sApkInfoCfg = new ApkInfoCfg();
		}
		
		return sApkInfoCfg;
	}
	
	private ApkInfoCfg() {
		
	}
	
	/**
	 * Succeeds if at least one list is loaded. A missing file only logs a warning and leaves that
	 * list as it was, including a list kept from an earlier init.
	 */
	public synchronized boolean init(String strPkgNameListPath, String strAppNameListPath) {
		boolean bRet = Common.isFileExist(strPkgNameListPath);
		if(bRet) {
			mlistPkgNames = Common.getLines(strPkgNameListPath);
		}
		else {	
			LogWriter.getInst().WriteLog("[warn] PkgNamesMgr.init failed, file is not exist, pkgname_path:" + (null == strPkgNameListPath ? "null" : strPkgNameListPath));
		}
		
		bRet = Common.isFileExist(strAppNameListPath);
		if(bRet) {
			mlistAppNames = Common.getLines(strAppNameListPath);
		}
		else {
			LogWriter.getInst().WriteLog("[warn] PkgNamesMgr.init failed, file is not exist, appname_path:" + (null == strAppNameListPath ? "null" : strAppNameListPath));
		}		
		if(null == mlistPkgNames && null == mlistAppNames) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * The package name is checked first, and the app name only if the package name did not match.
	 * A null or empty argument, or an unloaded list, skips that check.
	 */
	public synchronized boolean isMatch(String strPkgName, String strAppName) {
		boolean bRet = false;
		if(null != mlistPkgNames && null != strPkgName && !strPkgName.isEmpty()) {
			for(String strTmpPkgName : mlistPkgNames) {
				if(strPkgName.equals(strTmpPkgName)) {
					bRet = true;
					break;
				}
			}
		}
		
		if(!bRet && null != mlistAppNames && null != strAppName && !strAppName.isEmpty()) {
			for(String strTmpAppName : mlistAppNames) {
				if(strAppName.equals(strTmpAppName)) {
					bRet = true;
					break;
				}
			}
		}
		
		return bRet;
	}
	
	public synchronized void uninit() {
		mlistPkgNames = null;
		mlistAppNames = null;
	}
	

}
