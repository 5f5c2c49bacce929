/*
 * Reads the manifest of a decoded apk folder once, in the constructor, and keeps the package name,
 * label, version code and name, permission list and broadcast receivers for the getters. The
 * constructor parses AndroidManifest.xml with the JDK DOM parser. For a version value the manifest
 * lacks, it falls back to apktool.yml. It resolves a @string label through the strings file and
 * turns each receiver's name into a smali class name relative to the package. An exception stops
 * the reading where it happened and is logged through the shared LogWriter, so fields read before
 * it keep their values and the rest stay null or empty.
 */
package LorviLor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the AndroidManifest.xml of a folder apktool decoded an apk into. A folder without a
 * manifest (a failed decode) gives null values and empty lists.
 */
public class ManifestParser {
	/**
	 * Added after the declared permissions even when the manifest declares none, so a fully parsed
	 * manifest never gives an empty list. A missing manifest, or an exception before that step,
	 * leaves it out.
	 */
	public static final String NULL_PERMISSION = "null";	// api.txt 中不需要权限的api所标的权限
	
	/**
	 * Non-static inner class, so an instance needs an enclosing parser; the constructor fills one
	 * per receiver element.
	 */
	public class ReceiverInfo {
		public String mstrReceiverFullName;		// smali中的类名, 如 Lcom/example/Receiver;
		/**
		 * Action names from every action element under the receiver, in document order with
		 * duplicates kept; empty for a receiver with no intent filter.
		 */
		public List<String> mlistIntentFilterNames = new ArrayList<String>();
	}
	
	/**
	 * Base folder for the manifest, strings.xml and apktool.yml lookups.
	 */
	private String mstrDecodedDir;
	private String mstrPkgName;
	private String mstrLabel;
	private String mstrVersionCode;
	private String mstrVersionName;
	/**
	 * Declared permissions in first-seen order without duplicates, then NULL_PERMISSION.
	 */
	private List<String> mlistPermissions = new ArrayList<String>();
	private List<ReceiverInfo> mlistReceiverInfos = new ArrayList<ReceiverInfo>();
	
	public ManifestParser(String strDecodedDir) {
		mstrDecodedDir = strDecodedDir;
		File file = new File(strDecodedDir, "AndroidManifest.xml");
		// A missing manifest returns at once, leaving every field null and both lists empty.
		if (!file.isFile()) {
			LogWriter.getInst().WriteLog("[error] ManifestParser, manifest is not exist, dir:" + strDecodedDir);
			return;
		}
		
		try {
			Element manifest = parseXml(file).getDocumentElement();
			// Read without the helper, so a manifest lacking the attribute gives an empty string,
			// not null.
			mstrPkgName = manifest.getAttribute("package");
			// The factory is left namespace-unaware, so "android:versionCode" is matched as a
			// literal attribute name, prefix included.
			mstrVersionCode = getAttribute(manifest, "android:versionCode");
			mstrVersionName = getAttribute(manifest, "android:versionName");
			// apktool 2.x 把版本号移到了 apktool.yml
			if (mstrVersionCode == null || mstrVersionName == null) {
				// The yml only fills a value that is still null, so manifest values win; e.g.
				// versionCode 3 in the manifest and 9 in the yml gives 3.
				readApktoolYml();
			}
			
			// getElementsByTagName searches all descendants; only the first application element
			// supplies the label.
			NodeList listApps = manifest.getElementsByTagName("application");
			if (listApps.getLength() > 0) {
				mstrLabel = getLabel(getAttribute((Element)listApps.item(0), "android:label"));
			}
			
			NodeList listPermissions = manifest.getElementsByTagName("uses-permission");
			for (int nIdx = 0; nIdx < listPermissions.getLength(); nIdx++) {
				String strPermission = getAttribute((Element)listPermissions.item(nIdx), "android:name");
				// Keeps the first occurrence; e.g. READ_SMS, CAMERA, READ_SMS gives READ_SMS,
				// CAMERA.
				if (strPermission != null && !mlistPermissions.contains(strPermission)) {
					mlistPermissions.add(strPermission);
				}
			}
			mlistPermissions.add(NULL_PERMISSION);
			
			// Receivers are taken at any depth in document order; one without android:name gets a
			// null class name but is still added.
			NodeList listReceivers = manifest.getElementsByTagName("receiver");
			for (int nIdx = 0; nIdx < listReceivers.getLength(); nIdx++) {
				Element receiver = (Element)listReceivers.item(nIdx);
				ReceiverInfo info = new ReceiverInfo();
				info.mstrReceiverFullName = getClassName(getAttribute(receiver, "android:name"));
				// Collects actions across all intent filters of this receiver.
				NodeList listActions = receiver.getElementsByTagName("action");
				for (int n = 0; n < listActions.getLength(); n++) {
					String strAction = getAttribute((Element)listActions.item(n), "android:name");
					if (strAction != null) {
						info.mlistIntentFilterNames.add(strAction);
					}
				}
				mlistReceiverInfos.add(info);
			}
		} catch (Exception e) {
			// Parse and attribute errors land here alike; fields already set keep their values.
			e.printStackTrace();
			LogWriter.getInst().WriteLog("[error] ManifestParser failed, dir:" + strDecodedDir + ", e:" + e.toString());
		}
	}
	
