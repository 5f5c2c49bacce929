/*
 * Scans a smali directory, parses each file with FileParser and keeps the parsed files for lookups
 * of class names and of classes implementing an interface. It also builds caller chains for a
 * method prototype by walking the static mFileHashs map, which maps each method to the methods
 * that call it, depth first. startScan must run before isClassExist, getImplClasses and
 * getClsByIntentFilter, because they only loop up to the file count it sets. getCallerSequences
 * clears and refills one shared list and returns that same list.
 */
package LorviLor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SmaliFileMgr {
	
	/**
	 * Pairs a file's path, relative to the scanned directory, with the parser that read it.
	 */
	private class FileInfo
	{
		String strRelativePath;
		FileParser fileParser;
	}
	/**
	 * Joins the entries of a caller chain; isSmaliMethodRecursion also wraps entries in it to
	 * match whole names.
	 */
	public static  String INVOKE_SIGN = ","; //调用序列中的分隔符
	/**
	 * Each entry is one chain: the direct caller first, then that caller's caller, and so on, with
	 * an optional stop marker at the end. The queried method itself is not included.
	 */
	private List<String> mMethodSeqs;  //list保存调用的方法序列
	private List<FileInfo> mFileInfos; //list保存smali文件的节点
	/**
	 * Static and shared by all instances; each value is read as a List<String> of caller
	 * prototypes. Nothing in this class fills it.
	 */
	public static Hashtable mFileHashs = new Hashtable(); //hashmap map[key]=value key-方法  value-调用该方法的方法列表
	public static ArrayList<String> mApiNames = new ArrayList<String>();
	/**
	 * Set by startScan; the query loops stop at this count, so they see nothing before a scan.
	 */
	private int mListSize = 0;
	/**
	 * A value of -1 turns the depth limit off.
	 */
	private int mnMaxRecursionLevel = APkParserMgr.MAX_RECURSION_LEVEL;
	
	public SmaliFileMgr(int nMaxRecursionLevel)
	{
		mnMaxRecursionLevel = nMaxRecursionLevel;
		mFileInfos = new ArrayList<SmaliFileMgr.FileInfo>();
		mMethodSeqs = new ArrayList<String>();
	}
		
	/**
	 * @param strSmaliDir 待扫描的smali文件路径
	 * @return 是否执行成功 smali文件的分析结果都放到了mFileInfos（list）中
	 * */
	public boolean startScan(String strSmaliDir)
	{
		EnumFiles enumFiles = new EnumFiles(); //文件搜索的类
		boolean bRet = enumFiles.SearchFiles(strSmaliDir); //搜索文件
		if (!bRet) //搜索失败
		{
			LogWriter.getInst().WriteLog("[error] EnumFiles::SearchFiles failed, SmaliDir:" + strSmaliDir);
			return bRet;
		}
		
		List<String> listFiles = enumFiles.getFileList();
		if (listFiles==null ) //搜索结果为空
		{
			LogWriter.getInst().WriteLog("[error] EnumFiles::SearchFiles succeed, but there are not files, SmaliDir:" + strSmaliDir);
			return false;
		}
		
		int nSize = listFiles.size();
		for (int nIdx=0; nIdx<nSize; nIdx++) //按照搜索到的smali文件路径
		{
			String strPath = listFiles.get(nIdx);
			FileInfo fileInfo = new FileInfo(); //文件信息的对象
			fileInfo.strRelativePath = strPath; //文件路径
			// String.replace removes every occurrence of the directory, so "/out/smali/a/B.smali"
			// under "/out/smali" becomes "/a/B.smali".
			fileInfo.strRelativePath = fileInfo.strRelativePath.replace(strSmaliDir, "");
			fileInfo.fileParser = new FileParser(); // FileParser对象，用于解析得到方法
			
			bRet = fileInfo.fileParser.parseFile(strPath);
			if ( !bRet)
			{
				LogWriter.getInst().WriteLog("[error] FileParser::parseFile failed, strPath:" + strPath);
				// Stops at the first file that fails; files parsed before it stay in mFileInfos
				// and false is returned.
				break;
			}
			
			mFileInfos.add(fileInfo); //将解析结果放到list中
		}
		
		mListSize = mFileInfos.size();
		
		// An empty search result still returns true, with zero files stored.
		return bRet;
	}
	
	/**
	 * 获取接收某广播且存在于smali文件中的接收者类名
	 */
	public List<String> getClsByIntentFilter(String strIntentFilter, List<ManifestParser.ReceiverInfo> listRevInfos)
	{
		if ( strIntentFilter==null ||strIntentFilter.isEmpty() )
		{
			// Returns null, not an empty list, both on bad input and when no receiver matches.
			return null;
		}
		
		if ( listRevInfos==null ||listRevInfos.isEmpty() )
		{
			return null;
		}
		
		List<String> listCls = null;
		for( ManifestParser.ReceiverInfo info : listRevInfos )
		{
			if ( info==null )
			{
				continue;
			}
			
			if ( info.mstrReceiverFullName==null || info.mstrReceiverFullName.isEmpty() )
			{
				continue;
			}
			
			if ( info.mlistIntentFilterNames==null || info.mlistIntentFilterNames.isEmpty() )
			{
				continue;
			}
			
			boolean bRet = false;
			for ( String str : info.mlistIntentFilterNames )
			{
				if ( str==null || str.isEmpty() )
				{
					continue;
				}
				
				if ( str.equals(strIntentFilter) )
				{
					bRet = true;
					break;
				}
			}
			
			// A receiver is kept only if one of its filter names matches exactly and its class is
			// among the parsed files.
			if ( bRet && isClassExist(info.mstrReceiverFullName) )
			{
				if (listCls == null)
				{
					listCls = new ArrayList<String>();
				}
				
				listCls.add(info.mstrReceiverFullName);
			}
		}
		
		return listCls;
	}
	
	public boolean isClassExist(String strClassName)
	{
		if (strClassName==null || strClassName.isEmpty())
		{
			return false;
		}
		
		FileInfo fileInfo = null;
		boolean bRet = false;
		// A linear exact-match scan that skips entries whose parse did not succeed.
		for (int nIdx=0; nIdx<mListSize; nIdx++)
		{
			fileInfo = mFileInfos.get(nIdx);
			
			if (fileInfo==null)
			{
				continue;
			}
			
			if (fileInfo.fileParser==null)
			{
				continue;
			}
			
			if (FileParser.PARSER_STATUS_SUCCEED != fileInfo.fileParser.getParserStatus())
			{
				continue;
			}
			
			String strCls = fileInfo.fileParser.getClsName();
			if (strCls==null || strCls.isEmpty())
			{
				continue;
			}
			
			if (strClassName.equals(strCls))
			{
				bRet = true;
				break;
			}
		}
		
		return bRet;
	}
	
	public List<String> getImplClasses(String strInterface)
	{
		List<String> arrayImplCls = new ArrayList<String>();
		
		FileInfo fileInfo = null;
		boolean bRet = true;
		for (int nIdx=0; nIdx<mListSize; nIdx++)
		{
			fileInfo = mFileInfos.get(nIdx);
			
			// Unlike isClassExist, any bad entry aborts the whole query with null; an empty list
			// means no class implements the interface.
			if (fileInfo==null)
			{
				bRet = false;
				break;
			}
			
			if (fileInfo.fileParser==null)
			{
				bRet = false;
				break;
			}
			
			if (FileParser.PARSER_STATUS_SUCCEED != fileInfo.fileParser.getParserStatus())
			{
				bRet = false;
				break;
			}
			
			// 通过strInterface获取对应的子类
			boolean bImplCls = fileInfo.fileParser.isImplClass(strInterface);
			if (bImplCls)
			{
				String strCls = fileInfo.fileParser.getClsName();
				if (strCls==null || strCls.isEmpty())
				{
					bRet = false;
					break;
				}
				
				arrayImplCls.add(strCls);
			}
		}
		
		if (!bRet)
		{
			return null;
		}
		
		return arrayImplCls;
	}
	
	/**
	 * @param strMethodProto smali文件中方法的标志性签名（字符串）
	 * @return List<String> 调用序列 
	 * */
	public List<String> getCallerSequences(String strMethodProto)
	{
		// Clears the list that an earlier call returned, because the same list object is reused.
		reset();  //清空调用序列列表

		int nCurLevel = 0;
		String strCurCallerSequence = "";
		boolean bRet = Recursion(strMethodProto, strCurCallerSequence, nCurLevel);  //递归获取调用序列 recursion：递归
		if (!bRet)
		{
			return null;
		}
		
		return mMethodSeqs;
	}
	
	
	private boolean isReachMaxRecursionLevel(int nCurLevel)
	{
		// With a limit of 3, levels 0 to 2 expand their callers and level 3 stops with
		// ",[max_level(3)]".
		if (-1!=mnMaxRecursionLevel && nCurLevel>=mnMaxRecursionLevel)
		{
			return true;
		}
		
		return false;
	}
	
	private boolean Recursion(String strMethodProto, String strCurCallerSequence, int nCurLevel)
	{
		if (strMethodProto==null || strMethodProto.isEmpty() || strCurCallerSequence==null)
		{
			return false;
		}
		
		boolean bRec = false;
		boolean bRet = true;
		String strAddEnd = "";
		// Each caller is appended to the chain before the call, so one earlier copy of it is
		// enough to count as a loop.
		boolean bSmaliMethodRecursion = isSmaliMethodRecursion(strMethodProto, strCurCallerSequence); //如果跟着的方法已经在调用序列中出现两歌及其以上，说明出现死循环
		boolean bReachMaxRecursionLevel = isReachMaxRecursionLevel(nCurLevel);
		if (bSmaliMethodRecursion||bReachMaxRecursionLevel) //如果一个方法调用两次表示出现死循环 递归到最大深度
		{
			// When both conditions hold, the depth marker wins.
			if (bReachMaxRecursionLevel)
			{
				strAddEnd = String.format(",[max_level(%d)]", nCurLevel);
			}
			else if (bSmaliMethodRecursion)
			{
				strAddEnd = String.format(",[dead_loop(%d)]", nCurLevel);
			}
		}
		else
		{
			List<String> listMthProtos = null;
			if (mFileHashs.containsKey(strMethodProto)) {
				System.out.println("Processing...   "+strMethodProto+" 41.1010102%");
				listMthProtos = (List<String>)mFileHashs.get(strMethodProto);
			}
			else {
				listMthProtos = new ArrayList<String>();
			}
			
			// For these callback methods, the class's new-instance marker key is added as an extra
			// caller when the map has it, so the chain goes on from where the object is created.
			if (strMethodProto.endsWith(";->run()V")) { //线程
				String newMethod = strMethodProto.replace(";->run()V", ";-><kingsoft-new-instance>");
				if (!listMthProtos.contains(newMethod) && mFileHashs.containsKey(newMethod)) {
					listMthProtos.add(newMethod);
				}
			}
			if (strMethodProto.endsWith(";->onReceive(Landroid/content/Context;Landroid/content/Intent;)V")) { //广播
				String newMethod = strMethodProto.replace(";->onReceive(Landroid/content/Context;Landroid/content/Intent;)V", ";-><kingsoft-new-instance>");
				if (!listMthProtos.contains(newMethod) && mFileHashs.containsKey(newMethod)) {
					listMthProtos.add(newMethod);	
				}
			}
			if (strMethodProto.endsWith(";->doInBackground([Ljava/lang/Object;)Ljava/lang/Object;")) { 
				String newMethod = strMethodProto.replace(";->doInBackground([Ljava/lang/Object;)Ljava/lang/Object;", ";-><kingsoft-new-instance>");
				if (!listMthProtos.contains(newMethod) && mFileHashs.containsKey(newMethod)) {
					listMthProtos.add(newMethod);	
				}
			}		
			if (strMethodProto.endsWith(";->onPostExecute(Ljava/lang/Object;)V")) {
				String newMethod = strMethodProto.replace(";->onPostExecute(Ljava/lang/Object;)V", ";-><kingsoft-new-instance>");
				if (!listMthProtos.contains(newMethod) && mFileHashs.containsKey(newMethod)) {
					listMthProtos.add(newMethod);	
				}
			}
			if (strMethodProto.endsWith(";->onPreExecute()V")) {
				String newMethod = strMethodProto.replace(";->onPreExecute()V", ";-><kingsoft-new-instance>");
				if (!listMthProtos.contains(newMethod) && mFileHashs.containsKey(newMethod)) {
					listMthProtos.add(newMethod);	
				}
			}
			// onCreate gets two extra callers: the class's startActivity entry and its const-class
			// marker key.
			if (strMethodProto.endsWith(";->onCreate(Landroid/os/Bundle;)V")) {
				String newMethod = strMethodProto.replace(";->onCreate(Landroid/os/Bundle;)V", ";->startActivity(Landroid/content/Intent;)V");
				if (!listMthProtos.contains(newMethod) && mFileHashs.containsKey(newMethod)) {
					listMthProtos.add(newMethod);	
				}
			}
			if (strMethodProto.endsWith(";->onCreate(Landroid/os/Bundle;)V")) {
				String newMethod = strMethodProto.replace(";->onCreate(Landroid/os/Bundle;)V", ";-><kingsoft-const-class>");
				if (!listMthProtos.contains(newMethod) && mFileHashs.containsKey(newMethod)) {
					listMthProtos.add(newMethod);	
				}
			}
			if (listMthProtos==null || listMthProtos.size()==0) //没有调用的方法
			{
				// No callers means the chain ended naturally, so it is stored without a marker.
				bRec = false;
			}
			else
			{
				bRec = true;

				// Only reached with a non-empty list, so RecursionCallers cannot return false for an
				// empty list here.
				bRet = RecursionCallers(listMthProtos, strCurCallerSequence, nCurLevel);  //如果有方法，接着递归调用
			}
		}
		
		// Only a chain that was not expanded further is stored. The top-level call has an empty
		// chain, so a method with no callers gives an empty result, not null.
		if (!bRec && bRet) //如果方法递归到上面条件中的任意一个 存入到调用序列
		{
			// 这里有两个情形：
			// 1. 确实为最后一个方法
			// 2. 递归到最大深度或者出现死循环
			if (!strCurCallerSequence.isEmpty() && !mMethodSeqs.contains(strCurCallerSequence+strAddEnd) )
			{
				mMethodSeqs.add(strCurCallerSequence+strAddEnd); //将后序方法存入到方法集合中
			}
		}
		
		return bRet;
	}
	
	private boolean isSmaliMethodRecursion(String strMthProto, String strSeq)  //判断一个方法如果出现两次就说明出现死循环
	{
		if (strMthProto==null || strMthProto.length()==0)
		{
			return false;
		}
		
		if (strSeq==null || strSeq.length()==0)
		{
			return false;
		}
		
		// Counts whole entries between INVOKE_SIGN separators, so a name inside another entry
		// does not count. For example, "A" in "A,B,A" gives 2 and in "A,BA" gives 1.
		String strEntries = INVOKE_SIGN + strSeq + INVOKE_SIGN;
		String strEntry = INVOKE_SIGN + strMthProto + INVOKE_SIGN;
		int nCount = 0;
		int nPos = -1;
		while(true)
		{
			nPos = strEntries.indexOf(strEntry, nPos+1);
			if (-1 == nPos)
			{
				break;
			}
			
			nCount++;
		}
		
		if (nCount > 1) //如果跟着的方法已经在调用序列中出现两歌及其以上，说明出现死循环
		{
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Returns false only on an empty list or a failing child. Recursion fails only for a null or
	 * empty prototype, so such a caller entry aborts the walk and getCallerSequences returns null.
	 */
	private boolean RecursionCallers(List<String> listMthProtos, String strCurCallerSequence, int nCurLevel)
	{
		if (listMthProtos==null || listMthProtos.size()==0)
		{
			return false;
		}
		
		boolean bRet = true;
		int nSize = listMthProtos.size();
		for (int nIdx=0; nIdx<nSize; nIdx++)  //循环当前的方法集合 一次调用递归
		{
			String strMethodProto = listMthProtos.get(nIdx);
			
			String strSequence = "";
			// The first caller starts the chain by itself; later callers are joined with
			// INVOKE_SIGN.
			if (strCurCallerSequence.isEmpty())
			{
				strSequence = strMethodProto;
			}
			else
			{
				strSequence = strCurCallerSequence + INVOKE_SIGN + strMethodProto;
			}
			
			int nNextLevel = nCurLevel + 1;
			bRet = Recursion(strMethodProto, strSequence, nNextLevel);
			if (!bRet)
			{
				LogWriter.getInst().WriteLog("[error] SmaliFileMgr::Recursion failed, mth:" + strMethodProto + ", cur_seq:" + strSequence);
				break;
			}
		}
		
		return bRet;
	}
	
	/**
	 * Empties the chain list before each new query.
	 */
	private void reset()
	{
		if (mMethodSeqs != null)
		{
			mMethodSeqs.clear();
		}
	}
}
