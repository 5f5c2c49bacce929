/*
 * Reads one smali text file and records which methods reference which targets. While reading, each
 * invoke, new-instance, const-class or configured API-name line adds the current class->method as
 * a caller under a key in the table shared through SmaliFileMgr.mFileHashs, so every parser fills
 * the same table. The same pass keeps only keyword-bearing lines in a buffer, notes the first
 * class name, and records method start and end offsets in that buffer. parseFile must run before
 * isImplClass or queryCaller, which return false or null until a parse succeeds.
 */
package LorviLor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FileParser {
	public static String METHOD_START_SIGN_STR = ".method";	// 方法的起始符
	public static String METHOD_END_SIGN_STR = ".end method";		// 方法的结束符
	public static String METHOD_BELONG_TO_CLASS_SIGN = "->";	// 方法和所属类的标识
	public static String INTERFACE_IMPL_SIGN_STR = ".implements ";
	
	public static int PARSER_STATUS_UNKNOWN = 0;
	public static int PARSER_STATUS_SUCCEED = 1;
	public static int PARSER_STATUS_ERROR = -1;
	
	/**
	 * Offsets point into the filtered buffer, not into the file; the name is the text after the
	 * last space of the .method line.
	 */
	private class MethodInfo {
		public int 		mnStartPos = -1;
		public int		mnEndPos = -1;
		public String	mstrMthName = "";
	}
	
	/**
	 * Taken from the first non-empty line, from its first L through its first semicolon; until it
	 * is set, no method offsets are tracked.
	 */
	private String		mstrClsName = null;
	private String		mstrBuffer = null;
	/**
	 * After a successful parse this refers to the shared table, so it also holds callers from
	 * every file parsed so far.
	 */
	private Hashtable   mstrHashtb = null;
	private int 		mnParserStatus = PARSER_STATUS_UNKNOWN;
	private List<MethodInfo>	mlistMthInfos = new ArrayList<MethodInfo>();
	
	public boolean parseFile(String strPath) {
		boolean bRet = parseFileByPath(strPath);
		if (bRet) {
			mnParserStatus = PARSER_STATUS_SUCCEED;
		} else {
			mnParserStatus = PARSER_STATUS_ERROR;
		}
		return bRet;
	}
	
	public int getParserStatus() {
		return mnParserStatus;
	}

	public String getClsName() {
		return this.mstrClsName;
	}

	/**
	 * Substring search in the filtered buffer for .implements followed by the name, so a name that
	 * is a prefix of another interface name also matches.
	 */
	public boolean isImplClass(String strInterface) {
		if (mstrBuffer == null || strInterface == null || strInterface.isEmpty()) {
			return false;
		}
		String strFullSign = INTERFACE_IMPL_SIGN_STR + strInterface;
		if (-1 != mstrBuffer.indexOf(strFullSign)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the callers stored under the exact key, an empty list when the key is absent, or
	 * null before a successful parse. A found list is the one held in the shared table.
	 */
	public List<String> queryCaller(String strMothedProto) {
		if (mstrBuffer == null || strMothedProto.isEmpty()) {
			return null;
		}
		List<String> callers = new ArrayList<String>();
		
		if(mstrHashtb.containsKey(strMothedProto)) {
			callers = (List) mstrHashtb.get(strMothedProto);
		}
		
		return callers;
	}
	
	private boolean parseFileByPath(String strPath) {
		File file = new File(strPath);
		if (file.isDirectory() || !file.exists()) {
			return false;
		}
		
		StringBuffer buffer = new StringBuffer();//存储文件内的字符
		Hashtable fileHashs = SmaliFileMgr.mFileHashs;
		ArrayList<String> apiNames = SmaliFileMgr.mApiNames;
		
		String clsName = new String(); // smali的当前分析类名
		String mthName = new String(); // smali的当前方法名

		boolean bRet = true;
		try {
			int nLastLength = 0;
			boolean bEnterOneMothed = false;
			MethodInfo info = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			
			String str;
			while((str = reader.readLine()) != null) {
				// Offsets are measured against the buffer length before this line, and lines are
				// appended without separators.
				nLastLength = buffer.length();
				// 只读取需要的字段避免读取过多而耗费内存
				if (str.contains("invoke") || str.contains("method") || str.contains("class")
						|| str.contains(INTERFACE_IMPL_SIGN_STR)) {
					buffer.append(str);
				}
				
				// 记录类名
				if (str.contains("class") && str.startsWith(".class")) {
					// Takes the last space-separated token, e.g. .class public Lcom/a/B; gives
					// Lcom/a/B;.
					int idx = str.lastIndexOf(" ");
					if (idx > 0) {
						clsName = str.substring(idx+1); // 类名
					}
				}
				
				// 记录方法名
				if (str.contains("method")) {
					if (str.startsWith(".method")) {
						int idx = str.lastIndexOf(" ");
						if (idx > 0) {
							mthName = str.substring(idx+1);
						}
					}
					
					// Resets the name, so references after a method end are attributed to the
					// class with an empty method part.
					if (str.endsWith(".end method")) { // 方法结束，清空方法名
						mthName = "";
					}
				}
				
				// Hashtable  把api的被调者作为key，调者们作为value存储		
				if (str.contains("invoke")) {
					// The callee follows the last '}, ', e.g. invoke-virtual {v0}, La/B;->f(I)V
					// gives La/B;->f(I)V; lines without that marker are ignored.
					int idx = str.lastIndexOf("}, ");
					if (idx > 0) {
						String sig = str.substring(idx+3); // 被调者签名
						String caller = clsName + "->" + mthName; //调用者
						
						// 提取api签名方式1
						if (!sig.equals(caller))
							if (fileHashs.containsKey(sig)) { // 已有记录
								ArrayList list = (ArrayList)fileHashs.get(sig);
								if(!list.contains(caller)) { // 避免重复
									list.add(caller);
									fileHashs.put(sig, list);
								}
							}
							else {	// 不存在
								ArrayList list = new ArrayList();
								list.add(caller);
								fileHashs.put(sig, list);
							}
						
						// 提取api签名方式2，去除括号及括号里面的内容
						int parenIdx = sig.lastIndexOf("(");
						if (parenIdx > 0) {
							sig = sig.substring(0, parenIdx);
							
							if (!sig.equals(caller))
								if (fileHashs.containsKey(sig)) { // 已有记录
									ArrayList list = (ArrayList)fileHashs.get(sig);
									if(!list.contains(caller)) { // 避免重复
										list.add(caller);
										fileHashs.put(sig, list);
									}
								}
								else {	// 不存在
									ArrayList list = new ArrayList();
									list.add(caller);
									fileHashs.put(sig, list);
								}
						}
						
						
					}
				}
				// 收集 new-instance
				if (str.contains("new-instance")) {
					int idx = str.lastIndexOf(" ");
					if (idx > 0) {
						// Appends a fixed marker to the created type, so instance creation gets
						// its own key, distinct from calls.
						String sig = str.substring(idx+1) + "-><kingsoft-new-instance>"; // 被调者标识
						String caller = clsName + "->" + mthName; //调用者
							if (!sig.equals(caller))
								if (fileHashs.containsKey(sig)) { // 已有记录
									ArrayList list = (ArrayList)fileHashs.get(sig);
									if(!list.contains(caller)) { // 避免重复
										list.add(caller);
										fileHashs.put(sig, list);
									}
								}
								else {	// 不存在
									ArrayList list = new ArrayList();
									list.add(caller);
									fileHashs.put(sig, list);
								}
					}
				}
				// 收集 const-class
				if (str.contains("const-class")) {
					int idx = str.lastIndexOf(" ");
					if (idx > 0) {
						// Same scheme as new-instance, with a different fixed marker, so
						// class-literal loads have their own key.
						String sig = str.substring(idx+1) + "-><kingsoft-const-class>"; // 被调者标识
						String caller = clsName + "->" + mthName; //调用者
							if (!sig.equals(caller))
								if (fileHashs.containsKey(sig)) { // 已有记录
									ArrayList list = (ArrayList)fileHashs.get(sig);
									if(!list.contains(caller)) { // 避免重复
										list.add(caller);
										fileHashs.put(sig, list);
									}
								}
								else {	// 不存在
									ArrayList list = new ArrayList();
									list.add(caller);
									fileHashs.put(sig, list);
								}
					}
				}
				
				// Any line containing a configured API name as a substring adds the current caller
				// under that name.
				for(String apiname : apiNames) { // 核心类api及其调者
					if (str.contains(apiname)) {
						if (fileHashs.containsKey(apiname)) { // 已有记录
							ArrayList list = (ArrayList)fileHashs.get(apiname);
							if(!list.contains(clsName + "->" + mthName)) { // 避免重复
								list.add(clsName + "->" + mthName);
								fileHashs.put(apiname, list);
							}
						}
						else {	// 不存在
							ArrayList list = new ArrayList();
							list.add(clsName + "->" + mthName);
							fileHashs.put(apiname, list);
						}
					}
				}
				
				if (str.isEmpty()) {
					continue;
				}
				// Positions are tracked only once the class name is known; the first non-empty
				// line always goes to the else branch.
				if (mstrClsName != null) {
					if (bEnterOneMothed) { // 已进入方法内代码
						int nMothedSignEnd = str.indexOf(METHOD_END_SIGN_STR);
						if (-1 != nMothedSignEnd) { // 结束sign
							// An end marker without a recorded start or method name fails the
							// whole parse.
							if (null == info || -1 == info.mnStartPos 
									|| info.mstrMthName.isEmpty()) {
								bRet = false;
								break;
							}
							bEnterOneMothed = false;
							// Points at the last character of .end method; e.g. a buffer length of
							// 40 before the line and the marker at index 0 give 40 + 0 + 11 - 1 =
							// 50.
							info.mnEndPos = nLastLength + nMothedSignEnd 
									+ METHOD_END_SIGN_STR.length() - 1;
							mlistMthInfos.add(info);
							continue;
						}
					} else { // 寻找起始sign
						int nMothedSignStart = str.indexOf(METHOD_START_SIGN_STR);
						// Only .method at the very start of a line opens a method. The start
						// offset is one before the line's first character in the buffer, e.g. 19
						// when the buffer held 20 characters.
						if (nMothedSignStart == 0) {
							info = new MethodInfo();
							info.mnStartPos = nLastLength + nMothedSignStart - 1;
							info.mstrMthName = getMothedName(str);
							if (info.mstrMthName.isEmpty()) {
								bRet = false;
								break;
							}
							
							bEnterOneMothed = true;
							continue;
						}
					}
				} else { // 无类名，则读取类名
					// 提取类名，第一个L开头，第一个";"结束，substr
					int nStart = str.indexOf('L');
					int nEnd = str.indexOf(';');
					// A first non-empty line without both L and ';' fails the parse.
					if (-1 == nStart || -1 == nEnd) {
						bRet = false;
						break;
					} else {
						mstrClsName = str.substring(nStart, nEnd + 1);
						if (mstrClsName == null || mstrClsName.length() == 0) {
							bRet = false;
							break;
						}
						continue;
					}
				}
			}
			
			reader.close();
		} catch(Exception e) {
			e.printStackTrace();
			LogWriter.getInst().WriteLog("[error] FileParser::parseFileByPath, path:" + strPath
							+ "e:" + e.toString());
			bRet = false;
		}
		
		// The buffer and table reference are set only on success; on failure, entries already
		// added to the shared table remain.
		if (bRet) {
			mstrBuffer = buffer.toString();
			mstrHashtb = fileHashs;
		}
		return bRet;
	}
	
	/**
	 * Returns the text after the last space, e.g. .method public f(I)V gives f(I)V. A line with no
	 * space, or whose only space is at index 0, yields an empty name.
	 */
	private String getMothedName(String strLine) {
		String strMthName = "";
		int nLastSpacePos = 0;
		int nPos = -1;
		
		while (true) {
			nPos = strLine.indexOf(" ", nPos + 1);
			if (-1 == nPos) {
				if (nLastSpacePos > 0) {
					strMthName = strLine.substring(nLastSpacePos + 1);
				}
				break;
			} else {
				nLastSpacePos = nPos;
			}
		}
		return strMthName;
	}
}
