/*
 * Builds one application's analysis report as INI-style text: identity fields and matched rules
 * are stored first, and permission usage is added alongside them. generateReport then writes a
 * base-info section, one section per privacy category and an author/date section. Rule
 * descriptions and permission sequence counts are merged into per-category ResultInfo objects
 * inside writeAnalyzeResult, and each object becomes one section. After writing, the report is
 * compared against a stored model from FeatureScanner, and rule errors may be collected.
 * generateReportFromOrig instead copies an existing report and rewrites its id, MD5 and date
 * lines.
 */
package LorviLor;

import SelsaNex.SelsaNexMgr;
import SelsaNex.SelsaNex;
import LorviLor.RuleMgr.RuleInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import model.IniModel;

public class ResultMgr {
	/**
	 * writeAnalyzeResult matches permissions by index into this array, so reordering or inserting
	 * entries changes which category each permission feeds.
	 */
	public static String[] arrayPermissions = new String[] {
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.ACCESS_COARSE_LOCATION",
		"android.permission.WRITE_CONTACTS",
		"android.permission.READ_CONTACTS",
		"android.permission.RECEIVE_MMS",
		"android.permission.RECEIVE_WAP_PUSH",
		"android.permission.READ_SMS",
		"android.permission.RECEIVE_SMS",
		"android.permission.READ_PHONE_STATE", // 要继续判断调用了getLine1Number
		"android.permission.GET_ACCOUNTS",
		"android.permission.READ_OWNER_DATA",
		"android.permission.ACCESS_WIFI_STATE",
	};
	
	/**
	 * These strings are both the RuleInfo.mstrCategory values accepted by writeAnalyzeResult and
	 * the section names written as "[NAME]" in the report.
	 */
	public static String CATEGORY_FINE_LOCATION = "FINE_LOCATION";
	public static String CATEGORY_COARSE_LOCATION = "COARSE_LOCATION";
	public static String CATEGORY_WIFI_LOCATION = "WIFI_LOCATION";
	public static String CATEGORY_READ_CONTACTS = "READ_CONTACTS";
	public static String CATEGORY_WRITE_CONTACTS = "WRITE_CONTACTS";
	public static String CATEGORY_READ_SMS = "READ_SMS";
	public static String CATEGORY_RECEIVE_SMS = "RECEIVE_SMS";
	public static String CATEGORY_GET_PHONE_NUMBER = "GET_PHONE_NUMBER";
	public static String CATEGORY_CALL_LOG = "READ_CALLLOG";
	
	/**
	 * Matched as a plain substring against each recorded method sequence, so any sequence text
	 * containing this descriptor counts as a call to it.
	 */
	public static String GET_PHONE_NUMBER_METHOD = "Landroid/telephony/TelephonyManager;->getLine1Number";
	
	/**
	 * The proposal value is written verbatim after "operation=". When rules are merged, 2 wins
	 * over 1, and 1 wins over 0.
	 */
	public static int PROPOSAL_NOT_HAVE = 0;
	public static int PROPOSAL_PREVENT = 1;
	public static int PROPOSAL_NOT_PREVENT = 2;
	
	/**
	 * Per-category accumulator that is rebuilt on every writeAnalyzeResult call. It collects
	 * joined rule descriptions, the strongest proposal and a summed count of sequences that need
	 * manual analysis.
	 */
	private class ResultInfo {
		public ResultInfo(String strCategory) {
			mstrGategory = strCategory;
		}
	
		public String mstrGategory = "";
		public String mstrDesc = "";
		public int mnProposal = PROPOSAL_NOT_HAVE;
		/**
		 * -1 is a sentinel meaning no permission data was merged. writeResultInfo picks its output
		 * form from this value: -1, positive, or anything else.
		 */
		public int mnNeedAnalyzeMthSeqCount = -1;
		// 用来和标准规则库中的ini描述匹配
		public boolean mbHaveDesc = false;
	}
	
	/**
	 * One entry per distinct permission string. Repeated setNeedAnalyzePermission calls for the
	 * same permission add to its count and append to its sequence list.
	 */
	private class PermissionInfo {
		public String mstrPermission;
		public List<String> mlistSeqs;
		public int mnNeedAnalyzeMthSeqCount;
	}
	
	private int mnId;
	private String mstrAuthor;
	private String mstrPkgName;
	private String mstrAppName;
	private String mstrFirstVersion;
	private String mstrLastVersion;
	private String mstrSignMD5;
	private String mstrCertMD5;
	private String mstrFileMD5;
	private String mstrFileName;
	
