/*
 * Scans one APK file, or every file under a directory, and sorts each into a CSV result file
 * inside a dated report folder according to how it matches loaded feature rules. init must succeed
 * before startScan does any work: it checks the paths, opens the four result writers, initializes
 * the FeatureScanner and SensitiveRuleMgr singletons and locates apktool.jar. setDelCfg and
 * setIntervalTimes can be called before scanning, and uninit closes the writers and both
 * singletons afterwards. For each APK, startSigApk unpacks it into a temporary directory, reads
 * manifest fields and hashes, and tries sign-md5, full and partial matching in that order. The
 * first hit decides the result file and whether the APK is deleted or moved, and the temporary
 * directory is then removed.
 */
package LorviLor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import model.IniModel;

public class ApkScanMgr {

	/**
	 * Number of leading characters of the interval string used as the date; it equals the length
	 * of the yyyy_MM_dd fallback, so both forms name the result folder the same way.
	 */
	public static int    DATE_STRING_LENGTH = 10;
	
    public static String FULL_MATCH_APK_DIR  = "full_match_apk_dir";
    public static String PART_MATCH_APK_DIR  = "part_match_apk_dir";
    public static String PART_MATCH_RESULT_FILE = "part_match_result.csv";
    public static String FULL_MATCH_RESULT_FILE = "full_match_result.csv";
    public static String NOT_MATCH_RESULT_FILE  = "not_match_result.csv";
    public static String SIGNM_MATCH_RESULT_FILE  = "sign_md5_match_result.csv";
    public static String SENSITIVE_RULE_FILE = "sensitive_rule.txt";
    public static String APKTOOL_JAR_FILE    = "apktool.jar";
    
    /**
     * Written as the first column of every CSV row; its first 10 characters also name the result
     * folder, but only if it is set before init, because init builds that folder.
     */
    private String mstrIntervalTimes = "";
    
    private String     mstrPartMatchApkDir;
    private String     mstrFullMatchApkDir;
    private String     mstrReportDir;
    private String     mstrApkPath;
    private String     mstrEvaPath;
    /**
     * Set by init and checked by startScan, which refuses to run while it is false.
     */
    private boolean    mbInit;
    private LogWriter  mlogFuzzyMatch;
    private LogWriter  mlogFullMatch;
    private LogWriter  mlogNotMatch;
    private LogWriter  mlogSignMd5Match;
    private String     mstrApkToolPath;
    
    /**
     * All deletion switches start false, so matched APKs are moved or left in place unless
     * setDelCfg enables deletion.
     */
    private boolean    mbDelSignMd5MatchApk = false;
    private boolean    mbDelNotMatchApk     = false;
    private boolean    mbDelPartMatchApk    = false;
    private boolean    mbDelFullMatchApk    = false;
    
	public boolean init(String strApkPath, String strReportDir,
			            String strIniFeatureDir, String strEvaPath) 
	{
		// Rejects a null or empty value in any of the four arguments before touching any state.
		if (strApkPath == null || strApkPath.isEmpty() ||
			strReportDir == null || strReportDir.isEmpty() ||
			strIniFeatureDir == null || strIniFeatureDir.isEmpty() ||
			strEvaPath == null || strEvaPath.isEmpty()) {
			LogWriter.getInst().WriteLog("[error] ApkScanMgr.init, args err");
			return false;
		}
		
		mstrReportDir = strReportDir;
		mstrApkPath   = strApkPath;
		mstrEvaPath   = strEvaPath;
		
		// Each later step runs only when every earlier one succeeded, so mbInit ends up true only
		// if the input path exists, the report directory exists, the result files opened, the
		// features loaded and apktool.jar is present.
		mbInit = Common.isPathExist(mstrApkPath);
		if (mbInit) {
			mbInit = Common.CreateDir(mstrReportDir);
			if (!mbInit) {
				LogWriter.getInst().WriteLog("[error] ApkScanMgr.init, CreateDir failed, path:" + mstrReportDir);
			}
		}
		else {
			LogWriter.getInst().WriteLog("[error] ApkScanMgr.init failed, apkpath is not exist, path:" + mstrApkPath);
		}
		if (mbInit) {
			mbInit = initResult();
			if (!mbInit) {
				LogWriter.getInst().WriteLog("[error] ApkScanMgr.init, initResult failed, path:" + mstrReportDir);
			}
		}
		if (mbInit) {
			mbInit = FeatureScanner.getInst().init(strIniFeatureDir);
		}
		if (mbInit) {
			mstrApkToolPath = mstrEvaPath + File.separator + APKTOOL_JAR_FILE;
			mbInit = Common.isFileExist(mstrApkToolPath);
			if (!mbInit) {
				LogWriter.getInst().WriteLog("[error] ApkScanMgr.init failed, apktool.jar is not exist, path:" + mstrApkToolPath);
			}
		}
		
		// Runs whatever mbInit is, and its return value does not change the result of init.
		SensitiveRuleMgr.getInst().init(mstrEvaPath + File.separator + SENSITIVE_RULE_FILE);
		
		return mbInit;
	}
	
