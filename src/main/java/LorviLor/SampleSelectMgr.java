/*
 * Sorts apks by package name. selectSample copies an apk into a dated subfolder of the output dir
 * and decodes the copy to smali in a temp dir. It then reads the package name from the manifest
 * and keeps the copy only if that name is a line of the app list file; otherwise the copy is
 * deleted. Each attempt, whatever its outcome, is appended to the record file with its status
 * code. mstrPkgName is written by selectSampleX and read by selectSample once it returns.
 */
package LorviLor;

import java.io.File;
import java.util.List;

public class SampleSelectMgr {

	public static final int SELECT_STATUS_ERROR  = -1; // 错误
	public static final int SELECT_STATUS_MATCH = 0;	// 选中
	public static final int SELECT_STATUS_MATCH_BUT_COPY_FAIL = 1; // 需要选中但是复制失败
	public static final int SELECT_STATUS_NOT_MATCH = 2;	// 未选中
	
	/**
	 * If this is not an existing file, generateSmali falls back to Apktools.baksmali, which has no
	 * timeout.
	 */
	private String mstrApkToolPath;
	/**
	 * Record file given to SampleSelectRecord; it is opened and appended to on every selectSample
	 * call.
	 */
	private String mstrRecordPath;
	private String mstrPkgName;	

	/**
	 *构造函数
	 * @param strApkToolPath
	 * @param strRecordPath
	 */
	public SampleSelectMgr(String strApkToolPath, String strRecordPath) {
		mstrApkToolPath = strApkToolPath;
		mstrRecordPath = strRecordPath;
	}
	
