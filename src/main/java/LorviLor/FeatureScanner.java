/*
 * Loads app feature records from ini files and answers lookups against them. A single shared
 * instance from getInst is filled by init. init enumerates a directory, keeps files named with the
 * privacyDB_ prefix and .ini suffix, and parses each one into an IniModel held in mIniList.
 * Lookups then walk that list, either by signature MD5 or by package name with an optional
 * certificate MD5 and version-range check. The scan methods return null until init has succeeded
 * once, while the signature lookups do not check that flag.
 */
package LorviLor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import model.IniModel;

/** ini特征库操作类 */
public class FeatureScanner {
	/**
	 * Full match needs the package, the certificate MD5 and a version inside the record's range;
	 * part match compares the package name only.
	 */
	public static final int SCAN_TYPE_FULL_MATCH = 1;	// 扫描类型(全匹配)
	public static final int SCAN_TYPE_PART_MATCH = 2;	// 扫描类型(半匹配)
	public static final String SCAN_FILE_SUFFIX = ".ini";
	public static final String SCAN_FILE_PREFIX = "privacyDB_";
	public static final int SCAN_RESULT_ID_ERROR = -1;	// 扫描结果无效
	
	/**
	 * Set only after a complete init; both scan methods refuse to run while it is false.
	 */
	private boolean mbInit = false;
	private static FeatureScanner sFeatureScanner = null;
	
	/**
	 * Holds one model per parsed file, in the order the enumerator listed the files; it is cleared
	 * and refilled on every load.
	 */
	private List<IniModel>		mIniList = new ArrayList<IniModel>();
	
	/**
	 * Lazily creates the single instance; synchronizing on the class means concurrent first calls
	 * still get one object.
	 */
	public static synchronized FeatureScanner getInst() {
		if (sFeatureScanner == null) {
			sFeatureScanner = new FeatureScanner();
		}
		return sFeatureScanner;
	}

	/**
	 * Each failing step logs and returns false without setting mbInit. A failure before loading
	 * leaves any earlier list in place.
	 */
	public synchronized boolean init(String strIniFeatureDir) {
		if (strIniFeatureDir.isEmpty()) {
			LogWriter.getInst().WriteLog("[error] FeatureScanner::init failed, param err");
			return false;
		}
		EnumFiles enumFiles = new EnumFiles();
		boolean bRet = enumFiles.SearchFiles(strIniFeatureDir);
		if (!bRet) {
			LogWriter.getInst().WriteLog("[error] FeatureScanner::init, EnumFiles::SearchFiles failed, path:" + strIniFeatureDir);
			return false;			
		}
		
		List<String> listFiles = enumFiles.getFileList();
		if (listFiles == null) {
			LogWriter.getInst().WriteLog("[error] FeatureScanner::init, EnumFiles::getFileList == null, path:" + strIniFeatureDir);
			return false;
		}
		
		// Files that are not feature ini files, or that cannot be parsed, are dropped one by one,
		// so init can succeed with an empty list.
		bRet = loadIniFeatures(listFiles);
		if (!bRet) {
			LogWriter.getInst().WriteLog("[error] FeatureScanner::init, loadIniFeatures failed, path:" + strIniFeatureDir);
			return false;
		}

		mbInit = true;
		
		return true;
	}
	
	/**
	 * Returns the first record whose signature MD5 equals the argument ignoring case, or null for
	 * null, empty or unmatched input; list order decides between duplicates.
	 */
	public synchronized IniModel matchSignMd5(String strSignMd5) {
		if (strSignMd5 == null || strSignMd5.isEmpty()) {
			return null;
		}
		
		for (IniModel model : mIniList) {
			if (model.getSignMd5() != null && model.getSignMd5().equalsIgnoreCase(strSignMd5)) {
				return model;
			}
		}
		return null;
	}
	