	/**
	 * Stores the four deletion switches read by startSigApk, one per result category; always
	 * returns true.
	 */
	public boolean setDelCfg(boolean bDelSignMd5MatchApk, boolean bDelNotMatchApk,
			                 boolean bDelPartMatchApk,    boolean bDelFullMatchApk) 
	{
		mbDelSignMd5MatchApk = bDelSignMd5MatchApk;
		mbDelFullMatchApk    = bDelFullMatchApk;
		mbDelPartMatchApk    = bDelPartMatchApk;
		mbDelNotMatchApk     = bDelNotMatchApk;
		
		return true;
	}
	
	/**
	 * Takes the string as given with no checks. If called after init, it changes only the first
	 * CSV column, not the result folder name.
	 */
	public boolean setIntervalTimes(String strIntervalTimes) {
		
		mstrIntervalTimes = strIntervalTimes;
		
		return true;
	}
	
	public boolean startScan() {
		
		if (!mbInit) {
			return false;
		}
		
		// A single file is scanned directly; a directory is expanded through EnumFiles and each
		// listed file is scanned in list order.
		File objFile = new File(mstrApkPath);
		if (objFile.isFile()) {
			return startSigApkWithLog(mstrApkPath);
		}
		else if (objFile.isDirectory()) {
			EnumFiles enumFiles = new EnumFiles();
			boolean bRet = enumFiles.SearchFiles(mstrApkPath);
			if (!bRet) {
				LogWriter.getInst().WriteLog("[error] EnumFiles::SearchFiles failed, path:" + mstrApkPath);
				return false;
			}
			List<String> listFiles = enumFiles.getFileList();
			// An empty directory counts as a failure, so the scan returns false without writing
			// any rows.
			if (listFiles == null || listFiles.size() == 0) {
				LogWriter.getInst().WriteLog("[error] EnumFiles::SearchFiles succeed, but there are not files, path:" + mstrApkPath);
				return false;
			}
			int nSize = listFiles.size();
			for (int nIdx = 0; nIdx < nSize; nIdx++) {
				String strPath = listFiles.get(nIdx);
				// The &= keeps the loop going after a failure but makes the overall result false:
				// results true, false, true give false.
				bRet &= startSigApkWithLog(strPath);
			}

			return bRet;
		}
		else {
			LogWriter.getInst().WriteLog("[error] path is not exist, path:" + mstrApkPath);
			return false;
		}
	}

	/**
	 * Closes the result writers first and then the two singletons.
	 */
	public void uninit() {
		
		uninitResult();
		
		SensitiveRuleMgr.getInst().uninit();
		
		FeatureScanner.getInst().uninit();
	}
	
	/**
	 * Brackets each scan with start and end log lines and prints one console line per APK, so
	 * progress is visible even when the log file is not.
	 */
	private boolean startSigApkWithLog(String strApkPath) {
		
		LogWriter.getInst().WriteLog("[start] " + strApkPath);
		boolean bRet = startSigApk(strApkPath);
		LogWriter.getInst().WriteLog("[end] return :" + bRet + "\r\n");
		
		System.out.println("scan_result: " + bRet + ", apk:" + strApkPath);
		
		return bRet;
	}
	