	/**
	 * 选择样本
	 * @param strAppListFile
	 * @param strApkPath
	 * @param strOutDir
	 * @return
	 */
	public boolean selectSample(String strAppListFile, String strApkPath, String strOutDir) {
		SampleSelectRecord recorder  = new SampleSelectRecord();
		// If the record file cannot be opened, the apk is not processed at all.
		boolean bRet = recorder.init(mstrRecordPath);
		if (!bRet) {
			LogWriter.getInst().WriteLog("[error] SampleSelectMgr.selectSample, SampleSelectRecord.init failed, path:"+
		            (mstrRecordPath == null ? "null" : mstrRecordPath));
			return false;
		}
		
		// mstrPkgName is only set once decoding is reached, so on an early error the record gets
		// "null".
		mstrPkgName = null;
		int nRet = selectSampleX(strAppListFile, strApkPath, strOutDir);
		
		// The record line looks like "[2],/in/a.apk,com.x" for an apk that did not match.
		recorder.AddRecord(strApkPath, mstrPkgName, nRet);
		recorder.uninit();
		// Only SELECT_STATUS_MATCH counts as success; not matching also returns false.
		if (nRet == SELECT_STATUS_MATCH) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 选择样本
	 * @param strAppListFile
	 * @param strApkPath
	 * @param strOutDir
	 * @return
	 */
	private int selectSampleX(String strAppListFile, String strApkPath, String strOutDir) {
		// Any null or empty argument yields ERROR before any file is touched.
		if (null == strAppListFile || strAppListFile.isEmpty() ||null == strApkPath 
				|| strApkPath.isEmpty() || null == strOutDir || strOutDir.isEmpty()) {
			LogWriter.getInst().WriteLog("[error] SampleSelectMgr.selectSampleX failed, err args");
			return SELECT_STATUS_ERROR;
		}
		
		if (!Common.isFileExist(strApkPath)) {
			LogWriter.getInst().WriteLog("[error] SampleSelectMgr.selectSampleX failed, apk is not exist, apk:"+strApkPath);
			return SELECT_STATUS_ERROR;
		}
		
		/****判断文件是否选中****/
		List<String> arrayPkgNames = Common.getLines(strAppListFile);
		if (null == arrayPkgNames) {
			return SELECT_STATUS_ERROR;
		}
		
		// Only the copy is decoded, and it is the file that stays in the output dir on a match.
		String strNewApkPath = getNewApkPath(strOutDir, strApkPath);
		if (!Common.isFileExist(strNewApkPath)) { // 复制失败(已包在函数内)
			return SELECT_STATUS_ERROR;
		}
		
		// Each apk gets its own fresh temp dir under outDir/temp, so leftovers from earlier apks
		// are not reused.
		String strSmaliTempPath = Common.getNotExistDirPath(strOutDir+File.separator+"temp"+File.separator+Common.getFileName(strNewApkPath));
		boolean bRet = generateSmali(strNewApkPath, strSmaliTempPath);
		if (!bRet) {
			return SELECT_STATUS_ERROR;
		}
		
		int nRet = SELECT_STATUS_ERROR;
		// The package name is read from the decoded tree in the temp dir.
		ManifestParser parser = new ManifestParser(strSmaliTempPath);
		mstrPkgName = parser.getPkgName();
		bRet = isMatch(mstrPkgName, arrayPkgNames);
		if (bRet) {
			nRet = SELECT_STATUS_MATCH;
			LogWriter.getInst().WriteLog("[match] pkg_name:"+mstrPkgName+", path:"+strApkPath);
		}else {
			// The copy is deleted only when its path contains outDir, so a path outside the output
			// dir is never removed.
			if (strNewApkPath.contains(strOutDir)) {
				if (Common.deleteFile(strNewApkPath)) {
					LogWriter.getInst().WriteLog("[del_not_match] succeed, pkg_name:"+mstrPkgName+", path:"+strNewApkPath);
				}else {
					LogWriter.getInst().WriteLog("[del_not_match] failed, pkg_name:"+mstrPkgName+", path:"+strNewApkPath);
				}
			}else {
				LogWriter.getInst().WriteLog("[del_not_match] err path, pkg_name:"+mstrPkgName+", path:"+strNewApkPath);
			}
			
			nRet = SELECT_STATUS_NOT_MATCH;
			LogWriter.getInst().WriteLog("[not_match] pkg_name:"+mstrPkgName+", path:"+strApkPath);
		}
		
		// The temp dir is deleted only if its path has more than 9 characters and holds the smali
		// temp dir name between separators.
		if(strSmaliTempPath.length() > 9&&strSmaliTempPath.contains(File.separator+APkParserMgr.SMALI_TEMP_DIR+File.separator)) {
			if(Common.deleteDir(strSmaliTempPath)) {
				LogWriter.getInst().WriteLog("[info] SampleSelectMgr.selectSampleX, Common.deleteDir succeed, path:"+strSmaliTempPath);
			}else {
				LogWriter.getInst().WriteLog("[warn] SampleSelectMgr.selectSampleX, Common.deleteDir failed, path:"+strSmaliTempPath);
			}
		}
		
		return nRet;
	}
	
	/**
	 * 获取新文件path
	 * @param strOutDir
	 * @param strApkPath
	 * @return
	 */
	private String getNewApkPath(String strOutDir, String strApkPath) {
		// Copies go under outDir/<Common.getDate()>, and the target name comes from
		// Common.getNotExistFilePath on the apk's file name.
		String strNewOutDir = getOutDir(strOutDir);
		if (null == strNewOutDir) {
			LogWriter.getInst().WriteLog("[error] match, SampleSelectMgr.getNewApkPath, null dir path, apk:"+strApkPath);
			return null;
		}
		String strNewFilePath = Common.getNotExistFilePath(strNewOutDir+File.separator + Common.getFileName(strApkPath));
		boolean bRet = Common.copyFile(strApkPath, strNewFilePath);
		if (!bRet) {
			LogWriter.getInst().WriteLog("[error] match, SampleSelectMgr.getNewApkPath, copyFile failed, apk:"+strApkPath+", new_path:"+strNewFilePath);
			return null;
		}
		return strNewFilePath;
	}
	
	/**
	 * 获取新dir目录路径
	 * @param strOutDir
	 * @return
	 */
	private String getOutDir(String strOutDir) {
		if (null == strOutDir || strOutDir.isEmpty()) {
			return null;
		}
		String strNewOutDir = strOutDir + File.separator + Common.getDate();
		// A failed directory creation is only logged; the path is returned anyway.
		if (!Common.isDirExist(strNewOutDir)&&!Common.CreateDir(strNewOutDir)) {
			LogWriter.getInst().WriteLog("[error] SampleSelectMgr.getOutDir, CreateDir failed, path:"+strNewOutDir);
		}
		
		return strNewOutDir;
	}
	
	/**
	 * Comparison is exact and case-sensitive, so "com.a" does not match a line "com.a " with a
	 * trailing space. A null or empty name or list gives false.
	 */
	private boolean isMatch(String strPkgName, List<String> arrayPkgNames) {
		if (null == strPkgName || strPkgName.isEmpty() || null == arrayPkgNames || arrayPkgNames.isEmpty()) {
			return false;
		}
		
		boolean bRet = false;
		for (String str : arrayPkgNames) {
			if (str.equals(strPkgName)) {
				bRet = true;
				break;
			}
		}
		
		return bRet;
	}
	
	
	//生成smali
	private boolean generateSmali(String strApkPath, String strSmaliTempPath) {
		// With no apktool file, Apktools.baksmali runs without a timeout and the method returns
		// true.
		boolean bRet = true;
		// get smali
		if (Common.isFileExist(mstrApkToolPath)) {
			bRet = Apktools.baksmaliWithTimeout(mstrApkToolPath, strApkPath, strSmaliTempPath);
			LogWriter.getInst().WriteLog("[info] generateSmali, baksmaliWithTimeout, ret:"+bRet);
		}else {
			Apktools.baksmali(strApkPath, strSmaliTempPath);
			LogWriter.getInst().WriteLog("[info] parserSigApk, baksmali");
		}
		
		return bRet;
	}
}
