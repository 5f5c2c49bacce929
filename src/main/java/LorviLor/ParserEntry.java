/*
 * Command-line entry point that picks one of five modes from the argument count and, for some
 * counts, a case-insensitive first-argument flag: API list generation, sample selection,
 * error-rule selection, APK scanning or the plain parser run. Most modes resolve the directory
 * holding the running code with getCurDir and open the shared LogWriter log there. They then take
 * a manager through init, its start call and uninit, and close the log. The two public static
 * flags and the ApkInfoCfg singleton are process-wide state set before a run starts. An argument
 * shape that matches no mode, or an empty current directory, ends at the usage listing.
 */
package LorviLor;

import SelsaNex.SelsaNexMgr;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class ParserEntry 
{

    /**
     * Set to true here only in selectErrRule, before SelsaNexMgr is initialized and the parse
     * starts, and not reset afterwards.
     */
    public static boolean sbSelectErrRule = false;
    /**
     * Set to true in the 7-argument file form and the 8-argument form, each time just before
     * ApkInfoCfg is initialized with the analysis name files.
     */
    public static boolean sbOnlyAnalyzedMatch = false;
    /**
     * Resolved against the code's directory in callSampleSelect and passed to
     * SampleSelectMgr.selectSample as the list file.
     */
    private static String APP_LIST_FILE = "applist.txt";
	/**
	 * Dispatch is on args.length first; within a count only the known flags are checked, and any
	 * other first argument is taken as the APK path. Each branch returns only when getCurDir gives
	 * a non-empty directory, otherwise control falls through to the usage listing at the end.
	 * Integer.parseInt on a start id, recursion level or flag that is not a number throws
	 * NumberFormatException out of main.
	 */
	public static void main(String[] args) 
	{
		if( 3 == args.length )
		{
			// -api and -select skip the getCurDir check; callSampleSelect resolves the directory
			// itself.
			if( args[0].equalsIgnoreCase("-api") )
			{
				generateApiTxt(args[1], args[2]);
				return;
			}
			else if( args[0].equalsIgnoreCase("-select") )
			{
				callSampleSelect(args[1], args[2]);
				return;
			}
			else
			{
				//[apk_path] [out_dir] [start_id]
				String strDir = getCurDir();
				if( strDir.length() > 0 )
				{
					System.out.println("cur_dir:" + strDir);
					System.out.println("usage  : java -jar lorvilor.jar [apk_path] [report_dir] [start_id]");
					// Positions differ from run's parameter order: args[1] is the report directory
					// and the code's own directory is the evaluation path; no feature directory or
					// author, and the default recursion limit.
					run(args[0], strDir, "", args[1], "", Integer.parseInt(args[2]), APkParserMgr.MAX_RECURSION_LEVEL, false);
					return;
				}
			}
		}
		else if( 4 == args.length )
		{
		    // Matched case-insensitively, so -ERRRULE also selects this mode; a first argument
		    // matching neither flag falls to the plain run below.
		    if( args[0].equalsIgnoreCase("-errRule") )
            {
                String strDir = getCurDir();
                if( strDir.length() > 0 )
                {
                    System.out.println("cur_dir:" + strDir);
                    System.out.println("usage  : java -jar lorvilor.jar -errRule [apk_path] [report_dir] [ini_feature_dir]");
                    selectErrRule(strDir, args[1], args[2], args[3]);
                    return;
                }
            }
			else if( args[0].equalsIgnoreCase("-scan") )
			{
				//-scan [apk_path] [out_dir] [ini_feature_dir]
				String strDir = getCurDir();
				if( strDir.length() > 0 )
				{
					System.out.println("cur_dir:" + strDir);
					System.out.println("usage  : java -jar lorvilor.jar -scan [apk_path] [report_dir] [ini_feature_dir]");
					startScan(args[1], args[2], args[3], strDir, "", false);
					return;
				}
			}
			else
			{
				//[apk_path] [out_dir] [start_id] [ini_feature_dir]
				String strDir = getCurDir();
				if( strDir.length() > 0 )
				{
					System.out.println("cur_dir:" + strDir);
					System.out.println("usage  : java -jar lorvilor.jar [apk_path] [report_dir] [start_id] [ini_feature_dir]");
					run(args[0], strDir, args[3], args[1], "", Integer.parseInt(args[2]), APkParserMgr.MAX_RECURSION_LEVEL, false);
					return;
				}
			}
		}
		else if( 5 == args.length )
		{
			if( args[0].equalsIgnoreCase("-scan") )
			{
				//-scan [apk_path] [out_dir] [ini_feature_dir] [interval_time_string]
				String strDir = getCurDir();
				if( strDir.length() > 0 )
				{
					System.out.println("cur_dir:" + strDir);
					System.out.println("usage  : java -jar lorvilor.jar -scan [apk_path] [report_dir] [ini_feature_dir] [interval_time_string]");
					startScan(args[1], args[2], args[3], strDir, args[4], false);
					return;
				}
			}
			else
			{
				//[apk_path] [out_dir] [start_id] [ini_feature_dir] [author]
				String strDir = getCurDir();
				if( strDir.length() > 0 )
				{
					System.out.println("cur_dir:" + strDir);
					System.out.println("usage  : java -jar lorvilor.jar [apk_path] [report_dir] [start_id] [ini_feature_dir] [author]");
					run(args[0], strDir, args[3], args[1], args[4], Integer.parseInt(args[2]), APkParserMgr.MAX_RECURSION_LEVEL, false);
					return;
				}
			}
		}
		else if( 6 == args.length )
		{
			if( args[0].equalsIgnoreCase("-scan") )
			{
				//-scan [apk_path] [out_dir] [ini_feature_dir] [interval_time_string] [only_leave_part_match_apk]
				String strDir = getCurDir();
				if( strDir.length() > 0 )
				{
					System.out.println("cur_dir:" + strDir);
					System.out.println("usage  : java -jar lorvilor.jar -scan [apk_path] [report_dir] [ini_feature_dir] [interval_time_string] [only_leave_part_match_apk]");
					// Only the exact value 1 turns the option on; 0 or 2 leave it off, and a
					// non-number throws.
					startScan(args[1], args[2], args[3], strDir, args[4], 1 == Integer.parseInt(args[5]));
					return;
				}
			}
			else
			{
				//[apk_path] [out_dir] [start_id] [ini_feature_dir] [author] [max_recursion_level]
				String strDir = getCurDir();
				if( strDir.length() > 0 )
				{
					System.out.println("cur_dir:" + strDir);
					System.out.println("usage  : java -jar lorvilor.jar [apk_path] [report_dir] [start_id] [ini_feature_dir] [author] [max_recursion_level]");
					run(args[0], strDir, args[3], args[1], args[4], Integer.parseInt(args[2]), Integer.parseInt(args[5]), false);
					return;
				}
			}
		}
		else if( 7 == args.length )
		{
		    String strDir = getCurDir();
			if( strDir.length() > 0 )
			{
	            // A one-character seventh argument is read as the monitor flag, anything longer as
	            // a package-name file path; e.g. "1" starts by monitor, "0" does not, and
	            // "pkgs.txt" takes the else branch.
	            if( 1 == args[6].length() )
	            {
				    //[apk_path] [out_dir] [start_id] [ini_feature_dir] [author] [max_recursion_level] [is_start_by_monitor]
				    boolean bStartByMonitor = 1 == Integer.parseInt(args[6]);
					System.out.println("start by monitor");
					System.out.println("cur_dir:" + strDir);
					System.out.println("usage  : java -jar lorvilor.jar [apk_path] [report_dir] [start_id] [ini_feature_dir] [author] [max_recursion_level] [is_start_by_monitor]");
					run(args[0], strDir, args[3], args[1], args[4], Integer.parseInt(args[2]), Integer.parseInt(args[5]), bStartByMonitor);
					return;
	            }
	            else
	            {
	                //[apk_path] [out_dir] [start_id] [ini_feature_dir] [author] [max_recursion_level] [analyze_pkgname_file]
	                sbOnlyAnalyzedMatch = true;
	                // ApkInfoCfg is initialized before run and released after it returns, so its
	                // data is in place for the whole parse; this form passes no app-name file.
	                ApkInfoCfg.getInst().init(args[6], null);
	                System.out.println("cur_dir:" + strDir);
	                System.out.println("usage  : java -jar lorvilor.jar [apk_path] [report_dir] [start_id] [ini_feature_dir] [author] [max_recursion_level] [analyze_pkgname_file]");
	                run(args[0], strDir, args[3], args[1], args[4], Integer.parseInt(args[2]), Integer.parseInt(args[5]), false);
	                ApkInfoCfg.getInst().uninit();
	                return;
	            }
			}
		}
        else if( 8 == args.length )
        {
            String strDir = getCurDir();
            if( strDir.length() > 0 )
            {
                sbOnlyAnalyzedMatch = true;
                // Same as the 7-argument file form, but with both the package-name and the
                // app-name file.
                ApkInfoCfg.getInst().init(args[6], args[7]);
                System.out.println("cur_dir:" + strDir);
                System.out.println("usage  : java -jar lorvilor.jar [apk_path] [report_dir] [start_id] [ini_feature_dir] [author] [max_recursion_level] [analyze_pkgname_file] [analyze_appname_file]");
                run(args[0], strDir, args[3], args[1], args[4], Integer.parseInt(args[2]), Integer.parseInt(args[5]), false);
                ApkInfoCfg.getInst().uninit();
                return;
            }
        }
		// Reached for an unsupported argument count, or when a branch that needs it got an empty
		// string from getCurDir.
		System.out.println("[args err]");
		System.out.println("[usage1] java -jar lorvilor.jar [apk_path] [report_dir] [start_id]");
		System.out.println("[usage2] java -jar lorvilor.jar [apk_path] [report_dir] [start_id] [ini_feature_dir]");
		System.out.println("[usage3] java -jar lorvilor.jar [apk_path] [report_dir] [start_id] [ini_feature_dir] [author]");
		System.out.println("[usage4] java -jar lorvilor.jar [apk_path] [report_dir] [start_id] [ini_feature_dir] [author] [max_recursion_level]");
        System.out.println("[usageX] java -jar lorvilor.jar [apk_path] [report_dir] [start_id] [ini_feature_dir] [author] [max_recursion_level] [analyze_pkgname_file]");
        System.out.println("[usageX] java -jar lorvilor.jar [apk_path] [report_dir] [start_id] [ini_feature_dir] [author] [max_recursion_level] [analyze_pkgname_file] [analyze_appname_file]");
		System.out.println("[usage5] java -jar lorvilor.jar -scan [apk_path] [report_dir] [ini_feature_dir]");
		System.out.println("[usage6] java -jar lorvilor.jar -scan [apk_path] [report_dir] [ini_feature_dir] [interval_time_string]");
		System.out.println("[usage7] java -jar lorvilor.jar -scan [apk_path] [report_dir] [ini_feature_dir] [interval_time_string] [only_leave_part_match_apk]");
		System.out.println("[usage8] java -jar lorvilor.jar -select [apk_path] [out_dir]");
		System.out.println("[usage9] java -jar lorvilor.jar -errRule [apk_path] [report_dir] [ini_feature_dir]");
	}
	
	/**
	 * Takes the location of the code source holding this class, URL-decodes it as UTF-8 so escapes
	 * such as %20 become spaces, and returns its parent; e.g. .../tools/lorvilor.jar gives
	 * .../tools. On the decoding exception it returns an empty string, which main treats as
	 * failure.
	 */
	private static String getCurDir()
	{
		String strDir = "";
		try
		{
			strDir = URLDecoder.decode(ParserEntry.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
			if( strDir.length() > 0 )
			{
				File file = new File(strDir);
				strDir = file.getParent();
			}
		}
		catch (UnsupportedEncodingException e)
		{
			System.out.println("getCurDir, e:" + e.toString());
			strDir = "";
		}
		return strDir;
	}
	
	/**
	 * Uses its own LogWriter instance, not the shared one, as the output file at strNewPath. For
	 * each permission in ResultMgr.arrayPermissions, ApiParser returns its methods, and each
	 * non-empty one is written as "method permission" ending in CRLF, so a method listed under two
	 * permissions yields two lines. Once the parser's init succeeds, both the writer and the
	 * parser are released on every exit.
	 */
	private static void generateApiTxt(String strFullApiPath, String strNewPath)
	{
		LogWriter log = new LogWriter();
		boolean bRet = log.init(strNewPath);
		if( !bRet )
		{
			System.out.println("generateApiTxt, log.init failed, path:" + strNewPath);
			return;
		}

		bRet = ApiParser.getInst().init(strFullApiPath);
		if( !bRet )
		{
			log.uninit();
			System.out.println("generateApiTxt, ApiParser.getInst().init failed, path:" + strFullApiPath);
			return;
		}
		
		int nSize = ResultMgr.arrayPermissions.length;
		for(int nIdx = 0; nIdx < nSize; nIdx++)
		{
			List<String> arrayMths = ApiParser.getInst().parserApi(ResultMgr.arrayPermissions[nIdx]);
			// A null or empty result writes nothing for that permission.
			if( arrayMths == null ||
					arrayMths.size() == 0 )
			{
				continue;
			}
			
			int nMthSize = arrayMths.size();
			for(int n = 0; n < nMthSize; n++)
			{
				String strMth = arrayMths.get(n);
				if( strMth.length() == 0 )
				{
					continue;
				}
				
				String strInfo = strMth + " " + ResultMgr.arrayPermissions[nIdx] + "\r\n";
				bRet = log.OnlyWriteBuffer(strInfo);
				if( !bRet )
				{
					System.out.println("generateApiTxt, log.OnlyWriteBuffer failed, path:" + strNewPath);
					ApiParser.getInst().uninit();
					log.uninit();
					return;
				}
			}
		}
		
		ApiParser.getInst().uninit();
		log.uninit();
		System.out.println("generateApiTxt succeed, orig_path:" + strFullApiPath + ", new_path:" + strNewPath);
	}
	
	/**
	 * Opens the shared debug log in the code's directory before the scan and closes it afterwards,
	 * so callApkScan's logging has an open log to write to.
	 */
	private static void startScan(String strApkPath, String strReportDir, String strIniFeatureDir, String strEvaPath, String strIntervalTimes, boolean bOnlyLeavePartMatchApk)
	{
		String strLogPath = strEvaPath + File.separator + "lorvilor_debug.log";
		LogWriter.getInst().init(strLogPath);
		
		LogWriter.getInst().WriteLog("*********************** " + "apk scan start" + " ***********************");
		callApkScan(strApkPath, strReportDir, strIniFeatureDir, strEvaPath, strIntervalTimes, bOnlyLeavePartMatchApk);
		LogWriter.getInst().WriteLog("*********************** " + "apk scan end " + " ***********************\r\n");
		
		LogWriter.getInst().uninit();
	}
	
	private static void callApkScan(String strApkPath, String strReportDir, String strIniFeatureDir, String strEvaPath, String strIntervalTimes, boolean bOnlyLeavePartMatchApk)
	{
		ApkScanMgr mgr = new ApkScanMgr();
		// Set before init, which names the result folder after the interval's date.
		mgr.setIntervalTimes(strIntervalTimes);
		// On init failure it returns without calling uninit.
		boolean bRet = mgr.init(strApkPath, strReportDir, strIniFeatureDir, strEvaPath);
		if( !bRet )
		{
			String str = "ApkScanMgr.init failed, apkpath:" + strApkPath + ", apipath:" + strEvaPath + ", report:" + strReportDir;
			LogWriter.getInst().WriteLog("[error] " + str);
			System.out.println(str);
			return;
		}
		
		// The delete configuration is changed only after a successful init and before startScan;
		// its four arguments are passed as they stand.
		if( bOnlyLeavePartMatchApk )
		{
			mgr.setDelCfg(true, true, false, false);
		}
		bRet = mgr.startScan();
		
		// uninit runs before the result is checked, so the manager is released whether startScan
		// succeeds or fails.
		mgr.uninit();
		if( !bRet )
		{
			String str = "ApkScanMgr.startScan() failed, apkpath:" + strApkPath + ", report:" + strReportDir;
			LogWriter.getInst().WriteLog("[error] " + str);
			System.out.println(str);
			return;
		}
		String str = "ApkScanMgr.startScan() succeed, apkpath:" + strApkPath + ", report:" + strReportDir;
		LogWriter.getInst().WriteLog("[succeed] " + str);
		System.out.println(str);
	}
	
	/**
	 * The code directory comes first here, unlike in main's argument order. The flag and
	 * SelsaNexMgr, whose output goes to an errRule folder under the report directory, are set up
	 * before callApkParser, and SelsaNexMgr is released after it. The parse runs with no feature
	 * directory or author, start id 1, recursion limit 32 and the monitor flag set to true.
	 */
	private static void selectErrRule(String strEvaPath, String strApkPath, String strReportDir, String strIniRulePath)
	{
        String strLogPath = strEvaPath + File.separator + "lorvilor_debug.log";
        LogWriter.getInst().init(strLogPath);
        
        LogWriter.getInst().WriteLog("*********************** " + "select err start" + " ***********************");
        sbSelectErrRule = true;
        SelsaNexMgr.getInst().init(strIniRulePath, strReportDir + File.separator + "errRule");
        callApkParser(strApkPath, strEvaPath, "", strReportDir, "", 1, 32, true);
        SelsaNexMgr.getInst().uninit();
        LogWriter.getInst().WriteLog("*********************** " + "select err end " + " ***********************\r\n");
        
        LogWriter.getInst().uninit();
	}
	
	/**
	 * Brackets one parser run with start and end banners in the shared debug log, opening the log
	 * before and closing it after.
	 */
	private static void run(String strApkPath, String strEvaPath, String strIniFeatureDir, String strReportDir, String strAuthor, int nStartId, int nMaxRecursionLevel, boolean bStartByMonitor)
	{
		String strLogPath = strEvaPath + File.separator + "lorvilor_debug.log";
		LogWriter.getInst().init(strLogPath);
		
		LogWriter.getInst().WriteLog("*********************** " + "smali parser start" + " ***********************");
		callApkParser(strApkPath, strEvaPath, strIniFeatureDir, strReportDir, strAuthor, nStartId, nMaxRecursionLevel, bStartByMonitor);
		LogWriter.getInst().WriteLog("*********************** " + "smali parser end " + " ***********************\r\n");
		
		LogWriter.getInst().uninit();
	}
	
	/**
	 * The manager must be initialized, then given its recursion limit, then started; uninit
	 * follows startParser whatever it returns, but a failed init returns early without uninit. The
	 * messages label the evaluation path as apipath.
	 */
	private static void callApkParser(String strApkPath, String strEvaPath, String strIniFeatureDir, String strReportDir, String strAuthor, int nStartId, int nMaxRecursionLevel, boolean bStartByMonitor)
	{
		APkParserMgr parserMgr = new APkParserMgr(bStartByMonitor);
		boolean bRet = parserMgr.init(strApkPath, strEvaPath, strIniFeatureDir, strReportDir, strAuthor, nStartId);
		
		if( !bRet )
		{
			String str = "parserMgr.init failed, apkpath:" + strApkPath + ", apipath:" + strEvaPath + ", inidir:" + strIniFeatureDir + ", report:" + strReportDir + ", startid:" + nStartId;
			LogWriter.getInst().WriteLog("[error] " + str);
			System.out.println(str);
			return;
		}
		
		parserMgr.setMaxRecursionLevel(nMaxRecursionLevel);
		bRet = parserMgr.startParser();
		parserMgr.uninit();
			
		if( !bRet )
		{
			String str = "parserMgr.startParser() failed, apkpath:" + strApkPath + ", apipath:" + strEvaPath + ", inidir:" + strIniFeatureDir + ", report:" + strReportDir + ", startid:" + nStartId;
			LogWriter.getInst().WriteLog("[error] " + str);
			System.out.println(str);
			return;
		}
		
		String str = "parserMgr.startParser() succeed, apkpath:" + strApkPath + ", apipath:" + strEvaPath + ", inidir:" + strIniFeatureDir + ", report:" + strReportDir + ", startid:" + nStartId;
		LogWriter.getInst().WriteLog("[succeed] " + str);
		System.out.println(str);
	}
	
	/**
	 * Resolves every file against the code's directory: the CSV record, the debug log, the app
	 * list and the apktool jar named by ApkScanMgr. The result of selectSample is only printed.
	 */
	private static void callSampleSelect(String strApkPath, String strOutDir)
	{
		String strDir = getCurDir();
		String strRecord = strDir + File.separator + "sample_select_result.csv";
		
		String strLogPath = strDir + File.separator + "lorvilor_debug.log";
		LogWriter.getInst().init(strLogPath);
		
		String strAppListFile = strDir + File.separator + APP_LIST_FILE;
		String strApkTool = strDir + File.separator + ApkScanMgr.APKTOOL_JAR_FILE;
		SampleSelectMgr sMgr = new SampleSelectMgr(strApkTool, strRecord);
		boolean bRet = sMgr.selectSample(strAppListFile, strApkPath, strOutDir);
		System.out.println("selectSample return " + bRet + ", apk:" + strApkPath);
		
		LogWriter.getInst().uninit();
	}

}