	/**
	 * Returns the result of writing the row into the chosen result file; an empty path, no usable
	 * temp directory or no apktool output returns false with no row written.
	 */
	private boolean startSigApk(String strApkFilePath) {
		
		if (strApkFilePath == null || strApkFilePath.isEmpty()) {
			return false;
		}
		
		boolean bSucceed = true;
		
		String strSmaliTempPath = getApkSmaliDir(strApkFilePath);
		
		if (strSmaliTempPath == null || strSmaliTempPath.isEmpty()) {
			return false;
		}
		
		// The temp directory must be new, so output from another APK is never read in its place.
		if (Common.isDirExist(strSmaliTempPath)) {
			LogWriter.getInst().WriteLog("[error] startSigApk, dir is exist, path:" + strSmaliTempPath);
			return false;
		}
		
		// The certificate file is expected inside the apktool output, so this path is only usable
		// after the step below has run.
		String strRSAFilePath = strSmaliTempPath + File.separator + APkParserMgr.RSA_FILE_NAME;
		
		//反编译apk,生成smali
		LogWriter.getInst().WriteLog("[info] startSigApk, start baksmali");
		bSucceed = Apktools.baksmaliWithTimeout(mstrApkToolPath, strApkFilePath, strSmaliTempPath);
		LogWriter.getInst().WriteLog("[info] startSigApk, end   baksmali, return : " + bSucceed);
		
		// The baksmali return value alone is not trusted; the scan goes on whenever the output
		// directory exists, even if baksmaliWithTimeout reported failure.
		if (!Common.isDirExist(strSmaliTempPath)) {
			LogWriter.getInst().WriteLog("[error] startSigApk, dir is not exist, path:" + strSmaliTempPath);
			return false;
		}
		
		//解析AndroidManifest.xml文件，获取包名、应用名、版本号和版本名
		ManifestParser parser = new ManifestParser(strSmaliTempPath);
		String strVerCode  = parser.getVersionCode();
		String strVerName  = parser.getVersionName();
		String strAppName  = parser.getLabel();
		String strPkgName  = parser.getPkgName();
		//获取证书和签名md5
		String strCertMd5 = getCertMd5(strRSAFilePath, strApkFilePath);
		String strSignMd5 = getSignMd5(strApkFilePath);
		
		String strFileMd5 = getFileMd5(strApkFilePath);
		
		// Combines name and code, for example versionName 1.2.0 and versionCode 120 give
		// "1.2.0(120)", and this combined string is what the matchers compare.
		String  strFullVer = strVerName + "(" + strVerCode + ")";
		
		boolean bSensitiveApk = SensitiveRuleMgr.getInst().isMatch(strPkgName, strAppName);
		
		// Shared row prefix in header order: interval, sensitive flag, package, app name, version,
		// cert md5, file md5; each branch below appends the feature ids (except the no-match
		// branch) and the APK path.
		String strInfo = mstrIntervalTimes + "," + bSensitiveApk + String.format(",%s,%s,%s,%s,%s", strPkgName, strAppName, strFullVer, strCertMd5, strFileMd5);
		
		//先看sign_md5能否精确匹配，如果能，就直接入报告，跳过其它匹配，文件的删除是先按照md5精确匹配的需求进行
		List<IniModel> listModels = FeatureScanner.getInst().matchSignMd5Ex(strSignMd5);
		// A sign-md5 hit skips the other matchers; the APK stays in place or is deleted, and it is
		// never moved to a match directory.
		if (listModels != null && listModels.size() > 0) {
			
			String ids = formatIds(listModels);
			strInfo = strInfo + "," + ids + "," + strApkFilePath + "\r\n";
			bSucceed = mlogSignMd5Match.OnlyWriteBuffer(strInfo);
			LogWriter.getInst().WriteLog("[info] sign md5 match, pkg:" + strPkgName + 
					", app:" + strAppName + ", ver:" + strFullVer + ", certmd5:" + strCertMd5 +
					", signmd5:" + strSignMd5);
			if (mbDelSignMd5MatchApk) {
				if (Common.deleteFile(strApkFilePath)) {
					LogWriter.getInst().WriteLog("[info] ApkScanMgr.startSigApk, Common.deleteFile succeed, path:" + strApkFilePath);
				}
				else {
					LogWriter.getInst().WriteLog("[warn] ApkScanMgr.startSigApk, Common.deleteFile failed, path:" + strApkFilePath);
				}
			}
		}
		else {
			//再看 pkgname 和 fullvercode 能否精确匹配，如果能，则跳过下一次匹配。
			listModels = FeatureScanner.getInst().scanFeatureEx(
							FeatureScanner.SCAN_TYPE_FULL_MATCH, strPkgName, strFullVer, strCertMd5);
			// Full match on package, combined version and cert md5; the APK is deleted or moved
			// into the full-match directory, and if the move fails it stays where it was.
			if (listModels != null && listModels.size() != 0) {
				
				String ids = formatIds(listModels);
				strInfo = strInfo + "," + ids + "," + strApkFilePath + "\r\n";
				bSucceed = mlogFullMatch.OnlyWriteBuffer(strInfo);
				LogWriter.getInst().WriteLog("[info] match pkgname、signmd5、version, pkg:" + strPkgName + 
						", app:" + strAppName + ", ver:" + strFullVer + ", certmd5:" + strCertMd5 +
						", " + ids);
				
				if (mbDelFullMatchApk) {
					if (Common.deleteFile(strApkFilePath)) {
						LogWriter.getInst().WriteLog("[info] ApkScanMgr.startSigApk, Common.deleteFile succeed, path:" + strApkFilePath);
					}
					else {
						LogWriter.getInst().WriteLog("[warn] ApkScanMgr.startSigApk, Common.deleteFile failed, path:" + strApkFilePath);
					}
				}
				else {
					String strNewPath = mstrFullMatchApkDir + File.separator + Common.getFileName(strApkFilePath);
					if (Common.renameFile(strApkFilePath, strNewPath)) {
						LogWriter.getInst().WriteLog("[info] ApkScanMgr.startSigApk, Common.renameFile succeed, orig_path:" 
								+ strApkFilePath + ", new_path:" + strNewPath);
					}
					else {
						LogWriter.getInst().WriteLog("[warn] ApkScanMgr.startSigApk, Common.renameFile failed, orig_path:" 
								+ strApkFilePath + ", new_path:" + strNewPath);
					}
				}
			}
			else {
				
				// Reached only when neither sign md5 nor full matching found anything; the APK
				// goes to the part-match file and is deleted or moved into the part-match
				// directory.
				listModels = FeatureScanner.getInst().scanFeatureEx(
						FeatureScanner.SCAN_TYPE_PART_MATCH, 
						strPkgName, strFullVer, strCertMd5);
				if (listModels != null && listModels.size() != 0) {
					String ids = formatIds(listModels);
					strInfo = strInfo + "," + ids + "," + strApkFilePath + "\r\n";
					bSucceed = mlogFuzzyMatch.OnlyWriteBuffer(strInfo);
					LogWriter.getInst().WriteLog("[info] only match pkgname, pkg:" + strPkgName + 
							", app:" + strAppName + ", ver:" + strFullVer + ", certmd5:" + strCertMd5 +
							", " + ids);
					
					if (mbDelPartMatchApk) {
						if (Common.deleteFile(strApkFilePath)) {
							LogWriter.getInst().WriteLog("[info] ApkScanMgr.startSigApk, Common.deleteFile succeed, path:" + strApkFilePath);
						}
						else {
							LogWriter.getInst().WriteLog("[warn] ApkScanMgr.startSigApk, Common.deleteFile failed, path:" + strApkFilePath);
						}
					}
					else {
						String strNewPath = mstrPartMatchApkDir + File.separator + Common.getFileName(strApkFilePath);
						if (Common.renameFile(strApkFilePath, strNewPath)) {
							LogWriter.getInst().WriteLog("[info] ApkScanMgr.startSigApk, Common.renameFile succeed, orig_path:" 
									+ strApkFilePath + ", new_path:" + strNewPath);
						}
						else {
							LogWriter.getInst().WriteLog("[warn] ApkScanMgr.startSigApk, Common.renameFile failed, orig_path:" 
									+ strApkFilePath + ", new_path:" + strNewPath);
						}
					}
				}
				else {
					// The no-match row has no ids column, which fits the shorter header written
					// for this file; the APK is never moved, only optionally deleted.
					strInfo = strInfo + "," + strApkFilePath + "\r\n";
					bSucceed = mlogNotMatch.OnlyWriteBuffer(strInfo);
					LogWriter.getInst().WriteLog("[info] not match, pkg:" + strPkgName + 
							", app:" + strAppName + ", ver:" + strFullVer + ", certmd5:" + strCertMd5);
					
					if (mbDelNotMatchApk) {
						if (Common.deleteFile(strApkFilePath)) {
							LogWriter.getInst().WriteLog("[info] ApkScanMgr.startSigApk, Common.deleteFile succeed, path:" + strApkFilePath);
						}
						else {
							LogWriter.getInst().WriteLog("[warn] ApkScanMgr.startSigApk, Common.deleteFile failed, path:" + strApkFilePath);
						}
					}
				}
			}
		}
		
		// At this point bSucceed holds only the result of the row write, because each branch
		// assigns it.
		if (!bSucceed) {
			LogWriter.getInst().WriteLog("[error] ApkScanMgr.startSigApk, OnlyWriteBuffer failed");
		}
		
		// Deletes the temp directory only if its path is longer than 9 characters and contains the
		// temp folder name between separators, so deleteDir is limited to paths under that folder.
		if (strSmaliTempPath.length() > 9 && 
				strSmaliTempPath.contains(File.separator+ APkParserMgr.SMALI_TEMP_DIR +File.separator)) {
			if (Common.deleteDir(strSmaliTempPath)) {
				LogWriter.getInst().WriteLog("[info] ApkScanMgr.startSigApk, Common.deleteDir succeed, path:" + strSmaliTempPath);
			}
			else {
				LogWriter.getInst().WriteLog("[warn] ApkScanMgr.startSigApk, Common.deleteDir failed, path:" + strSmaliTempPath);
			}
		}
		
		return bSucceed;
	}
	
