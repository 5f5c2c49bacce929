/*
 * Holds one process-wide list of sensitive-app rules loaded from a file and tests a package name
 * and an app name against them. Each non-empty line is "pkgPattern|appPattern". Each pattern is
 * split on "*" into literal parts that must appear in order, and a leading or trailing "*" drops
 * the start or end anchor. isMatch is true as soon as any rule's package or app pattern matches.
 * Every public method synchronizes on the single instance.
 */
package LorviLor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SensitiveRuleMgr {
	public static final String S_RULE_INTERVAL_SIGN = "\\|";    //  分割规则
	public static final String SUB_S_RULE_INTERVAL_SIGN = "\\*";	//  分割子规则
	public static final String SUB_S_RULE_INTERVAL_LITERAL = "*";	//  分割子规则
	public static final int SINGLE_S_RULE_DATA_COUNT = 2;			// 单条规则的数量
	
	private List<SensitiveRuleInfo> mlistRuleInfos = new ArrayList<SensitiveRuleInfo>();
	private boolean mbInit;
	
	private static SensitiveRuleMgr sSensitiveRuleMgr = null;
	
	public static synchronized SensitiveRuleMgr getInst() {
		if(sSensitiveRuleMgr == null){
			sSensitiveRuleMgr = new SensitiveRuleMgr();
		}
		
		return sSensitiveRuleMgr;
	}
	
	/**
	 * mbInit is set before reading, so later calls return at once until uninit. A bad line stops
	 * loading, but rules already added stay in the list and false is returned.
	 */
	public synchronized boolean init(String strSensitiveRulePath) {
		if (mbInit) {
			return true;
		}
		mbInit = true;
		
		// 读文件
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(strSensitiveRulePath)))) {
			String str;
			while ((str = br.readLine()) != null) {
				if (str.isEmpty()) {
					continue;
				}
				
				// "a|" and "a|b|c" both fail, since split must give exactly two fields.
				mbInit = lineParser(str);
				if (!mbInit) {
					LogWriter.getInst().WriteLog("[error] SensitiveRuleMgr::init, lineParser failed, path:"+strSensitiveRulePath+"str:"+str);
					break;
				}
			}
		} catch (Exception e) {
			LogWriter.getInst().WriteLog("[error] SensitiveRuleMgr::init, path:"+strSensitiveRulePath+"e:"+e.toString());
			mbInit = false;
		}
		return mbInit;
	}
	
	public synchronized boolean isMatch(String strPkgName, String strAppName) {
		boolean bRet = false;
		// Within each rule the package pattern is tried before the app pattern.
		for (SensitiveRuleInfo info : mlistRuleInfos) {
			bRet = isMatchSign(strPkgName, info.msigPkgName); 
			if (bRet) {
				break;
			}
			
			bRet = isMatchSign(strAppName,info.msigAppName);
			if (bRet) {
				break;
			}
		}
		
		if (bRet) {
			LogWriter.getInst().WriteLog("[info] SensitiveRuleMgr.isMatch return true, pkgname:"+strPkgName+", appname:"+strAppName);
		}
		
		return bRet;
	}
	
	public synchronized void uninit() {
		mbInit = false;
		mlistRuleInfos.clear();
	}
	
	/**
	 * Example: "com.*.game" gives parts "com." and ".game", anchored at both ends. For
	 * "com.x.game", "com." is found at 0, so nStart is 4. ".game" is last found at 5, and nStart
	 * becomes 10, equal to the length, so it matches. For "com.game", ".game" is last found at 3,
	 * which is below 4, so it fails.
	 */
	private boolean isMatchSign(String strName, SigSensitiveRuleInfo info) {
		if (null == strName || strName.isEmpty() || null == info) {
			return false;
		}
		
		// A pattern of only "*" splits into no parts and so never matches.
		if (null == info.marraySubRules || 0 == info.marraySubRules.length) {
			return false;
		}
		
		int nStart = 0;
		int nPos = 0;
		boolean bRet = true;
		int nCount = info.marraySubRules.length;
		String str;
		int nLen = strName.length();
		
		for (int nIdx = 0; nIdx < nCount; ++nIdx) {
			str = info.marraySubRules[nIdx];
			// An end-anchored last part is taken at its last occurrence, the only one that can end
			// the name.
			nPos = ((nCount-1) == nIdx && info.mbMatchEnd) ? strName.lastIndexOf(str) : strName.indexOf(str, nStart);
			// nPos < nStart happens only on the lastIndexOf branch, when the last part's final
			// occurrence overlaps an earlier part.
			if (-1 == nPos || nPos < nStart) {
				bRet = false; //没有匹配的
				break;
			}
			
			nStart = nPos + str.length();
			if (0 == nIdx && info.mbZeroStart && nPos != 0) {
				bRet = false; //没有从头开始
				break;
			}

			if ((nCount-1) == nIdx && info.mbMatchEnd && nStart != nLen) {
				bRet = false; //没有到结尾
				break;
			}
		}
		
		return bRet;
	}
	
	private boolean lineParser(String strLine) {
		String[] arrayStr = strLine.split(S_RULE_INTERVAL_SIGN);
		if (arrayStr == null || arrayStr.length != SINGLE_S_RULE_DATA_COUNT) {
			return false;
		}
		
		SensitiveRuleInfo info = new SensitiveRuleInfo();
		info.msigPkgName = ruleParser(arrayStr[0]);
		info.msigAppName = ruleParser(arrayStr[1]);
		
		if (!mlistRuleInfos.contains(info)) {
			mlistRuleInfos.add(info);
		}
		return true;
	}
	
	/**
	 * A leading empty part from "*abc" is matched at once by indexOf, since an empty string is
	 * found at nStart.
	 */
	private SigSensitiveRuleInfo ruleParser(String strRule) {
		SigSensitiveRuleInfo info = new SigSensitiveRuleInfo();
		info.marraySubRules = strRule.split(SUB_S_RULE_INTERVAL_SIGN);
		info.mbZeroStart = !strRule.startsWith(SUB_S_RULE_INTERVAL_LITERAL);
		info.mbMatchEnd = !strRule.endsWith(SUB_S_RULE_INTERVAL_LITERAL);
		
		return info;
	}
	
	private class SensitiveRuleInfo{
		SigSensitiveRuleInfo msigPkgName;
		SigSensitiveRuleInfo msigAppName;
	}
	
	private class SigSensitiveRuleInfo{
		public String[] marraySubRules;
		public boolean mbZeroStart;
		public boolean mbMatchEnd;
	}
}