	/**
	 * Uses the same comparison as matchSignMd5 but collects every match. The list is created
	 * lazily, so no match yields null rather than an empty list.
	 */
	public synchronized List<IniModel> matchSignMd5Ex(String strSignMd5) {
		if (strSignMd5 == null || strSignMd5.isEmpty()) {
			return null;
		}
		
		List<IniModel> listModels = null;
		for (IniModel model : mIniList) {
			if (model.getSignMd5() != null && model.getSignMd5().equalsIgnoreCase(strSignMd5)) {
				if (listModels == null) {
					listModels = new ArrayList<IniModel>();
				}
				listModels.add(model);
			}
		}
		return listModels;
	}
	
	/**
	 * Returns the first record that fits the scan type, or null when not initialised, when the
	 * type is unknown, or when the package is null or empty.
	 */
	public synchronized IniModel scanFeature(int nScanType, String strPkgName, 
						String strVer, String strCertMd5) {
		if (!mbInit ||
			(nScanType != (SCAN_TYPE_FULL_MATCH) 
				&& nScanType != (SCAN_TYPE_PART_MATCH)) 
			|| strPkgName == null || strPkgName.isEmpty()) {
			return null;
		}
		
		for (IniModel model : mIniList) {
			if (nScanType == SCAN_TYPE_FULL_MATCH) {	// 全匹配
				// Full match needs both version and certificate. When either is missing the call
				// returns null on the first record, and an empty list falls through to the same
				// null.
				if (strVer == null || "".equals(strVer) || strCertMd5 == null || "".equals(strCertMd5)) {
					return null;
				}
				// Package is compared exactly, certificate MD5 ignoring case, and the version via
				// isBetweenVer, e.g. 5.2(120) fits a record spanning 5.0(100) to 5.3(130).
				if (strPkgName.equals(model.getPkgName()) 
						&& strCertMd5.equalsIgnoreCase(model.getCertMd5()) 
						&& isBetweenVer(strVer, model.getFirstVersion(), model.getLastVersion())) {
					return model;
				}
			} else if (nScanType == SCAN_TYPE_PART_MATCH) {	// 半匹配
				if (strPkgName.equals(model.getPkgName())) {
					return model;
				}
			} else {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * List form of scanFeature. It returns null for bad arguments, or for a missing version or
	 * certificate under full match. Otherwise it returns a possibly empty list of every fitting
	 * record, skipping any already present by equals.
	 */
	public List<IniModel> scanFeatureEx(int nScanType, String strPkgName, String strVer, String strCertMd5) {
		if (!mbInit || 
			(nScanType != (SCAN_TYPE_FULL_MATCH) && nScanType != (SCAN_TYPE_PART_MATCH)) || 
				strPkgName == null || strPkgName.isEmpty()) {
			return null;
		}
		
		List<IniModel> listRet = new ArrayList<IniModel>();
		for (IniModel model : mIniList) {
			if (nScanType == SCAN_TYPE_FULL_MATCH) {	// 全匹配
				if (strVer == null || "".equals(strVer) || strCertMd5 == null || "".equals(strCertMd5)) {
					return null;
				}
				if (strPkgName.equals(model.getPkgName()) && strCertMd5.equalsIgnoreCase(model.getCertMd5()) && isBetweenVer(strVer, model.getFirstVersion(), model.getLastVersion())) {
					if (!listRet.contains(model)) {
						listRet.add(model);
					}
				}
			} else if (nScanType == SCAN_TYPE_PART_MATCH) {	// 半匹配
				
				if (strPkgName.equals(model.getPkgName())) {
					if (!listRet.contains(model)) {
						listRet.add(model);
					}
				}
			}
		}
		return listRet;
	}

	/**
	 * Does nothing and reports success; the loaded list and the init flag stay as they are.
	 */
	public synchronized boolean uninit() {
		return true;
	}
	
	/**
	 * Versions take the form prefix(suffix); the suffix runs from after the first '(' up to but
	 * excluding the last character. If any of the three strings lacks '(' the result is false.
	 * Prefix and suffix are each checked on their own to lie within first and last inclusive, so
	 * 5.2(120) is inside 5.0(100)..5.3(130), but 5.2(140) is not because 140 exceeds 130.
	 */
	private boolean isBetweenVer(String ver, String firstVersion, String lastVersion) {
		int verDx = ver.indexOf("(");
		int ftVerDx = firstVersion.indexOf("(");
		int ltVerDx = lastVersion.indexOf("(");
		
		if (verDx != -1 && ftVerDx != -1 && ltVerDx != -1) {
			String verPrefix = ver.substring(0, verDx);
			String verSuffix = ver.substring(verDx + 1, ver.length() - 1);
		
			String ftPrefix = firstVersion.substring(0, ftVerDx);
			String ftSuffix = firstVersion.substring(ftVerDx + 1, firstVersion.length() - 1);
		
			String ltPrefix = lastVersion.substring(0, ltVerDx);
			String ltSuffix = lastVersion.substring(ltVerDx + 1, lastVersion.length() - 1);
		
			int fvCompValue = compareString(verPrefix, ftPrefix);
			int lvCompValue = compareString(verPrefix, ltPrefix);
		
			int fvsCompValue = compareString(verSuffix, ftSuffix);
			int lvsCompValue = compareString(verSuffix, ltSuffix);
		
			// Exact hit on both bounds at once, e.g. 123(456) against a range from 123(456) to
			// 123(456).
			if (fvCompValue == lvCompValue && lvCompValue == 0 
				&& fvsCompValue == lvsCompValue 
				&& lvsCompValue == 0) { // equal 123(456) (fisrtVersion=123(456))
				return true;
			}
		
			if ((fvCompValue >= 0 && lvCompValue <= 0
					|| fvCompValue >= 0 && lvCompValue <= 0) 
					&& (fvsCompValue >= 0 && lvsCompValue <= 0 
					|| fvsCompValue >= 0 && lvsCompValue <= 0)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Orders by length first and only then lexicographically, so digit strings without leading
	 * zeros compare as numbers: 10 is greater than 9.
	 */
	private int compareString(String str, String compareStr) {
		if (str.length() > compareStr.length()) {
			return 1;
		} else if (str.length() < compareStr.length()) {
			return -1;
		} else {
			return str.compareTo(compareStr);
		}
	}

	/**
	 * Clears previous features, then parses each valid file; it always returns true, and bad files
	 * are only printed or skipped.
	 */
	private boolean loadIniFeatures(List<String> listFiles) {
		mIniList.clear();
		
		for (String path : listFiles) {
			File file = new File(path);
			if (!file.exists() || !file.isFile() || !isIniFile(file.getName()) ) {
				System.out.println(file.getName() + " : file is not valided");
				continue;
			}
			
			IniModel model = readIniFile(file);
			if (model != null) {
				this.mIniList.add(model);
			}
		}
		
		return true;
	}
	
	/**
	 * Both the privacyDB_ prefix and the .ini suffix are required, and the check is
	 * case-sensitive.
	 */
	private boolean isIniFile(String fileName) {
		if (fileName.endsWith(SCAN_FILE_SUFFIX) && fileName.startsWith(SCAN_FILE_PREFIX)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Parses one ini file line by line into a model, or returns null if reading or parsing throws,
	 * for example when an id value is not an integer. Key lines count only after a [section]
	 * header. describe and operation values are stored per section name, while the other keys
	 * overwrite a single field, so their last occurrence wins.
	 */
	private IniModel readIniFile(File file) {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			IniModel model = new IniModel();
			model.setFilePath(file.getPath());
			
			reader = new BufferedReader(new FileReader(file));
			StringBuilder builder = new StringBuilder();
			
			String lineStr = null;
			String strCls = "";
			while ((lineStr = reader.readLine()) != null) {
				// Every line, comments included, is kept so the file can be rewritten whole below,
				// with each line ending in \n.
				builder.append(lineStr + "\n");
				if (lineStr.length() == 0 || isNoteLine(lineStr)) { // 注释行或空行，直接跳过
					continue;
				}
				int nStart = lineStr.indexOf("[");
				int nEnd = -1;
				if (-1 != nStart) {
					nEnd = lineStr.indexOf("]", nStart);
				}
				// A header needs at least one character between the brackets; [] is not a section
				// and falls through to key handling.
				if(-1 != nEnd && nEnd > nStart + 1) { // 这是一个类名，记录下来
					strCls = lineStr.substring(nStart + 1, nEnd); 
					continue;
				} else if (strCls == null || strCls.isEmpty()) {
					continue;
				}
				
				// Keys are found by substring anywhere in the line and tested in this order, so a
				// line containing id= inside any value is taken as an id line.
				if (lineStr.contains("id=")) { // 标识的id
					String idStr = lineStr.substring(lineStr.indexOf("id=") + "id=".length());
					model.setId(Integer.parseInt(idStr));
					continue;
				}
				if (lineStr.contains("package=")) { 
					String pkgName = lineStr.substring(lineStr.indexOf("package=") + "package=".length());
					model.setPkgName(pkgName);
					continue;
				}
				if (lineStr.contains("appname=")) { 
					String label = lineStr.substring(lineStr.indexOf("appname=") + "appname=".length());
					model.setLabel(label);
					continue;
				}
				if (lineStr.contains("lastVersion=")) { // 最后版本
					String lastVersion = lineStr.substring(lineStr.indexOf("lastVersion=") + "lastVersion=".length());
					model.setLastVersion(lastVersion);
					continue;
				}
				if (lineStr.contains("certMd5=")) {
					String certMd5 = lineStr.substring(lineStr.indexOf("certMd5=") + "certMd5=".length());
					model.setCertMd5(certMd5);
					continue;
				}
				if (lineStr.contains("signMd5=")) {
					String signMd5 = lineStr.substring(lineStr.indexOf("signMd5=") + "signMd5=".length());
					model.setSignMd5(signMd5);
					continue;
				}
				if (lineStr.contains("md5=")) {
					String fileMd5 = lineStr.substring(lineStr.indexOf("md5=") + "md5=".length());
					model.setFileMd5(fileMd5);
					continue;
				}
				if (lineStr.contains("fisrtVersion=") || lineStr.contains("firstVersion=")) { // 两种拼写等长
					// Both spellings are 13 characters long, so the value starts 13 characters
					// after the first fi, which holds when the key opens the line.
					String firstVersion = lineStr.substring(lineStr.indexOf("fi") + "fisrtVersion=".length());
					model.setFirstVersion(firstVersion);
					continue;
				}
				if (lineStr.contains("describe=")) {
					String strDesc = lineStr.substring(lineStr.indexOf("describe=")
							+ "describe=".length());
					model.setDesc(strCls, strDesc);
					continue;
				}
				if (lineStr.contains("operation=")) {
					String strOp = lineStr.substring(lineStr.indexOf("operation=")
							+ "operation=".length());
					model.setOperation(strCls, strOp);
					continue;
				}
			}
			
			// 将拼写错误的键名改正后写回文件
			String content = builder.toString();
			// Only files containing the misspelled key are rewritten; the writer is closed, and so
			// flushed, in the finally block.
			if (content.contains("fisrtVersion")) {
				writer = new BufferedWriter(new FileWriter(file));
				writer.write(content.replace("fisrtVersion", "firstVersion"));
			}
			
			return model;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				} 
				
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	/**
	 * A comment line is one whose first backslash-semicolon pair has only spaces before it. Lines
	 * with no such pair, or with other characters first, are not comments.
	 */
	private boolean isNoteLine(String strLine) {
		if (strLine == null || strLine.isEmpty()) {
			return false;
		}
		
		int nPos = strLine.indexOf("\\;");
		if (-1 == nPos) {
			return false;
		} else if (nPos == 0) {
			return true;
		}
		boolean bAllSpace = true;
		for (int i = 0; i < nPos; ++i) {
			char c = strLine.charAt(i);
			if (c != ' ') {
				bAllSpace = false;
				break;
			}
		}
		return bAllSpace;
	}
}