	/**
	 * Builds reportDir/SMALI_TEMP_DIR/<apk file name>, creating the parent if needed and passing
	 * the path through getNotExistDirPath so it should not clash; returns an empty string on
	 * failure, which startSigApk treats as a failed scan.
	 */
	private String getApkSmaliDir(String strApkPath) {
		
		String strSmaliDir = "";
		
		String strFileName = Common.getFileName(strApkPath);
		if (strFileName == null || strFileName.isEmpty()) {
			LogWriter.getInst().WriteLog("[error] ApkScanMgr.getApkSmaliDir, Common.getFileName failed, apkpath:" + strApkPath);
			return strSmaliDir;
		}
		
		String strReportTemp = mstrReportDir + File.separator + APkParserMgr.SMALI_TEMP_DIR;
		if (!Common.isDirExist(strReportTemp)) {
		
			if (!Common.CreateDir(strReportTemp)) {
				LogWriter.getInst().WriteLog("[error] ApkScanMgr.getApkSmaliDir, Common.CreateDir failed, dir:" + strReportTemp);
				return strSmaliDir;
			}
		}
		
		strSmaliDir = Common.getNotExistDirPath(strReportTemp + File.separator + strFileName);
		
		return strSmaliDir;
	}
	
	/**
	 * Calls the openssl tool in the eva directory; any exception is logged and gives an empty cert
	 * md5, and the row is still written with that empty column.
	 */
	private String getCertMd5(String strRSAFilePath, String strApkFilePath) {
		
		String strCertMd5 = "";
		try {
			strCertMd5 = Apktools.getCertMd5(
					mstrEvaPath + File.separator + APkParserMgr.OPENSSL_FILE_NAME,
					strRSAFilePath, strApkFilePath);
		}
		catch (Exception e) {
			e.printStackTrace();
			LogWriter.getInst().WriteLog("[error] ApkScanMgr::getCertMd5 failed, apk:" + strApkFilePath + ", e:" + e.toString());
		}
		
		return strCertMd5;
	}
	
