/*
 * Holds one entry of the feature database: id, file path, package, label, version range, three md5
 * values, and a describe and an operation string for each section. Fields start null or zero until
 * the setters fill them. Both maps are keyed by section name, so a repeated section replaces the
 * earlier value. isDescRoughMatch compares the describe map against whether a new result has a
 * describe.
 */
package model;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the feature database: a privacyDB_*.ini report as FeatureScanner.readIniFile
 * reads it, with the describe and operation values of each section.
 */
public class IniModel {
	private int mnId;
	private String mstrFilePath;
	private String mstrPkgName;
	private String mstrLabel;
	private String mstrFirstVersion;
	private String mstrLastVersion;
	private String mstrCertMd5;
	private String mstrSignMd5;
	private String mstrFileMd5;
	/**
	 * Section name to describe text; a section absent here counts as having no describe.
	 */
	private Map<String, String> mmapDescs = new HashMap<String, String>();
	private Map<String, String> mmapOperations = new HashMap<String, String>();
	
	public int getId() {
		return mnId;
	}
	
	public void setId(int nId) {
		mnId = nId;
	}
	
	public String getFilePath() {
		return mstrFilePath;
	}
	
	public void setFilePath(String strFilePath) {
		mstrFilePath = strFilePath;
	}
	
	public String getPkgName() {
		return mstrPkgName;
	}
	
	public void setPkgName(String strPkgName) {
		mstrPkgName = strPkgName;
	}
	
	public String getLabel() {
		return mstrLabel;
	}
	
	public void setLabel(String strLabel) {
		mstrLabel = strLabel;
	}
	
	public String getFirstVersion() {
		return mstrFirstVersion;
	}
	
	public void setFirstVersion(String strFirstVersion) {
		mstrFirstVersion = strFirstVersion;
	}
	
	public String getLastVersion() {
		return mstrLastVersion;
	}
	
	public void setLastVersion(String strLastVersion) {
		mstrLastVersion = strLastVersion;
	}
	
	public String getCertMd5() {
		return mstrCertMd5;
	}
	
	public void setCertMd5(String strCertMd5) {
		mstrCertMd5 = strCertMd5;
	}
	
	public String getSignMd5() {
		return mstrSignMd5;
	}
	
	public void setSignMd5(String strSignMd5) {
		mstrSignMd5 = strSignMd5;
	}
	
	public String getFileMd5() {
		return mstrFileMd5;
	}
	
	public void setFileMd5(String strFileMd5) {
		mstrFileMd5 = strFileMd5;
	}
	
	/**
	 * A later call for the same section overwrites the earlier describe.
	 */
	public void setDesc(String strSection, String strDesc) {
		mmapDescs.put(strSection, strDesc);
	}
	
	public void setOperation(String strSection, String strOperation) {
		mmapOperations.put(strSection, strOperation);
	}
	
	/**
	 * True when whether this entry holds a non-empty describe for the category equals bHaveDesc.
	 */
	public boolean isDescRoughMatch(String strCategory, boolean bHaveDesc) {
		// E.g. describe "old ad" with bHaveDesc true gives true, a missing or empty describe with
		// bHaveDesc false gives true, and any other pairing gives false.
		String strDesc = mmapDescs.get(strCategory);
		boolean bEntryHaveDesc = strDesc != null && !strDesc.isEmpty();
		return bEntryHaveDesc == bHaveDesc;
	}
}