	private List<RuleInfo> mlistAnlayzed = new ArrayList<RuleInfo>();
	private List<PermissionInfo> mlistPermissionInfos = new ArrayList<PermissionInfo>();
	/**
	 * mbNeedAnalyze is raised by setNeedAnalyzePermission before any report is written.
	 * mbRealNeedAnalyze is raised only while writing, when a category section ends up with a
	 * positive count.
	 */
	private boolean mbNeedAnalyze;
	private boolean mbRealNeedAnalyze;
	private boolean mbEmptyResult;
	/**
	 * The reader is fetched lazily by signature MD5 in addErrorRule, and writeAnalyzeResult nulls
	 * it first so each report looks it up again.
	 */
	private SelsaNex mIniReader;
	/**
	 * Holds the FeatureScanner model only when every category's description presence agrees with
	 * it; otherwise null.
	 */
	private IniModel mMatchIniModel;
	
	/**
	 * Clears identity data and both accumulated lists so the object can be reused for another
	 * application. mbEmptyResult and mIniReader are left as they are, because writeAnalyzeResult
	 * reinitialises both.
	 */
	public void reset() {
		mbNeedAnalyze = false;
		mbRealNeedAnalyze = false;
		mnId = -1;
		mstrAuthor = "";
		mstrPkgName = "";
		mstrAppName = "";
		mstrFirstVersion = "";
		mstrLastVersion = "";
		mstrSignMD5 = "";
		mstrCertMD5 = "";
		mstrFileMD5 = "";
		mstrFileName = "";
		mMatchIniModel = null;
		mlistAnlayzed.clear();
		mlistPermissionInfos.clear();
	}
	
	public boolean isNeedManualAnalysis() {
		return mbNeedAnalyze;
	}
	
	public boolean isNeedManualAnalysisAfterWriteResult() {
		return mbRealNeedAnalyze;
	}
	
	/**
	 * Non-positive ids are stored as -1, and generateReport refuses to write while the id is not
	 * positive. For example, setId(0) stores -1 and returns false.
	 */
	public boolean setId(int nId) {
		if (nId > 0)
			mnId = nId;
		else
			mnId = -1;
		if (mnId > 0)
			return true;
		else
			return false;
	}
	
	public boolean setAuthor(String strAuthor) {
		mstrAuthor = strAuthor;
		return true;
	}
	
	/**
	 * Replaces all identity fields and drops any previous model match. The return value reports
	 * isDataValid, which does not check the certificate MD5 or the file name.
	 */
	public boolean setBaseInfo(String strPkgName, String strAppName, String strFirstVer, String strLastVer, 
			String strSignMd5, String strCertMd5, String strFileMd5, String strFileName) {
		mstrPkgName = strPkgName;
		mstrAppName = strAppName;
		mstrFirstVersion = strFirstVer;
		mstrLastVersion = strLastVer;
		mstrSignMD5 = strSignMd5;
		mstrCertMD5 = strCertMd5;
		mstrFileMD5 = strFileMd5;
		mstrFileName = strFileName;
		mMatchIniModel = null;
		return isDataValid();
	}
	
	/**
	 * Appends rules not already present according to List.contains, so equal RuleInfo objects are
	 * stored once. A null or empty list returns false and changes nothing.
	 */
	public boolean setMatchRuleInfos(List<RuleInfo> listAnalyzed) {
		if (listAnalyzed == null || listAnalyzed.size() == 0) {
			return false;
		}
		for (RuleInfo ruleInfo : listAnalyzed) {
			if (!mlistAnlayzed.contains(ruleInfo))
				mlistAnlayzed.add(ruleInfo);
		}
		return true;
	}
	
	/**
	 * Merges permission data by exact permission string. For example, calls with ("READ_SMS", [a],
	 * 2) and then ("READ_SMS", [b], 3) leave one entry with count 5 and sequences [a, b].
	 */
	public boolean setNeedAnalyzePermission(String strPermission, List<String> listSeqs, int nNeedAnalyzeSeqCount) {
		if (strPermission == null || strPermission.isEmpty())
			return false;
		
		boolean bFound = false;
		for (PermissionInfo info : mlistPermissionInfos) {
			if (info.mstrPermission.equals(strPermission)) {
				bFound = true;
				info.mnNeedAnalyzeMthSeqCount += nNeedAnalyzeSeqCount;
				
				if (listSeqs != null) {
					if (info.mlistSeqs == null)
						info.mlistSeqs = new ArrayList<String>();
					info.mlistSeqs.addAll(listSeqs);
				}
				
				break;
			}
		}
		// The manual-analysis flag is set only on this branch, when a new entry is created with a
		// positive count.
		if (!bFound) {
			PermissionInfo info = new PermissionInfo();
			info.mstrPermission = strPermission;
			info.mnNeedAnalyzeMthSeqCount = nNeedAnalyzeSeqCount;
			if (listSeqs != null) {
				info.mlistSeqs = new ArrayList<String>();
				info.mlistSeqs.addAll(listSeqs);
			}
			mlistPermissionInfos.add(info);
			if (nNeedAnalyzeSeqCount > 0)	// 有需要分析的序列时才标记需要人工分析
				mbNeedAnalyze = true;
		}
		
		return true;
	}
	