	/**
	 * Unlike the two sibling helpers this has no try/catch, so an exception from
	 * Apktools.getSignMd5 passes up through startSigApk.
	 */
	private String getSignMd5(String strApkFilePath) {
		
		return Apktools.getSignMd5(
				mstrEvaPath + File.separator + APkParserMgr.SIGN_MD5_CALC_TOOL,
				strApkFilePath);
	}
	
	/**
	 * Returns an empty string when hashing throws, so the row is still written with an empty file
	 * md5.
	 */
	private String getFileMd5(String strApkFilePath) {
		
		String strFileMd5 = "";
		
		try {
			strFileMd5 = Apktools.getFileMd5(strApkFilePath);
		}
		catch(Exception e) {
			strFileMd5 = "";
			e.printStackTrace();
			LogWriter.getInst().WriteLog("[error] ApkScanMgr::getFileMd5 failed, apk:" + strApkFilePath + ", e:" + e.toString());
		}
		
		return strFileMd5;
	}
	
	/**
	 * An interval string of 10 or more characters gives its first 10 characters; anything shorter,
	 * including empty, falls back to today's date as yyyy_MM_dd.
	 */
	private String getDate() {
		
		if (!mstrIntervalTimes.isEmpty() && 
		     mstrIntervalTimes.length() >= DATE_STRING_LENGTH) {
			return mstrIntervalTimes.substring(0, DATE_STRING_LENGTH);
		}
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd");
		return df.format(new Date());
	}
	
