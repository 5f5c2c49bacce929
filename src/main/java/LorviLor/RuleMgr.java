/*
 * Loads match rules from a text file, one per line, into a singleton, and reports which rules
 * match a given method-sequence string. Each line holds two to four fields split on |: category,
 * rule pattern, an optional description and an optional integer proposal. init must succeed before
 * matchRules, which returns null until then. A rule's *-separated pieces are cached on first use
 * in isMatch and then matched in order against the sequence.
 */
package LorviLor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RuleMgr 
{
	//规则文件中的分隔符：
	//规则单元之间：|
	//规则单元内子规则之间：*
	public static final String RULE_INTERVAL_SIGN = "\\|";
	/**
	 * Regex-escaped form for split; SUB_RULE_INTERVAL_LITERAL is the literal used for
	 * startsWith/endsWith.
	 */
	public static final String SUB_RULE_INTERVAL_SIGN = "\\*";
	public static final String SUB_RULE_INTERVAL_LITERAL = "*";
	/**
	 * Upper bound on fields per line; fewer than 2 or more than 4 makes lineParser fail.
	 */
	public static final int SINGLE_RULE_DATA_COUNT = 4;
	/**
	 * Non-static inner class, so each RuleInfo belongs to the RuleMgr that created it; mstrDesc
	 * stays null and mnProposal 0 when their fields are absent.
	 */
	public class RuleInfo
	{
		//规则数据
		public String mstrCategory;
		public String mstrRule;
		public String mstrDesc;
		public int mnProposal;
		
		//缓存规则数据
		public String[] marraySubRules;
		/**
		 * True when the rule does not begin with *, so the first piece must match at index 0;
		 * mbMatchEnd does the same for a rule that does not end with *.
		 */
		public boolean mbZeroStart;
		public boolean mbMatchEnd;
	}
	private List<RuleInfo> mlistRuleInfos;
	
	private boolean mbInit = false;
	private static RuleMgr sRuleMgr = null;
	public static synchronized RuleMgr getInst()
	{
		if( null == sRuleMgr )
		{
			sRuleMgr = new RuleMgr();
		}
		return sRuleMgr;
	}
	
	public RuleMgr()
	{
		mlistRuleInfos = new ArrayList<RuleInfo>();
	}
	
	/**
	 * A failed load leaves mbInit false, so a later call loads the file again into an emptied list.
	 */
	public synchronized boolean init(String strRuleIniPath)
	{
		// Once loaded, later calls return true without reading the file, and uninit leaves mbInit
		// set. A file with no non-empty lines returns true with an empty list.
		if( mbInit )
		{
			return true;
		}
		mbInit = true;
		mlistRuleInfos.clear();
		
		try( BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(strRuleIniPath))) )
		{
			String str;
			while( ( str = br.readLine() ) != null )
			{
				if( str.isEmpty() )
				{
					continue;
				}
				
				mbInit = lineParser(str);
				if( !mbInit )
				{
					LogWriter.getInst().WriteLog("[error] RuleMgr::init, lineParser failed, path:" + strRuleIniPath + "str:" + str);
					break;
				}
			}
		}
		catch(Exception e)
		{
			// Read errors end up here, as does a non-numeric proposal field, which makes
			// Integer.parseInt throw.
			e.printStackTrace();
			LogWriter.getInst().WriteLog("[error] RuleMgr::init, path:" + strRuleIniPath + "e:" + e.toString() );
			mbInit = false;
		}
		
		return mbInit;
	}
	
	/**
	 * Returns the shared RuleInfo objects in file order: an empty list when none match, and null
	 * before a successful init or for null or empty input.
	 */
	public synchronized List<RuleInfo> matchRules(String strMthSeq)
	{
		if( !mbInit )
		{
			return null;
		}
		
		if( strMthSeq == null ||
				strMthSeq.isEmpty() )
		{
			return null;
		}
		
		List<RuleInfo> listInfos = new ArrayList<RuleMgr.RuleInfo>();
		for(RuleInfo info :mlistRuleInfos)
		{
			if( isMatch(strMthSeq, info) )
			{
				listInfos.add(info);
			}
		}
		return listInfos;
	}
	
	public synchronized boolean uninit()
	{
		return true;
	}
	
	//按 * 分隔的子规则依次匹配；规则不以 * 开头时须从头匹配，不以 * 结尾时须匹配到末尾
	private boolean isMatch(String strMthSeq, RuleInfo info)
	{
		if( strMthSeq == null ||
				strMthSeq.isEmpty() )
		{
			return false;
		}
		
		if( null == info )
		{
			return false;
		}
		
		if( info.marraySubRules == null )
		{
			// The cache is filled under the matchRules lock. split drops trailing empty strings,
			// so "a*" gives [a] and a rule made only of * gives an empty array, which never
			// matches; a leading * gives an empty first piece that matches at nStart.
			info.marraySubRules = info.mstrRule.split(SUB_RULE_INTERVAL_SIGN);
			info.mbZeroStart = !info.mstrRule.startsWith(SUB_RULE_INTERVAL_LITERAL);
			info.mbMatchEnd = !info.mstrRule.endsWith(SUB_RULE_INTERVAL_LITERAL);
		}
		
		if( info.marraySubRules == null ||
				info.marraySubRules.length == 0 )
		{
			return false;
		}
		
		int nStart = 0;
		int nPos = 0;
		boolean bRet = true;
		String str;
		int nCount = info.marraySubRules.length;
		int nLen = strMthSeq.length();
		for(int nIdx = 0; nIdx < nCount; nIdx++)
		{
			str = info.marraySubRules[nIdx];
			// Sub-rules must appear in order without overlap; e.g. rule "x*y" on "xzy": x at 0,
			// search for y from 1 finds 2, end 3 equals length, so it matches. An end-anchored last
			// sub-rule is taken at its last occurrence, the only one that can end the sequence.
			nPos = ( ( nCount - 1 == nIdx ) && info.mbMatchEnd ) ? strMthSeq.lastIndexOf(str) : strMthSeq.indexOf(str, nStart);
			// nPos < nStart catches a lastIndexOf hit that overlaps earlier pieces; e.g. rule
			// "ab*b" on "ab": ab ends at 2, the last b is at 1, so there is no match.
			if( -1 == nPos || nPos < nStart )
			{
				bRet = false;
				break;
			}
			nStart = nPos + str.length();
			
			// E.g. rule "x*y" on "axy" finds x at 1 and fails here. A rule with no * is anchored
			// at both ends, so "abc" matches only a sequence equal to "abc".
			if( ( nIdx == 0 ) &&
					info.mbZeroStart &&
					( nPos != 0 ) )
			{
				bRet = false;
				break;
			}
			
			if( ( nCount - 1 == nIdx ) &&
					info.mbMatchEnd &&  
					( nStart != nLen ) )
			{
				bRet = false;
				break;
			}
		}
		
		return bRet;
	}
	
	private boolean lineParser(String strLine)
	{
		// RULE_INTERVAL_SIGN is a regex that matches the pipe literally; trailing empty fields are
		// dropped before the count is checked.
		String[] arrayStr = strLine.split(RULE_INTERVAL_SIGN);
		if( arrayStr == null ||
				arrayStr.length < 2 ||
				arrayStr.length > SINGLE_RULE_DATA_COUNT )
		{
			return false;
		}
		
		RuleInfo info = new RuleInfo();
		info.mstrCategory = arrayStr[0];
		info.mstrRule = arrayStr[1];
		if( arrayStr.length > 2 )
		{
			info.mstrDesc = arrayStr[2];
		}
		if( arrayStr.length > 3 )
		{
			info.mnProposal = Integer.parseInt(arrayStr[3]);
		}
		
		if( info.mstrCategory.isEmpty() ||
				info.mstrRule.isEmpty() )
		{
			return false;
		}

		if( !mlistRuleInfos.contains(info) )
		{
			mlistRuleInfos.add(info);
		}
		return true;
	}
}