	public String getPkgName() {
		return mstrPkgName;
	}
	
	public String getLabel() {
		return mstrLabel;
	}
	
	public String getVersionCode() {
		return mstrVersionCode;
	}
	
	public String getVersionName() {
		return mstrVersionName;
	}
	
	public List<String> getPermissionList() {
		return mlistPermissions;
	}
	
	public List<ReceiverInfo> getReceiverInfos() {
		return mlistReceiverInfos;
	}
	
	/**
	 * A new factory and builder per call, used for both the manifest and strings.xml.
	 */
	private Document parseXml(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}
	
	/**
	 * Turns DOM's empty-string result for a missing attribute into null, so callers can tell
	 * missing from empty.
	 */
	private String getAttribute(Element element, String strName) {
		return element.hasAttribute(strName) ? element.getAttribute(strName) : null;
	}
	
	/**
	 * Resolves @string/NAME from res/values/strings.xml; any other label is returned as it is.
	 */
	private String getLabel(String strLabel) throws Exception {
		// Null and literal labels pass through unchanged; only the @string/ prefix triggers a
		// lookup.
		if (strLabel == null || !strLabel.startsWith("@string/")) {
			return strLabel;
		}
		
		File file = new File(mstrDecodedDir, APkParserMgr.STRINGS_XML_FILE);
		if (!file.isFile()) {
			// An unresolvable reference gives null, not the raw @string/ text.
			return null;
		}
		String strName = strLabel.substring("@string/".length());
		NodeList listStrings = parseXml(file).getElementsByTagName("string");
		for (int nIdx = 0; nIdx < listStrings.getLength(); nIdx++) {
			Element element = (Element)listStrings.item(nIdx);
			// The first string element whose name matches wins; e.g. looking up app_name among
			// other and app_name returns the second one's text.
			if (strName.equals(element.getAttribute("name"))) {
				return element.getTextContent();
			}
		}
		return null;
	}
	
	/**
	 * ".Name" and "Name" are relative to the package; e.g. ".SmsReceiver" in com.example gives
	 * "Lcom/example/SmsReceiver;".
	 */
	private String getClassName(String strName) {
		if (strName == null || strName.isEmpty()) {
			return null;
		}
		// With package com.ex, ".Rel" becomes com.ex.Rel, "Short" (no dot) becomes com.ex.Short,
		// and "org.other.Full" is kept.
		if (strName.startsWith(".")) {
			strName = mstrPkgName + strName;
		} else if (!strName.contains(".")) {
			strName = mstrPkgName + "." + strName;
		}
		// Dots become slashes and the name is wrapped in L and ;, e.g. Lorg/other/Full;.
		return "L" + strName.replace('.', '/') + ";";
	}
	
	private void readApktoolYml() {
		List<String> listLines = Common.getLines(mstrDecodedDir + File.separator + "apktool.yml");
		// A null line list leaves both versions as they were.
		if (listLines == null) {
			return;
		}
		for (String strLine : listLines) {
			// Trimming lets the keys indented under versionInfo match; the first matching line for
			// each key wins.
			String str = strLine.trim();
			if (mstrVersionCode == null && str.startsWith("versionCode:")) {
				mstrVersionCode = getYmlValue(str);
			} else if (mstrVersionName == null && str.startsWith("versionName:")) {
				mstrVersionName = getYmlValue(str);
			}
		}
	}
	
	private String getYmlValue(String strLine) {
		// Everything after the first colon, trimmed; e.g. "versionCode: '42'" gives '42' with its
		// quotes at this point.
		String str = strLine.substring(strLine.indexOf(':') + 1).trim();
		// Strips one pair of matching outer quotes, so '42' becomes 42 and "1.2 beta" becomes 1.2
		// beta; a lone or mismatched quote is kept.
		if (str.length() >= 2 && (str.startsWith("'") || str.startsWith("\"")) && str.endsWith(str.substring(0, 1))) {
			str = str.substring(1, str.length() - 1);
		}
		return str;
	}
}