	/**
	 * Returns true only if the original file was read, contained a certMd5 line and non-empty
	 * content, and the new file was written.
	 */
	public boolean generateReportFromOrig(String strOrigResultPath, String strNewResultPath, String strSignMd5, 
			String strFileMd5, int nId) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
		String strT = df.format(new Date());
		String strInfo = "";
		String strNewIdLine = "";
		String strSignMd5Line = "";
		String strFileMd5Line = "";
		String strDateLine = "";
		String strCertMd5Line = "";
		boolean bRet = false;
		
		// Replacement lines use CRLF endings, matching the lines this class writes in
		// generateReport.
		strNewIdLine = "id=" + nId + "\r\n";
		strSignMd5Line = "signMd5=" + strSignMd5 + "\r\n";
		strFileMd5Line = ";md5=" + strFileMd5 + "\r\n";
		strDateLine = "date=" + strT + "\r\n";
		
		try (BufferedReader reader = new BufferedReader(new FileReader(strOrigResultPath))) {
			String lineStr=null;
			while((lineStr = reader.readLine()) != null) {
				// The checks are substring tests applied in this order, and the first one that
				// matches replaces the whole line. Any line containing "id=" anywhere is therefore
				// rewritten as the new id line.
				if (lineStr.contains("id=")) {
					// 用参数重新设定id
					strInfo += strNewIdLine;
					continue;
				}
				if (lineStr.contains("signMd5=")) {
					strInfo += strSignMd5Line;
					continue;
				}
				if (lineStr.contains(";md5=")) {
					strInfo += strFileMd5Line;
					continue;
				}
				if (lineStr.contains("date=")) {
					strInfo += strDateLine;
					continue;
				}
				if (lineStr.contains("certMd5=")) {
					// 证书 md5 保留原报告中的行
					strCertMd5Line = lineStr + "\r\n";
					strInfo += strCertMd5Line;
					continue;
				}
				strInfo += lineStr + "\r\n";
			}
			// A report without a certMd5 line counts as malformed. When the signMd5 line is
			// missing, it is inserted right after every occurrence of the certMd5 line text.
			if (!strInfo.isEmpty() && !strCertMd5Line.isEmpty()) {
				if (!strInfo.contains("signMd5=")) {
					// 报告缺少签名md5时, 在证书md5行后补上
					strInfo = strInfo.replace(strCertMd5Line, strCertMd5Line + strSignMd5Line);
				}
				bRet = true;
			} else {
				bRet = false;
				LogWriter.getInst().WriteLog("[error] ResultMgr.generateReportFromOrig failed. data err, orig_result:" + strOrigResultPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			bRet = false;
			LogWriter.getInst().WriteLog("[error] ResultMgr.generateReportFromOrig failed. orig_result:" 
					+ strOrigResultPath + ", e:" + e.toString());
		} 
		
		// The rebuilt text is written through a dedicated LogWriter instance. uninit is called
		// even when init fails.
		if (bRet) {
			LogWriter log = new LogWriter();
			bRet = log.init(strNewResultPath);
			if (bRet)
				bRet = log.OnlyWriteBuffer(strInfo);
			log.uninit();
			if (!bRet)
				LogWriter.getInst().WriteLog("[error] ResultMgr.generateReportFromOrig failed. write new result err, orig_result:" 
						+ strOrigResultPath + ", new_result:" + strNewResultPath);
		}
		
		return bRet;
	}
	
	/**
	 * Requires valid base info, a positive id and a non-empty path. Sections are written in order:
	 * base info, then analysis, then notes. The notes are skipped if an earlier stage fails, and
	 * the notes' own result is ignored.
	 */
	public boolean generateReport(String strResultPath) {
		if (!isDataValid() || mnId <= 0 || strResultPath == null || strResultPath.isEmpty()) {
			LogWriter.getInst().WriteLog("[error] ResultMgr::generateReport failed, data is invalid");
			return false;
		}
		
		LogWriter log = new LogWriter();
		boolean bRet = log.init(strResultPath);
		if (!bRet) {
			LogWriter.getInst().WriteLog("[error] ResultMgr::generateReport, log.init failed, path:" + strResultPath);
			return bRet;
		}
		
		bRet = writeBaseInfo(log);
		if (!bRet) {
			LogWriter.getInst().WriteLog("[error] ResultMgr::generateReport, writeBaseInfo failed, path:" + strResultPath);
		} else {
			bRet = writeAnalyzeResult(log);
			if (!bRet) {
				LogWriter.getInst().WriteLog("[error] ResultMgr::generateReport, writeAnalyzeResult failed, path:" + strResultPath);
			} else {
				writeAuthor(log);
			}
		}
		
		log.uninit();
		return bRet;
	}
	
	/**
	 * The fileName and md5 lines are written with a leading ';' and left empty for risk.
	 * generateReportFromOrig later looks for the same ";md5=" prefix.
	 */
	private boolean writeBaseInfo(LogWriter log) {
		if (log == null)
			return false;
		
		String strInfo = "";
		strInfo = "[baseInfo]" + "\r\n";
		strInfo += "id=" + mnId + "\r\n";
		strInfo += "package=" + mstrPkgName + "\r\n";
		strInfo += "appname=" + mstrAppName + "\r\n";
		strInfo += "firstVersion=" + mstrFirstVersion + "\r\n";
		strInfo += "lastVersion=" + mstrLastVersion + "\r\n";
		strInfo += "certMd5=" + mstrCertMD5 + "\r\n";
		strInfo += "signMd5=" + mstrSignMD5 + "\r\n";
		strInfo += "risk=" + "\r\n";
		strInfo += ";fileName=" + mstrFileName + "\r\n";
		strInfo += ";md5=" + mstrFileMD5 + "\r\n";
		strInfo += "\r\n";
		
		return log.OnlyWriteBuffer(strInfo);
	}
	
	/**
	 * Runs in three phases: merge matched rules into category accumulators, fold in permission
	 * counts, then write the nine sections and check them against a stored model. An unknown rule
	 * category or permission string stops the work and returns false before anything is written.
	 */
	private boolean writeAnalyzeResult(LogWriter log) {
		if (log == null)
			return false;
		
		ResultInfo resultFiLoc = new ResultInfo(CATEGORY_FINE_LOCATION);
		ResultInfo resultCoLoc = new ResultInfo(CATEGORY_COARSE_LOCATION);
		ResultInfo resultWfLoc = new ResultInfo(CATEGORY_WIFI_LOCATION);
		ResultInfo resultRdCon = new ResultInfo(CATEGORY_READ_CONTACTS);
		ResultInfo resultWrCon = new ResultInfo(CATEGORY_WRITE_CONTACTS);
		ResultInfo resultRdSms = new ResultInfo(CATEGORY_READ_SMS);
		ResultInfo resultRcSms = new ResultInfo(CATEGORY_RECEIVE_SMS);
		ResultInfo resultPhNum = new ResultInfo(CATEGORY_GET_PHONE_NUMBER);
		// resultDevIn receives permission counts but is never passed to writeResultInfo.
		ResultInfo resultDevIn = new ResultInfo("");		// 设备信息类别, 结果不写入报告
		ResultInfo resultRdClg = new ResultInfo(CATEGORY_CALL_LOG);

		boolean bRet = true;
		// addResult for rules fails on an empty description or an invalid proposal, and that
		// failure also stops this loop.
		for (RuleInfo ruleInfo : mlistAnlayzed) {
			if (ruleInfo.mstrCategory.equals(CATEGORY_FINE_LOCATION)) {
				bRet = addResult(resultFiLoc, ruleInfo);
			} else if (ruleInfo.mstrCategory.equals(CATEGORY_COARSE_LOCATION)) {
				bRet = addResult(resultCoLoc, ruleInfo);
			} else if (ruleInfo.mstrCategory.equals(CATEGORY_WIFI_LOCATION)) {
				bRet = addResult(resultWfLoc, ruleInfo);
			} else if (ruleInfo.mstrCategory.equals(CATEGORY_READ_CONTACTS)) {
				bRet = addResult(resultRdCon, ruleInfo);
			} else if (ruleInfo.mstrCategory.equals(CATEGORY_WRITE_CONTACTS)) {
				bRet = addResult(resultWrCon, ruleInfo);
			} else if (ruleInfo.mstrCategory.equals(CATEGORY_READ_SMS)) {
				bRet = addResult(resultRdSms, ruleInfo);
			} else if (ruleInfo.mstrCategory.equals(CATEGORY_RECEIVE_SMS)) {
				bRet = addResult(resultRcSms, ruleInfo);
			} else if (ruleInfo.mstrCategory.equals(CATEGORY_GET_PHONE_NUMBER)) {
				bRet = addResult(resultPhNum, ruleInfo);
			} else if (ruleInfo.mstrCategory.equals(CATEGORY_CALL_LOG)) {
				bRet = addResult(resultRdClg, ruleInfo);
			} else {
				LogWriter.getInst().WriteLog("[error] ResultMgr::writeAnalyzeResult failed, category str err, category:" 
						+ ruleInfo.mstrCategory + "");
				bRet = false;
				break;
			}
			if (!bRet) {
				LogWriter.getInst().WriteLog("[error] ResultMgr::writeAnalyzeResult, addResult failed, category:" + ruleInfo.mstrCategory);
				break;
			}
		}
		if (bRet) {
			// 处理动态追加的要分析的权限
			for (PermissionInfo permissionInfo : mlistPermissionInfos) {
				// Some permissions feed two categories: READ_CONTACTS adds to both contacts and
				// call log, and READ_PHONE_STATE adds to device info and phone number. The
				// addResult return values are ignored because every accumulator here is non-null.
				if (permissionInfo.mstrPermission.equals(arrayPermissions[0])) {	// "android.permission.ACCESS_FINE_LOCATION"
					addResult(resultFiLoc, permissionInfo);
				} else if (permissionInfo.mstrPermission.equals(arrayPermissions[1])) {	// "android.permission.ACCESS_COARSE_LOCATION"
					addResult(resultCoLoc, permissionInfo);
				} else if (permissionInfo.mstrPermission.equals(arrayPermissions[2])) {	// "android.permission.WRITE_CONTACTS"
					addResult(resultWrCon, permissionInfo);
				} else if (permissionInfo.mstrPermission.equals(arrayPermissions[3])) {	// "android.permission.READ_CONTACTS"
					addResult(resultRdCon, permissionInfo);
					addResult(resultRdClg, permissionInfo);
				} else if (permissionInfo.mstrPermission.equals(arrayPermissions[4])) {	// "android.permission.RECEIVE_MMS"
					addResult(resultRcSms, permissionInfo);
				} else if (permissionInfo.mstrPermission.equals(arrayPermissions[5])) {	// "android.permission.RECEIVE_WAP_PUSH"
					addResult(resultRcSms, permissionInfo);
				} else if (permissionInfo.mstrPermission.equals(arrayPermissions[6])) {	// "android.permission.READ_SMS"
					addResult(resultRdSms, permissionInfo);
				} else if (permissionInfo.mstrPermission.equals(arrayPermissions[7])) {	// "android.permission.RECEIVE_SMS"
					addResult(resultRcSms, permissionInfo);
				} else if (permissionInfo.mstrPermission.equals(arrayPermissions[8])) {	// "android.permission.READ_PHONE_STATE"
					addResult(resultDevIn, permissionInfo);
					addResult(resultPhNum, permissionInfo);
				} else if (permissionInfo.mstrPermission.equals(arrayPermissions[9])) {	// "android.permission.GET_ACCOUNTS"
					addResult(resultDevIn, permissionInfo);
				} else if (permissionInfo.mstrPermission.equals(arrayPermissions[10])) {	// "android.permission.READ_OWNER_DATA"
					addResult(resultDevIn, permissionInfo);
				} else if (permissionInfo.mstrPermission.equals(arrayPermissions[11])) {	// "android.permission.ACCESS_WIFI_STATE"
					addResult(resultWfLoc, permissionInfo);
				} else if (permissionInfo.mstrPermission.equals(ManifestParser.NULL_PERMISSION)) {
					LogWriter.getInst().WriteLog("[warning] api.txt have null permission string");
				} else {
					LogWriter.getInst().WriteLog("[error] ResultMgr::writeAnalyzeResult failed, permission str err, permission:" 
							+ permissionInfo.mstrPermission);
					bRet = false;
					break;
				}
			}
		}
		if (bRet) {
			// 先假设结果是空的, 只要得到一条有效描述就说明不是空的结果
			mbEmptyResult = true;
			// 要获取对应的规则, 先重置mIniReader
			mIniReader = null;
			// mbEmptyResult starts true and is cleared by writeResultInfo as soon as any section
			// carries a description.
			mMatchIniModel = null;
			
			// The non-short-circuit &= makes every section get written even after an earlier one
			// fails. The order here sets the section order in the file.
			bRet = writeResultInfo(CATEGORY_FINE_LOCATION, resultFiLoc, log);
			bRet &= writeResultInfo(CATEGORY_COARSE_LOCATION, resultCoLoc, log);
			bRet &= writeResultInfo(CATEGORY_WIFI_LOCATION, resultWfLoc, log);
			bRet &= writeResultInfo(CATEGORY_READ_CONTACTS, resultRdCon, log);
			bRet &= writeResultInfo(CATEGORY_WRITE_CONTACTS, resultWrCon, log);
			bRet &= writeResultInfo(CATEGORY_CALL_LOG, resultRdClg, log);
			bRet &= writeResultInfo(CATEGORY_READ_SMS, resultRdSms, log);
			bRet &= writeResultInfo(CATEGORY_RECEIVE_SMS, resultRcSms, log);
			bRet &= writeResultInfo(CATEGORY_GET_PHONE_NUMBER, resultPhNum, log);
			if (!bRet) {
				mbEmptyResult = false;
			} else {
				// The model is kept only if, for every category, isDescRoughMatch accepts whether
				// a description was written. One mismatch discards it.
				mMatchIniModel = FeatureScanner.getInst().scanFeature(FeatureScanner.SCAN_TYPE_FULL_MATCH, mstrPkgName, mstrFirstVersion, mstrCertMD5);
				if (mMatchIniModel != null) {
					boolean bRoughMatch = mMatchIniModel.isDescRoughMatch(CATEGORY_FINE_LOCATION, resultFiLoc.mbHaveDesc);
					bRoughMatch &= mMatchIniModel.isDescRoughMatch(CATEGORY_COARSE_LOCATION, resultCoLoc.mbHaveDesc);
					bRoughMatch &= mMatchIniModel.isDescRoughMatch(CATEGORY_WIFI_LOCATION, resultWfLoc.mbHaveDesc);
					bRoughMatch &= mMatchIniModel.isDescRoughMatch(CATEGORY_READ_CONTACTS, resultRdCon.mbHaveDesc);
					bRoughMatch &= mMatchIniModel.isDescRoughMatch(CATEGORY_WRITE_CONTACTS, resultWrCon.mbHaveDesc);
					bRoughMatch &= mMatchIniModel.isDescRoughMatch(CATEGORY_CALL_LOG, resultRdClg.mbHaveDesc);
					bRoughMatch &= mMatchIniModel.isDescRoughMatch(CATEGORY_READ_SMS, resultRdSms.mbHaveDesc);
					bRoughMatch &= mMatchIniModel.isDescRoughMatch(CATEGORY_RECEIVE_SMS, resultRcSms.mbHaveDesc);
					bRoughMatch &= mMatchIniModel.isDescRoughMatch(CATEGORY_GET_PHONE_NUMBER, resultPhNum.mbHaveDesc);
					if (!bRoughMatch)
						mMatchIniModel = null;
				}
			}
			// Runs after the writes whether or not they succeeded, provided rule and permission
			// merging passed.
			processErrorRule();
		}
		
		return bRet;
	}
	
	public boolean isEmptyResult() {
		return mbEmptyResult;
	}
	
	public IniModel getRoughMatchIniModel() {
		return mMatchIniModel;
	}
	
	/**
	 * Maps a category to a fixed text meaning the permission was granted but no matching code was
	 * found. WIFI_LOCATION and GET_PHONE_NUMBER map to empty, null or empty input returns empty,
	 * and an unrecognised category is returned unchanged.
	 */
	private String getDescWhichOnlyHavePermission(String strCategory) {
		String strDesc = "";
		if (strCategory == null || strCategory.isEmpty())
			return strDesc;
		
		if (strCategory.equals(CATEGORY_FINE_LOCATION)) {
			strCategory = "获取了权限，没有精确定位的代码";
		} else if (strCategory.equals(CATEGORY_COARSE_LOCATION)) {
			strCategory = "获取了权限，没有粗略定位的代码";
		} else if (strCategory.equals(CATEGORY_WIFI_LOCATION)) {
			strCategory = "";
		} else if (strCategory.equals(CATEGORY_READ_CONTACTS)) {
			strCategory = "获取了权限，没有读取通讯录的代码";
		} else if (strCategory.equals(CATEGORY_WRITE_CONTACTS)) {
			strCategory = "获取了权限，没有写通讯录的代码";
		} else if (strCategory.equals(CATEGORY_CALL_LOG)) {
			strCategory = "获取了权限，没有读取通话记录的代码";
		} else if (strCategory.equals(CATEGORY_READ_SMS)) {
			strCategory = "获取了权限，没有读取短信记录的代码";
		} else if (strCategory.equals(CATEGORY_RECEIVE_SMS)) {
			strCategory = "获取了权限，没有监听短信的代码";
		} else if (strCategory.equals(CATEGORY_GET_PHONE_NUMBER)) {
			strCategory = "";
		}
		
		return strCategory;
	}
	
	/**
	 * Picks one of three output forms from the accumulated sequence count. mbHaveDesc is reset
	 * first so it reflects only this write, and it is read afterwards for the model rough match.
	 */
	private boolean writeResultInfo(String strCategory, ResultInfo resuleInfo, LogWriter log) {
		if (strCategory == null || resuleInfo == null || log == null)
			return false;
		
		String strInfo = "";
		resuleInfo.mbHaveDesc = false;
		// -1 means no permission data reached this category, so the section is either blank or
		// shows the merged rule descriptions.
		if (-1 == resuleInfo.mnNeedAnalyzeMthSeqCount) {
			if (resuleInfo.mstrDesc.isEmpty()) {
				strInfo = "[" + strCategory + "]" + "\r\n";
				strInfo += "describe=" + "\r\n";
				strInfo += "operation=" + "\r\n";
				strInfo += "\r\n";
			} else {
				strInfo = "[" + strCategory + "]" + "\r\n";
				strInfo += "describe=" + resuleInfo.mstrDesc + "\r\n";
				strInfo += "operation=" + resuleInfo.mnProposal + "\r\n";
				strInfo += "\r\n";
				
				resuleInfo.mbHaveDesc = true;
				mbEmptyResult = false;
			}
		} else if (resuleInfo.mnNeedAnalyzeMthSeqCount > 0) {
			// With sequences awaiting manual analysis, operation stays empty unless a rule
			// supplied a description, and the count is added as a comment line.
			resuleInfo.mbHaveDesc = true;
			mbEmptyResult = false;
			
			// 需要人工分析的函数序列数量
			mbRealNeedAnalyze = true;
			String strOp = "";
			if (!resuleInfo.mstrDesc.isEmpty())
				strOp += resuleInfo.mnProposal;
			strInfo = "[" + strCategory + "]" + "\r\n";
			strInfo += "describe=" + resuleInfo.mstrDesc + "\r\n";
			strInfo += "operation=" + strOp + "\r\n";
			strInfo += ";备注: 需要人工分析的函数序列数为" + resuleInfo.mnNeedAnalyzeMthSeqCount + "\r\n";
			strInfo += "\r\n";
		} else {
			// 0条序列的, 用规则库的描述
			if (!resuleInfo.mstrDesc.isEmpty()) {
				// A count of 0, or any other value that is neither -1 nor positive, lands here.
				// Rule descriptions take priority over the fixed permission-only text.
				strInfo = "[" + strCategory + "]" + "\r\n";
				strInfo += "describe=" + resuleInfo.mstrDesc + "\r\n";
				strInfo += "operation=" + resuleInfo.mnProposal + "\r\n";
				strInfo += "\r\n";
				
				resuleInfo.mbHaveDesc = true;
				mbEmptyResult = false;
			} else {
				// An empty fixed text gives a blank section with an "unused permission" comment,
				// and the section is not counted as having a description.
				String strDesc = getDescWhichOnlyHavePermission(strCategory);
				if (strDesc.isEmpty()) {
					strInfo = "[" + strCategory + "]" + "\r\n";
					strInfo += "describe=" + "\r\n";
					strInfo += "operation=" + "\r\n";
					strInfo += ";备注: 获取了权限未使用\r\n";
					strInfo += "\r\n";
				} else {
					strInfo = "[" + strCategory + "]" + "\r\n";
					strInfo += "describe=" + strDesc + "\r\n";
					// The fixed "permission only" description is always written with
					// PROPOSAL_NOT_HAVE.
					strInfo += "operation=" + PROPOSAL_NOT_HAVE + "\r\n";
					strInfo += "\r\n";
					
					resuleInfo.mbHaveDesc = true;
					mbEmptyResult = false;
				}
			}
		}
		// 收集用到的规则
		addErrorRule(strCategory, resuleInfo);
		
		// addErrorRule above runs before this write and regardless of which branch produced the
		// text.
		boolean bRet = log.OnlyWriteBuffer(strInfo);
		if (!bRet)
			LogWriter.getInst().WriteLog("[error] ResultMgr::writeResultInfo, OnlyWriteBuffer failed, category:" + strCategory);
		
		return bRet;
	}
		
	/**
	 * Active only when ParserEntry.sbSelectErrRule is set. A category counts as hit when it has
	 * pending sequences or a rule description.
	 */
	private void addErrorRule(String strCls, ResultInfo resuleInfo) {
		// 是否需要收集错误
		if (!ParserEntry.sbSelectErrRule || resuleInfo == null)
			return;
		
		boolean bHaveMthSeqs = false;
		if (resuleInfo.mnNeedAnalyzeMthSeqCount > 0 || !resuleInfo.mstrDesc.isEmpty())
			bHaveMthSeqs = true;
		
		// If no reader exists for the signature MD5, the lookup is retried on the next call
		// because the field stays null.
		if (mIniReader == null)
			mIniReader = SelsaNexMgr.getInst().getSelsaNex(mstrSignMD5);
		if (mIniReader != null)
			mIniReader.iniRuleError(strCls, bHaveMthSeqs);
		
	}
	
	/**
	 * Does nothing if addErrorRule never obtained a reader during this report.
	 */
	private void processErrorRule() {
		if (mIniReader == null || !ParserEntry.sbSelectErrRule)
			return;
		
		mIniReader.processRuleError(mstrFileName);
	}
	
	private boolean writeAuthor(LogWriter log) {
		if (log == null)
			return false;
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
		String str = df.format(new Date());
		
		String strInfo = "";
		strInfo = "[notes]" + "\r\n";
		strInfo += "author=" + mstrAuthor + "\r\n";
		// The date line has no trailing CRLF, so it ends the file.
		strInfo += "date=" + str;
		
		return log.OnlyWriteBuffer(strInfo);
	}
	
	/**
	 * Counts the list entries that contain str as a substring. Null or empty inputs give 0. For
	 * example, ["x getLine1Number", "y"] with "getLine1Number" gives 1.
	 */
	private int matchStringCount(List<String> listStr, String str) {
		if (listStr == null || str == null || listStr.size() == 0 || str.length() == 0)
			return 0;
		int nCount = 0;
		for (String target : listStr) {
			if (target.contains(str))
				nCount++;
		}
		return nCount;
	}
	
	/**
	 * READ_PHONE_STATE contributes to GET_PHONE_NUMBER only through sequences that call the
	 * phone-number method. Every other pairing adds the permission's full count.
	 */
	private boolean addResult(ResultInfo resuleInfo, PermissionInfo info) {
		if (resuleInfo == null)
			return false;
		int nCount = 0;
		if (info.mstrPermission.equals("android.permission.READ_PHONE_STATE") 
				&& resuleInfo.mstrGategory.equals(CATEGORY_GET_PHONE_NUMBER)) {
			// 获取电话号码时, 这个权限要进一步判断是否调用了 getLine1Number
			nCount = matchStringCount(info.mlistSeqs, GET_PHONE_NUMBER_METHOD);
			// When sequences exist but none call the method, the count becomes -1. For example, 4
			// sequences with no match give -1, which leaves an untouched accumulator at its -1
			// sentinel. A null or empty list gives 0, which selects the zero-count branch in
			// writeResultInfo.
			if (nCount == 0 && info.mlistSeqs != null && info.mlistSeqs.size() > 0) {
				nCount = -1;
			}
		} else {
			nCount = info.mnNeedAnalyzeMthSeqCount;
		}
		
		// The first merge replaces the -1 sentinel and later merges add to it. For example, -1
		// then 3 then 2 gives 5, while 2 then -1 gives 1.
		if (-1 == resuleInfo.mnNeedAnalyzeMthSeqCount)
			resuleInfo.mnNeedAnalyzeMthSeqCount = nCount;
		else
			resuleInfo.mnNeedAnalyzeMthSeqCount += nCount;
		return true;
	}

	/**
	 * Merges one rule's description and proposal into a category accumulator.
	 */
	private boolean addResult(ResultInfo resuleInfo, RuleInfo ruleInfo) {
		if (resuleInfo == null || ruleInfo == null)
			return false;
		
		// A null description means the category was hit but carries no text. It succeeds without
		// changing the accumulator.
		if (ruleInfo.mstrDesc == null)
			return true;	// 当前类别已经命中, 但是没有内容
		
		// Returning false here makes writeAnalyzeResult stop and fail the whole report.
		if (ruleInfo.mstrDesc.isEmpty() || !isProposalValid(ruleInfo.mnProposal))
			return false;
		
		// Deduplication is by substring, so a description already contained in the joined text is
		// skipped. For example, "a" then "b" gives "a || b", and a second "a" changes nothing.
		if (!resuleInfo.mstrDesc.contains(ruleInfo.mstrDesc)) {
			// 多条描述用 " || " 连接
			if (!resuleInfo.mstrDesc.isEmpty())
				resuleInfo.mstrDesc += " || ";
			resuleInfo.mstrDesc += ruleInfo.mstrDesc;
		}
		
		// A value of 2 always replaces the current proposal, and the next check only upgrades from
		// 0. Tracing current/new: 0/1 gives 1, 1/0 stays 1, and 2/1 stays 2.
		if (ruleInfo.mnProposal == PROPOSAL_NOT_PREVENT) {
			// not prevent 优先
			resuleInfo.mnProposal = ruleInfo.mnProposal;
		}
		if (resuleInfo.mnProposal != PROPOSAL_NOT_PREVENT && resuleInfo.mnProposal != PROPOSAL_PREVENT) {
			// 当前还没有 prevent 或 not prevent 时才用新的建议
			resuleInfo.mnProposal = ruleInfo.mnProposal;
		}
		
		return true;
	}
	
	/**
	 * Values other than the three proposal constants are logged before false is returned.
	 */
	private boolean isProposalValid(int nProposal) {
		if (nProposal == PROPOSAL_NOT_HAVE || nProposal == PROPOSAL_NOT_PREVENT || nProposal == PROPOSAL_PREVENT)
			return true;
		LogWriter.getInst().WriteLog("[error] ResultMgr::isProposalValid return false, nProposal:" + nProposal);
		return false;
	}
	
	/**
	 * Six fields must be non-null and non-empty. The certificate MD5 and file name are not
	 * checked.
	 */
	private boolean isDataValid() {
		if (mstrPkgName == null || mstrPkgName.isEmpty() 
				|| mstrAppName == null || mstrAppName.isEmpty()
				|| mstrFirstVersion == null || mstrFirstVersion.isEmpty() 
				|| mstrLastVersion == null || mstrLastVersion.isEmpty() 
				|| mstrFileMD5 == null || mstrFileMD5.isEmpty()
				|| mstrSignMD5 == null || mstrSignMD5.isEmpty())
			return false;
		
		return true;
	}
}