	/**
	 * Creates RESULT_DIR_NAME_<date> under the report directory with the two APK folders and four
	 * CSV writers. A header row is written only when a file did not exist yet, so scans on the
	 * same date append to the same files. Returning early can leave some writers open, which
	 * uninitResult handles.
	 */
	private boolean initResult() {
		
		String strDate = getDate();
		if (strDate == null || strDate.isEmpty()) {
			LogWriter.getInst().WriteLog("[error] ApkScanMgr::initResult failed, getDate return null");
			return false;
		}
		
		String strParentPath = mstrReportDir + File.separator + APkParserMgr.RESULT_DIR_NAME + "_" + strDate;
		
		mstrPartMatchApkDir = strParentPath + File.separator + PART_MATCH_APK_DIR;
		if (!Common.isDirExist(mstrPartMatchApkDir) &&
			!Common.CreateDir(mstrPartMatchApkDir)) {
			LogWriter.getInst().WriteLog("[error] ApkScanMgr::initResult, CreateDir failed, dir:" + mstrPartMatchApkDir);
			return false;
		}
		
		String strPath = strParentPath + File.separator + FULL_MATCH_RESULT_FILE;
		mlogFullMatch = new LogWriter();
		boolean bExist = Common.isFileExist(strPath);
		boolean bRet = mlogFullMatch.init(strPath);
		if (!bRet) {
			return false;
		}
		if (!bExist) {
			mlogFullMatch.OnlyWriteBuffer("时间段,是否敏感,包名,应用名,版本,签名md5,文件md5,特征id,文件路径\r\n");
		}
		
		mstrFullMatchApkDir = strParentPath + File.separator + FULL_MATCH_APK_DIR;
		if (!Common.isDirExist(mstrFullMatchApkDir) &&
			!Common.CreateDir(mstrFullMatchApkDir)) {
			LogWriter.getInst().WriteLog("[error] ApkScanMgr::initResult, CreateDir failed, dir:" + mstrFullMatchApkDir);
			return false;
		}
		
		strPath = strParentPath + File.separator + PART_MATCH_RESULT_FILE;
		mlogFuzzyMatch = new LogWriter();
		bExist = Common.isFileExist(strPath);
		bRet = mlogFuzzyMatch.init(strPath);
		if (!bRet) {
			return false;
		}
		if (!bExist) {
			mlogFuzzyMatch.OnlyWriteBuffer("时间段,是否敏感,包名,应用名,版本,签名md5,文件md5,特征id,文件路径\r\n");
		}
		
		strPath = strParentPath + File.separator + NOT_MATCH_RESULT_FILE;
		mlogNotMatch = new LogWriter();
		bExist = Common.isFileExist(strPath);
		bRet = mlogNotMatch.init(strPath);
		if (!bRet) {
			return false;
		}
		if (!bExist) {
			mlogNotMatch.OnlyWriteBuffer("时间段,是否敏感,包名,应用名,版本,签名md5,文件md5,文件路径\r\n");
		}
		
		strPath = strParentPath + File.separator + SIGNM_MATCH_RESULT_FILE;
		mlogSignMd5Match = new LogWriter();
		bExist = Common.isFileExist(strPath);
		bRet = mlogSignMd5Match.init(strPath);
		if (!bRet) {
			return false;
		}
		if (!bExist) {
			mlogSignMd5Match.OnlyWriteBuffer("时间段,是否敏感,包名,应用名,版本,签名md5,文件md5,特征id,文件路径\r\n");
		}
		
		return true;
	}
	
	/**
	 * Null checks let this run after an init that failed part-way, closing only the writers that
	 * were created.
	 */
	private void uninitResult() {
		
		if (mlogFullMatch != null) {
			mlogFullMatch.uninit();
		}
		
		if (mlogFuzzyMatch != null) {
			mlogFuzzyMatch.uninit();
		}
		
		if (mlogNotMatch != null) {
			mlogNotMatch.uninit();
		}
		
		if (mlogSignMd5Match != null) {
			mlogSignMd5Match.uninit();
		}
	}
	
	/**
	 * Joins the ids of non-null models with ";", for example ids 3 and 7 give "3;7", so all
	 * matched ids share one CSV column; a null list gives an empty string.
	 */
	private String formatIds(List<IniModel> info) {
		
		String str = "";
		if (info == null) {
			return str;
		}
		
		for (IniModel model : info) {
			if (model == null) {
				continue;
			}
			
			if (!str.isEmpty()) {
				str += ";";
			}
			str += model.getId();
		}
		
		return str;
	}
}
