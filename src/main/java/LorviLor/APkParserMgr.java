/*
 * Runs a batch analysis of Android package files and writes one .ini report per analysed package.
 * init checks its arguments and then starts the rule, feature, filter, run-config and API-list
 * helpers from an evaluation directory. startParser takes a single file, or every file that an
 * EnumFiles search returns, and sends each one through the filter checks and then parserSigApk.
 * parserSigApk disassembles the package, reads its manifest and signature data, and either records
 * a known signature match or runs method-sequence scans into the shared ResultMgr and writes a
 * report. mnStartId is shared state across packages: it names each report, is moved past existing
 * report names, and goes up once for each package that gets past the signature check. The expected
 * call order is init, then optionally setMaxRecursionLevel, then startParser, then uninit.
 */
package LorviLor;

import java.io.File;
import java.io.IOException;
import java.util.List;

import model.IniModel;

public class APkParserMgr
{	
	/**
	 * The default of -1 passes the zero checks in setMaxRecursionLevel and startParser. Each
	 * instance copies this value into mnMaxRecursionLevel at construction.
	 */
	public static int 		MAX_RECURSION_LEVEL 	 = 	-1;				//最大递归深度

	public static String 	SCANNER_RESULT_FILE		 = 	"scanner_result.txt";	//feature scanner 扫描的结果
	public static String 	ANALYZE_RESULT_FILE		 = 	"analyze_result.txt";	//所有样本解析的结果

	/**
	 * Report file prefix used by getResultPath. For id 7 the name is privacyDB_7.ini, or
	 * privacyDB_7__unknown.ini when manual analysis is needed.
	 */
	public static String 	INI_FEATURE_NAME 		 = 	"privacyDB_";	
	
	/**
	 * Inserted just before ".ini", so the automatic and manual report names for the same id always
	 * differ.
	 */
	public static String 	NEED_ANALYZE_IDENTITY 	 = 	"__unknown";		//需要分析的标识
	
	public static String 	RESULT_DIR_NAME 		 = 	"result";			//输出的结果文件夹
	public static String 	EMPTY_RESULT_DIR_NAME 	 = 	"empty_result";		//匹配到的结果为空的文件夹名

	public static String 	SMALI_DIR_NAME 			 = 	"smali";			//smali文件夹名 在temp文件夹下
	public static String 	SMALI_TEMP_DIR 			 = 	"temp";				//非root文件夹下 解析结果输出的文件夹名
	public static String 	NEED_ANALYZE_SEQ_FILE 	 = 	"need_analyze_method_seqs.csv";	//需要分析的txt
	public static String 	AUTO_ANALYZED_SEQ_FILE 	 = 	"auto_analyzed_method_seqs.csv";//已存在数据库但还是需要分析的txt

	public static String 	BASE_INFO_FILE 			 = 	"base_info.txt";	//基础信息文件名

	/**
	 * Relative to the per-package temp folder where the disassembly output lands. parserSigApk
	 * copies it into the report folder under STRINGS_XML_NAME.
	 */
	public static String 	STRINGS_XML_FILE 		 = 	"res"+File.separator+"values"+File.separator+"strings.xml";//strings.xml文件路径
	public static String 	STRINGS_XML_NAME 		 = 	"strings.xml";		//strings.xml文件名

	//定义各文件名

	public static String 	API_FILE_NAME 			 = 	"api.txt";			//evaluation/res 存放的api文件名
	public static String 	INTERFACE_FILE_NAME 	 = 	"interface.txt";	//evaluation/res 存放的 interface文件名
	public static String 	RECEIVER_FILE_NAME 		 = 	"receiver.txt";		//evaluation/res 存放的 receiver文件名
	public static String 	SIGN_MD5_CALC_TOOL 		 = 	"newquicksign.exe";	//计算签名md5的命令名
	public static String 	OPENSSL_FILE_NAME 		 = 	"openssl.exe";		//openssl.exe
	public static String 	RSA_FILE_NAME 			 = 	"rsa.RSA";			//rsa文件名
	public static String 	RULE_FILE_NAME 			 = 	"prule.txt";		//prule.txt
	public static String 	APK_FILTER_LIST_FILE	 = 	"apkfilter.txt";	//apkfilter.txt
	public static String 	RUNNING_CFG_FILE 		 = 	"running_cfg.txt";			//running_cfg.txt
	
	/**
	 * Identity of one package. getBaseInfo fills it, generateBaseInfo and recordInfo write it out,
	 * and parserSigApk uses it for the name and signature matching. Any field may be null if the
	 * manifest parser returns null.
	 */
	private class BaseInfo
	{
		public String 	mstrVerCode;
		public String 	mstrVerName;
		public String 	mstrLabel;		
		public String 	mstrPkgName;		
		public String 	mstrFileMD5;
		public String 	mstrCertMD5;
		public String 	mstrSignMD5;
		public String 	mstrFileName;
	}

	private String 		mstrApkToolPath;
	private String 		mstrApkPath;
	private String 		mstrReportDir;
	private String 		mstrResultDir;
	private String 		mstrEvaPath;
	private String 		mstrAuthor;
	
	/**
	 * Id of the next report. init sets it, getResultPathBeforeWriteResult may move it forward past
	 * taken names, and parserSigApk increments it after each package that reaches the analysis
	 * stage.
	 */
	private int 		mnStartId;
	/**
	 * Copied from the static at construction, so later changes to MAX_RECURSION_LEVEL do not reach
	 * an existing instance.
	 */
	private int 		mnMaxRecursionLevel = APkParserMgr.MAX_RECURSION_LEVEL;
	/**
	 * Only when true does isFilterApk consult the run-config and ApkFilter lists.
	 */
	private boolean 	mbStartByMonitor;
	/**
	 * Holds the result of the chained steps in init. startParser refuses to run unless it is true.
	 */
	private boolean 	mbInit;
	
	/**
	 * A single ResultMgr is reused for every package. It is reset at the start of parserSigApk and
	 * handed to each MethodSeqMgr so that scan findings build up in the current package's result.
	 */
	private ResultMgr 	mResultMgr;
	/**
	 * Opened by initResultPath under the report folder. recordInfo writes signature-match records
	 * here, and parserSigApk writes per-package outcome lines to mAnalyzeResult.
	 */
	private LogWriter 	mScannerResult;
	private LogWriter 	mAnalyzeResult ;
	private ApkFilter 	mApkFilter ;
	private RunningCfg 	mRunningCfg ;

	/**
	 * Only creates the helpers; nothing can run until init succeeds.
	 */
	public  APkParserMgr(boolean bStartByMonitor)
	{
		mbStartByMonitor 	 = 		bStartByMonitor;
		mResultMgr 			 = 		new ResultMgr();
		mScannerResult 		 = 		new LogWriter();
		mAnalyzeResult 		 = 		new LogWriter();
		mApkFilter 			 = 		new ApkFilter();
		mRunningCfg 		 = 		new RunningCfg();
	}

	/**
	 * strIniFeatureDir and strAuthor may be empty but not null, and nStartId must be at least 1.
	 * Every later step runs only if the steps before it in the mbInit chain succeeded.
	 */
	public boolean init(String strApkPath, String strEvaPath, String strIniFeatureDir, String strReportDir, String strAuthor, int nStartId)
	{
		if ( null == strApkPath || strApkPath.isEmpty()
				|| null == strEvaPath || strEvaPath.isEmpty()
				|| null == strIniFeatureDir
				|| null == strAuthor	
				|| null == strReportDir || strReportDir.isEmpty()
				|| nStartId <= 0
			)
		{
			LogWriter.getInst().WriteLog("[error] APkParserMgr.init failed, args err");
			return false;
		}
		

		mstrAuthor 	= 	strAuthor;
		mnStartId 	= 	nStartId;
		mstrApkPath = 	strApkPath;
		mstrEvaPath = 	strEvaPath;
		
		mstrReportDir 	= strReportDir;
		mstrResultDir 	= strReportDir+File.separator+RESULT_DIR_NAME;

		// The presence of api.txt starts the mbInit chain, so a missing file stops every later
		// step except the RuleMgr and FeatureScanner setup.
		mbInit = Common.isFileExist(strEvaPath+File.separator+API_FILE_NAME);

		// These two run regardless of mbInit, and their outcome does not change the value
		// returned.
		RuleMgr.getInst().init(strEvaPath+File.separator+RULE_FILE_NAME);

		FeatureScanner.getInst().init(strIniFeatureDir);

		if (mbInit)
			mbInit = initResultPath();
		
		if (mbInit)
			mbInit = mApkFilter.init(strEvaPath+File.separator+APK_FILTER_LIST_FILE);

		if (mbInit)
			mbInit = mRunningCfg.init(strEvaPath+File.separator+RUNNING_CFG_FILE,mstrApkPath);
		
		if (mbInit)
			mbInit = ApiParser.getInst().init(strEvaPath+File.separator+API_FILE_NAME);

		// Stored unchecked. parserSigApk uses this jar only if it exists, and otherwise falls back
		// to Apktools.baksmali.
		if (mbInit)
			mstrApkToolPath = strEvaPath+File.separator+ApkScanMgr.APKTOOL_JAR_FILE;

		if (mbInit)
		{
			// Runs only after the API parser succeeds. The results of these two calls do not
			// affect mbInit.
			ApiParser.getInterfaceParser().init(strEvaPath+File.separator+INTERFACE_FILE_NAME);
			ApiParser.getReceiverParser().init(strEvaPath+File.separator+RECEIVER_FILE_NAME);
		}

		return mbInit;
	}

	/**
	 * Only 0 is rejected, so negative and positive values are both stored. The value reaches
	 * MethodSeqMgr only for packages parsed after this call.
	 */
	public boolean setMaxRecursionLevel(int nMaxRecursionLevel)
	{
		if (0 == nMaxRecursionLevel)
		{
			LogWriter.getInst().WriteLog("[error] APkParserMgr.setMaxRecursionLevel failed, 0 == nMaxRecursionLevel");
			return false;
		}

		mnMaxRecursionLevel = nMaxRecursionLevel;
		return true;
	}

	public boolean startParser()
	{
		if (!mbInit)
			return false;


		// Checked again here because the field starts from the public non-final static, which
		// could be 0 at construction.
		if (0 == mnMaxRecursionLevel)
		{
			LogWriter.getInst().WriteLog("[error] APkParserMgr.startParser failed, 0 == mnMaxRecursionLevel");
			return false;
		}
		
		File objFile = new File(mstrApkPath);
		if (objFile.isFile())
		{			
			// A single file is reported to the run config as item 0 of 1. The "[end]" entry with
			// -1, -1 marks the run as finished.
			mRunningCfg.Record(mstrApkPath, 1, 0);
			boolean bRet = parserSigApkUnlessFiltered(mstrApkPath);
			mRunningCfg.Record("[end]", -1, -1);
			return bRet;
		}
		else if (objFile.isDirectory())
		{
			EnumFiles enumFiles = new EnumFiles();
			// A failed search, or a search that finds no files at all, makes the whole run fail
			// before any package is parsed.
			boolean bRet = enumFiles.SearchFiles(mstrApkPath);
			if (!bRet)
			{
				LogWriter.getInst().WriteLog("[error] EnumFiles::SearchFiles failed, path:"+mstrApkPath);
				return false;
			}

			List<String> listFiles = enumFiles.getFileList();
			if (null == listFiles || 0 == listFiles.size())
			{
				LogWriter.getInst().WriteLog("[error] EnumFiles::SearchFiles succeed, but there are not files, path:"+mstrApkPath);
				return false;
			}

			int nSize = listFiles.size();
			for (int nIdx = 0; nIdx < nSize; nIdx++)
			{
				String strPath = listFiles.get(nIdx);
				mRunningCfg.Record(strPath, nSize, nIdx);
				// The &= keeps the loop going after a failure, so every file is tried. The run
				// returns true only if every call does; for results true, false, true it returns
				// false. Filtered packages count as true.
				bRet &= parserSigApkUnlessFiltered(strPath);
			}
			mRunningCfg.Record("[end]", -1, -1);
			return bRet;
		}
		else
		{
			LogWriter.getInst().WriteLog("[error] path is not exist, path:"+mstrApkPath);
			return false;
		}
	}

	/**
	 * Writes "[end]" to both result logs and then releases every helper and singleton that init
	 * started. It does not look at mbInit.
	 */
	public boolean uninit()
	{
		RuleMgr.getInst().uninit();
		FeatureScanner.getInst().uninit();

		mScannerResult.WriteLog("[end]\r\n");
		mScannerResult.uninit();

		mAnalyzeResult.WriteLog("[end]\r\n");
		mAnalyzeResult.uninit();
		mApkFilter.uninit();
		mRunningCfg.uninit();
	
		ApiParser.getInst().uninit();
		ApiParser.getInterfaceParser().uninit();
		ApiParser.getReceiverParser().uninit();
		return true;
	}

	/**
	 * In monitor mode a run-config match is checked first. That path is also added to the
	 * ApkFilter with id -1 and logged as "[running_filter]". Outside monitor mode nothing is
	 * filtered.
	 */
	private boolean isFilterApk(String strApkPath)
	{
		if (mbStartByMonitor)
		{
			if (mRunningCfg.isFilter(strApkPath))
			{
				mApkFilter.addFilter(strApkPath, -1);
				mAnalyzeResult.WriteLog("[running_filter] "+strApkPath);
				return true;
			}

			if (mApkFilter.isFilter(strApkPath))
			{				
				mAnalyzeResult.WriteLog("[apk_filter] "+strApkPath);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Builds a per-package folder under mstrReportDir from the file name. An empty string means
	 * the folder could not be made, and parserSigApk then stops at once.
	 */
	private String getApkReportDir(String strApkPath)
	{	
		String strFileName	=	Common.getFileName(strApkPath);
	
		String strReportDir = Common.getNotExistDirAndCreate(mstrReportDir, strFileName);
		if (strReportDir.isEmpty())
			LogWriter.getInst().WriteLog("[error] getApkReportDir, strReportDir:"+strReportDir+", FileName:"+strFileName);
		else
			LogWriter.getInst().WriteLog("[info] report_path:"+strReportDir);
		
		return strReportDir;
	}

	/**
	 * Creates the result folder, opens both result logs and writes "[start]" to each one that
	 * opened. Any open failure or exception makes the result false.
	 */
	private boolean initResultPath()
	{		
		File resultDir;
		boolean bRet = true;
		try {
			resultDir = new File(mstrResultDir);
			if(!resultDir.isDirectory())  
			{  
				resultDir.mkdir();
			}

			String strPath = mstrReportDir+File.separator+SCANNER_RESULT_FILE;	
			bRet &=  mScannerResult.init(strPath);
			if (!bRet)
			{
				LogWriter.getInst().WriteLog("[error] init FeatureScanner result log failed, path:"+strPath);
			}
			else
				mScannerResult.WriteLog("[start]");

			strPath = mstrReportDir+File.separator+ANALYZE_RESULT_FILE;	
			bRet &=  mAnalyzeResult.init(strPath);
			if (!bRet)
			{
				LogWriter.getInst().WriteLog("[error] init Analyze result log failed, path:"+strPath);
			}
			else
				mAnalyzeResult.WriteLog("[start]");

		} catch (Exception e) {
			bRet = false;
			e.printStackTrace();
			LogWriter.getInst().WriteLog("[error] initResultPath failed, e:"+e.toString());
		}

		return bRet;
	}

	/**
	 * Runs three passes over the permissions: API methods (scanMethodSeq with false), interface
	 * implementations (with true), and receivers, which run only when receiver infos exist. A
	 * permission with no mapped entries is skipped with a warning. Each pass stops at its first
	 * failing scan, but the next pass still runs. The value returned is the result of the last
	 * scan call, or of init if no scan ran.
	 */
	private boolean generateSeq(List<ManifestParser.ReceiverInfo> listRevInfos, List<String> listPermission, String strSmaliDir, String strAnalyzedTxt, String strNeedAnalyzeTxt)
	{
		if (null == listPermission
				|| null == strSmaliDir
				|| null == strAnalyzedTxt
				|| null == strNeedAnalyzeTxt
			)
		{
			LogWriter.getInst().WriteLog("[error] APkParserMgr::generateSeq failed, args err");
			return false;
		}


		// On every path after init succeeds, uninit is called before returning.
		MethodSeqMgr mthSeqMgr = new MethodSeqMgr(mResultMgr);
		boolean bRet = mthSeqMgr.init(strSmaliDir, strAnalyzedTxt, strNeedAnalyzeTxt, mnMaxRecursionLevel);
		if (!bRet)
		{
			LogWriter.getInst().WriteLog("[error] MethodSeqMgr::init failed, SmaliDir:"+strSmaliDir+", analyzed_txt:"+strAnalyzedTxt+", need_analyze_txt:"+strNeedAnalyzeTxt);
			return bRet;
		}

		for (String str : listPermission)
		{
			List<String> listMethods = ApiParser.getInst().parserApi(str);
			if (null == listMethods
					|| 0 == listMethods.size()
				)
			{
				LogWriter.getInst().WriteLog("[warning] ApiParser.parserApi, listMethods is null, permission:"+str+", apifile:"+mstrEvaPath+File.separator+API_FILE_NAME);
				continue;
			}

			bRet = mthSeqMgr.scanMethodSeq(str, listMethods, false);
			if (!bRet)
			{
				LogWriter.getInst().WriteLog("[error] MethodSeqMgr::scanMethodSeq failed, scan mth seq, mstr:"+str);
				break;
			}
		}

		for (String str : listPermission)
		{
			List<String> listInterfaces = ApiParser.getInterfaceParser().parserApi(str);
			if (null == listInterfaces
					|| 0 == listInterfaces.size()
				)
			{
				LogWriter.getInst().WriteLog("[warning] ApiParser.parserApi, listInterfaces is null, permission:"+str+", apifile:"+mstrEvaPath+File.separator+INTERFACE_FILE_NAME);
				continue;
			}

			bRet = mthSeqMgr.scanMethodSeq(str, listInterfaces, true);
			if (!bRet)
			{
				LogWriter.getInst().WriteLog("[error] MethodSeqMgr::scanMethodSeq failed, scan interface impl class, str:"+str);
				break;
			}
		}


		// With no receivers, or a null list, the receiver pass is skipped, so the manager is
		// released here.
		if (null == listRevInfos
				|| listRevInfos.isEmpty()
			)
		{
			mthSeqMgr.uninit();
			return bRet;
		}

		for (String str : listPermission)
		{						
			List<String> listRevIntentFilters = ApiParser.getReceiverParser().parserApi(str);
			if (null == listRevIntentFilters
					|| 0 == listRevIntentFilters.size()
				)
			{
				LogWriter.getInst().WriteLog("[warning] ApiParser.parserApi, listRevIntentFilters is null, permission:"+str+", apifile:"+mstrEvaPath+File.separator+RECEIVER_FILE_NAME);
				continue;				
			}

			bRet = mthSeqMgr.scanReceiver(str, listRevInfos, listRevIntentFilters);
			if (!bRet)
			{
				LogWriter.getInst().WriteLog("[error] MethodSeqMgr::scanReceiver failed, scan receiver, str:"+str);
				break;
			}
		}

		mthSeqMgr.uninit();
		return bRet;
	}

	/**
	 * Sends the identity to ResultMgr.setBaseInfo and writes it as key=value lines to
	 * base_info.txt. The first and last version are both verName(verCode); for name "1.2" and code
	 * "12" both are "1.2(12)". If setBaseInfo fails the file text is not written. log.uninit runs
	 * on every path after a successful init.
	 */
	private boolean generateBaseInfo(String strBaseInfoFilePath, BaseInfo baseInfo)
	{
		if (null == baseInfo
				|| null == strBaseInfoFilePath
			)
		{
			LogWriter.getInst().WriteLog("[error] APkParserMgr::generateBaseInfo failed, args err");
			return false;
		}

		LogWriter log = new LogWriter();
		boolean bRet = log.init(strBaseInfoFilePath);
		if (!bRet)
		{
			LogWriter.getInst().WriteLog("[error] APkParserMgr::generateBaseInfo, log.init failed, path:"+strBaseInfoFilePath);
			return bRet;
		}

		String strInfo = "";
		try {

			// A null field joins into the text as "null", for example "null(12)" when the version
			// name is missing.
			bRet = mResultMgr.setBaseInfo(
					baseInfo.mstrPkgName, 
					baseInfo.mstrLabel,
					baseInfo.mstrVerName+"("+baseInfo.mstrVerCode+")",
					baseInfo.mstrVerName+"("+baseInfo.mstrVerCode+")",
					baseInfo.mstrSignMD5, 
					baseInfo.mstrCertMD5, 
					baseInfo.mstrFileMD5, 
					baseInfo.mstrFileName
					);
			if (!bRet)
			{
				LogWriter.getInst().WriteLog("[error] APkParserMgr::generateBaseInfo, ResultMgr::setBaseInfo failed, filemd5:"+baseInfo.mstrFileMD5);
			}

			strInfo = "package="+baseInfo.mstrPkgName+"\r\n" +
					"appname="+baseInfo.mstrLabel+"\r\n" +
					"firstVersion="+baseInfo.mstrVerName+"("+baseInfo.mstrVerCode+")"+"\r\n" +
					"lastVersion="+baseInfo.mstrVerName+"("+baseInfo.mstrVerCode+")"+"\r\n" +
					"certMd5="+baseInfo.mstrCertMD5+"\r\n" +
					"signMd5="+baseInfo.mstrSignMD5+"\r\n" +
					";fileName="+baseInfo.mstrFileName+"\r\n" +
					";md5="+baseInfo.mstrFileMD5 + "\r\n";			
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.getInst().WriteLog("[error] APkParserMgr::generateBaseInfo failed, filemd5:"+baseInfo.mstrFileMD5+", e:"+e.toString());
			bRet = false;
		}
		
		if (bRet)
		{
			bRet = log.OnlyWriteBuffer(strInfo);
			if (!bRet)
			{
				LogWriter.getInst().WriteLog("[error] APkParserMgr::generateBaseInfo, log.OnlyWriteBuffer failed, path:"+strBaseInfoFilePath);
			}
		}
		
		log.uninit();
		return bRet;
	}

	/**
	 * parserSigApk does not check this result, so a missing strings.xml does not fail the package.
	 */
	private boolean copyFile(String strOrigPath, String strNewPath)
	{
        return Common.copyFile(strOrigPath, strNewPath);
    }

	/**
	 * Filtered packages return true, so they never fail a batch. Each package is framed by
	 * "[start]" and "[end]" lines in the main log.
	 */
	private boolean parserSigApkUnlessFiltered(String strApkPath)
	{
		LogWriter.getInst().WriteLog("[start] "+strApkPath);
		
		boolean bRet = true;		
		if (!isFilterApk(strApkPath))
			bRet = parserSigApk(strApkPath);
		else
			System.out.println("apk is filterd, path:"+strApkPath);

		LogWriter.getInst().WriteLog("[end] return :"+bRet+"\r\n");
		System.out.println("scan_result: "+bRet+", apk:"+strApkPath);
		return bRet;
	}

	
	/**
	 * Runs the per-package pipeline: disassembly, manifest and signature reading, optional name
	 * matching, signature lookup, sequence scans, report writing and renaming, then cleanup and
	 * the ad-info step. It returns true without using an id when the package is skipped by the
	 * name match or found by its signature MD5.
	 */
	private boolean parserSigApk(String strApkPath)
	{
		// The ResultMgr is shared, so it is cleared first to keep the previous package's findings
		// out of this report.
		mResultMgr.reset();
		mResultMgr.setAuthor(mstrAuthor);
		
		String strReportDir =	getApkReportDir(strApkPath);
		if (strReportDir.isEmpty())
			return false;
		
		// The temp folder, with smali inside it, sits under the per-package report folder. The two
		// sequence CSV files and base_info.txt sit directly in the report folder, outside temp.
		String strSmaliTempPath  		= 	strReportDir+File.separator+SMALI_TEMP_DIR;
		String strAnalyzedSeqsPath 		= 	strReportDir+File.separator+AUTO_ANALYZED_SEQ_FILE;
		String strNeedAnalyzeSeqsPath 	= 	strReportDir+File.separator+NEED_ANALYZE_SEQ_FILE;

		String strBaseInfoFilePath  	= 	strReportDir+File.separator+BASE_INFO_FILE;

		String strStringsXmlNewPath 	= 	strReportDir+File.separator+STRINGS_XML_NAME;
 		String ini_name ="";
		
		
		String strSmaliPath 			= 	strSmaliTempPath+File.separator+SMALI_DIR_NAME;	
		String strStringsXmlFilePath 	= 	strSmaliTempPath+File.separator+STRINGS_XML_FILE;				
		String strRSAFilePath 			= 	strSmaliTempPath+File.separator+RSA_FILE_NAME;

		// Leftover smali is only warned about; disassembly still runs into the same folder.
		if (Common.isDirExist(strSmaliPath))
		{
			LogWriter.getInst().WriteLog("[warn] smali files are exist, apk_path:"+strApkPath);
		}

		LogWriter.getInst().WriteLog("[info] parserSigApk, start baksmali");

		// The result of the timed run is only logged, so manifest parsing goes ahead even if
		// disassembly failed or timed out.
		if (Common.isFileExist(mstrApkToolPath))
		{
			boolean bSucceed =Apktools.baksmaliWithTimeout(mstrApkToolPath, strApkPath, strSmaliTempPath);
			LogWriter.getInst().WriteLog("[info] parserSigApk, end   baksmaliWithTimeout, ret:"+bSucceed);
		}							
		else
		{
			Apktools.baksmali(strApkPath, strSmaliTempPath);
			LogWriter.getInst().WriteLog("[info] parserSigApk, end   baksmali");
		}
		

		ManifestParser parser 		= 	new ManifestParser(strSmaliTempPath);
		List<String> listPermission 	= 	parser.getPermissionList();
		
		List<ManifestParser.ReceiverInfo> listReceiverInfo = 	parser.getReceiverInfos();
		boolean bRet = false;

		// A null here comes from an argument or exception failure in getBaseInfo. It returns false
		// before mnStartId is incremented or any analyze-result line is written.
		BaseInfo  baseInfo = 	getBaseInfo(parser, strApkPath, strRSAFilePath);
		if (null == baseInfo)
			return false;

		//只分析匹配的包名或者程序名
		if (ParserEntry.sbOnlyAnalyzedMatch)
		{
			boolean bMatch = ApkInfoCfg.getInst().isMatch(baseInfo.mstrPkgName, baseInfo.mstrLabel);
			if (!bMatch)
			{
				LogWriter.getInst().WriteLog("[result] filter, PkgNamesMgr.isMatch return "+bMatch+", pkgname:"+(null == baseInfo.mstrPkgName ? "null" : baseInfo.mstrPkgName)+", appname:"+(null == baseInfo.mstrLabel ? "null" : baseInfo.mstrLabel));
				return true;
			}	
			else
			{
				LogWriter.getInst().WriteLog("[result] PkgNamesMgr.isMatch return "+bMatch+", pkgname:"+(null == baseInfo.mstrPkgName ? "null" : baseInfo.mstrPkgName)+", appname:"+(null == baseInfo.mstrLabel ? "null" : baseInfo.mstrLabel));
			}
		}


		// A known signature MD5 means the package is already in the feature set. It is logged with
		// new id -1 and added to the filter, and no report is written and no id is used.
		IniModel oldIniModel = FeatureScanner.getInst().matchSignMd5(baseInfo.mstrSignMD5);
		if (null != oldIniModel)
		{
			LogWriter.getInst().WriteLog("[result] FeatureScanner matchSignMd5 return id:"+oldIniModel.getId());
			return recordInfo(strApkPath, oldIniModel, baseInfo, -1, true);
		}
		else
			LogWriter.getInst().WriteLog("[result] FeatureScanner matchSignMd5 return id:-1");

		try {
			
			// generateSeq runs even if generateBaseInfo failed, and only the two results together
			// decide whether a report is written.
			bRet  =  generateBaseInfo(strBaseInfoFilePath, baseInfo);
			copyFile(strStringsXmlFilePath, strStringsXmlNewPath);
			bRet &= generateSeq(listReceiverInfo, listPermission, strSmaliPath, strAnalyzedSeqsPath, strNeedAnalyzeSeqsPath);
			
			if (bRet)
			{
				// A free name is picked before the id is set, because the search may move
				// mnStartId past ids that are already taken.
				String strResultPathBeforeWriteResult 	=	getResultPathBeforeWriteResult(mResultMgr.isNeedManualAnalysis());
				mResultMgr.setId(mnStartId);
				bRet = mResultMgr.generateReport(strResultPathBeforeWriteResult);
				if (bRet)
				{
					String strResultPath 					= strResultPathBeforeWriteResult;
					// Uses the same id without searching. For example privacyDB_7__unknown.ini
					// becomes privacyDB_7.ini when writing the report clears the need for manual
					// analysis.
					String strResultPathAfterWriteResult 	= getResultPath(mResultMgr.isNeedManualAnalysisAfterWriteResult());
					if (!strResultPathAfterWriteResult.equals(strResultPathBeforeWriteResult))
					{
						strResultPath =  strResultPathAfterWriteResult; //之前判断结果需要手动分析，后来匹配到签名了不要分析了，这个时候需要重命名文件
						bRet = RenameFile(strResultPathBeforeWriteResult, strResultPathAfterWriteResult);	
						LogWriter.getInst().WriteLog("[rename] orig_result:"+strResultPathBeforeWriteResult+", new_result:"+strResultPathAfterWriteResult);
					}

					if (bRet)
					{		
						if (mResultMgr.isEmptyResult()) //没有匹配到结果，直接移动到相应的文件夹
						{
							String strNewFile = mstrReportDir+File.separator+EMPTY_RESULT_DIR_NAME+File.separator+Common.getFileName(strResultPath); 
							bRet = Common.renameFile(strResultPath, strNewFile);
							LogWriter.getInst().WriteLog("[rename] empty result, orig_result:"+strResultPath+", new_result:"+strNewFile);
						}
						else if (mResultMgr.isNeedManualAnalysisAfterWriteResult()) //不是空的结果，但需要人工分析
						{							
							oldIniModel = mResultMgr.getRoughMatchIniModel(); 
							// With a rough match, the report already written is deleted and
							// rebuilt from the matched model's file through generateReportFromOrig.
							// getResultPathBeforeWriteResult is called again so the rebuilt report
							// gets a free, non-"__unknown" name.
							if (null != oldIniModel) //如果有（模糊）匹配，需要以签名md5重新生成一个结果
							{
								if (Common.deleteFile(strResultPath))
									LogWriter.getInst().WriteLog("[info] ApkScanMgr.startSigApk, Common.deleteFile succeed, path:"+strResultPath	);
								else
									LogWriter.getInst().WriteLog("[warn] ApkScanMgr.startSigApk, Common.deleteFile failed, path:"+strResultPath	);

								// After the delete, both names for the current id are free again,
								// so privacyDB_7__unknown.ini is in practice rebuilt as
								// privacyDB_7.ini with the same id.
								strResultPath = getResultPathBeforeWriteResult(false); 

								bRet = mResultMgr.generateReportFromOrig(oldIniModel.getFilePath(), strResultPath, baseInfo.mstrSignMD5, baseInfo.mstrFileMD5,mnStartId);
								if (bRet)
									LogWriter.getInst().WriteLog("[info] ApkScanMgr.startSigApk, match orig sign, orig_signid:"+oldIniModel.getId()+", new_id:"+mnStartId);
								
								// Logs the old and new ids without adding a filter entry; its
								// result is not used.
								recordInfo(strApkPath, oldIniModel, baseInfo, mnStartId, false);
							}
						}
					}
					// ini_name is set only after a report was written. Otherwise it stays empty
					// when it is passed to AdParser.
					ini_name  =	strResultPath;	
				}
			}		
			
		} catch (Exception e) {
			bRet = false;
			LogWriter.getInst().WriteLog("[error] APkParserMgr::parserSigApk exception, apk: "+strApkPath+", e:"+e.toString());
		}
		
		// A successful package is added to the ApkFilter under its report id.
		if (bRet)
		{
			mApkFilter.addFilter(strApkPath, mnStartId);
			mAnalyzeResult.WriteLog("[analyze_succeed] id:"+mnStartId + ", "+strApkPath);
		}
		else
			mAnalyzeResult.WriteLog("[analyze_faled] "+strApkPath);
		
		// Runs for both success and failure once the signature check has been passed, so a failed
		// package also uses up an id.
		mnStartId++;

		//分析规则错误选项是否打开的情况下才会删除文件
		LogWriter.getInst().WriteLog("sbSelectErrRule:"+ParserEntry.sbSelectErrRule+", path:"+strSmaliTempPath);
		// The temp tree is removed only when the error-rule option is on. The length check and the
		// separator+"temp" substring check keep a short or unrelated path from being deleted recursively.
		if (ParserEntry.sbSelectErrRule
				&& strSmaliTempPath.length() > 9 
				&& strSmaliTempPath.contains(File.separator+SMALI_TEMP_DIR)
			)  
		{			
			if (Common.deleteDir(strSmaliTempPath))
				LogWriter.getInst().WriteLog("[info] ApkScanMgr.startSigApk, Common.deleteDir succeed, path:"+strSmaliTempPath);
			else
				LogWriter.getInst().WriteLog("[warn] ApkScanMgr.startSigApk, Common.deleteDir failed, path:"+strSmaliTempPath	);		 
		}
		
		//广告信息的txt名都已生成在strNeedAnalyzeSeqsPath这两个路径里。
		if((new File(strNeedAnalyzeSeqsPath)).exists() && (new File(strAnalyzedSeqsPath)).exists()&&(new File(strAnalyzedSeqsPath)).length()!=0){
			// The CSV files live outside temp, so the cleanup above leaves them in place. This
			// step runs whatever bRet is, and neither its result nor an IOException changes the
			// value returned.
			try	{
				if (AdParser.writeAdInfo(ini_name,strNeedAnalyzeSeqsPath,strAnalyzedSeqsPath))
					System.out.println("writeAdInfo true");
				else
					System.out.println("writeAdInfo false");
			}
			catch(IOException e)
			{
				System.out.println("writeAdInfo false");
			}
		}
		else
		{
			System.out.println("no Ad in app");
		}
		
		return bRet;
	}

	/**
	 * The old id is zero-padded to eight digits, so 42 prints as 00000042 and a new id of -1
	 * prints as -0000001. Null old-model fields print as empty, while null new fields print as
	 * "null". The filter entry is added only when bAddFilter is set and the scanner-result write
	 * succeeded.
	 */
	private boolean recordInfo(String strApkPath, IniModel oldModel, BaseInfo baseInfo, int nNewId, boolean bAddFilter)
	{
		if (null == oldModel)
			return false;

		String strInfo = String.format("id:%08d, cert_md5:%s, pkg_name:%s, ver:%s, file_md5:%s, sign_md5:%s, app_name:%s",
				oldModel.getId(), 
				null == oldModel.getCertMd5() ? "" : oldModel.getCertMd5(),
				null == oldModel.getPkgName() ? "" : oldModel.getPkgName(), 
				null == oldModel.getFirstVersion() ? "" : oldModel.getFirstVersion(),
				null == oldModel.getFileMd5() ? "" : oldModel.getFileMd5(),
				null == oldModel.getSignMd5() ? "" : oldModel.getSignMd5(),
				null == oldModel.getLabel() ? "" : oldModel.getLabel()
		);

		strInfo += String.format("\r\n\t\t\tnew_id:%08d, cert_md5:%s, pkg_name:%s, ver:%s, file_md5:%s, sign_md5:%s, app_name:%s",
				nNewId, baseInfo.mstrCertMD5, 
				baseInfo.mstrPkgName, 
				baseInfo.mstrVerName+"("+baseInfo.mstrVerCode+")",
				baseInfo.mstrFileMD5, 
				baseInfo.mstrSignMD5,
				baseInfo.mstrLabel
			);

		mAnalyzeResult.WriteLog("[feature scan filter] "+strInfo);
		boolean bRet = mScannerResult.WriteLog(strInfo);
		if (!bRet)
			LogWriter.getInst().WriteLog("[error] write FeatureScanner scan result failed, file_md5:"+baseInfo.mstrFileMD5);
		else	if (bAddFilter)
			mApkFilter.addFilter(strApkPath, oldModel.getId());

		return bRet;	
	}

	/**
	 * Builds the name from the current mnStartId without checking whether the file exists. Id 7
	 * with bNeedAnalyze gives result/privacyDB_7__unknown.ini.
	 */
	private String getResultPath(boolean bNeedAnalyze)
	{
		String strResultPath =	mstrResultDir+File.separator+INI_FEATURE_NAME+mnStartId;
		if (bNeedAnalyze)
			strResultPath += NEED_ANALYZE_IDENTITY;

		strResultPath += ".ini" ;
		
		return strResultPath;
	}

	/**
	 * Moves mnStartId forward until neither name exists. With privacyDB_7.ini present and nothing
	 * for 8, the id becomes 8 and privacyDB_8.ini or privacyDB_8__unknown.ini is returned.
	 */
	private String getResultPathBeforeWriteResult(boolean bNeedAnalyze)
	{
		String strAutoAnalyzeResultPath ="";
		String strNeedAnalyzeResultPath ="";
		
		while(true)
		{
			strAutoAnalyzeResultPath = getResultPath(false);
			strNeedAnalyzeResultPath = getResultPath(true);
					
			if (!Common.isFileExist(strAutoAnalyzeResultPath) && !Common.isFileExist(strNeedAnalyzeResultPath))
				break;

			mnStartId++;
		}

		if (bNeedAnalyze)
			return strNeedAnalyzeResultPath;
		else
			return strAutoAnalyzeResultPath;
	}
		
	/**
	 * File.renameTo reports most failures by returning false. The catch handles thrown exceptions,
	 * such as a SecurityException.
	 */
	private boolean RenameFile(String strOrigPath, String strNewPath)
	{		
		File origfile =new File(strOrigPath); 
		File newfile =new File(strNewPath);

		boolean bRet = true;
		try {
			bRet = origfile.renameTo(newfile);			
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.getInst().WriteLog("[error] APkParserMgr::RenameFile failed, orig_path:"+strOrigPath+", new_path:"+strNewPath);
			bRet = false;
		}

		return bRet;
	}

	/**
	 * Any null argument or thrown exception gives null, which parserSigApk treats as failure. The
	 * signature MD5 comes from the signing tool in the evaluation folder, and the certificate MD5
	 * comes from openssl applied to the RSA file found in the disassembly output.
	 */
	private BaseInfo getBaseInfo(ManifestParser parser, String strApkFilePath, String strRSAFilePath)
	{
		if (null == parser 
				|| null == strApkFilePath
				|| null == strRSAFilePath
			)
			return null;

		BaseInfo baseInfo = new BaseInfo();
		try {
			baseInfo.mstrVerCode = parser.getVersionCode();
			baseInfo.mstrVerName = parser.getVersionName();
			baseInfo.mstrLabel = parser.getLabel();			
			baseInfo.mstrPkgName	= 	parser.getPkgName();
			baseInfo.mstrFileName 	= 	strApkFilePath;
			
			baseInfo.mstrFileMD5 = Apktools.getFileMd5(strApkFilePath);
				
			baseInfo.mstrSignMD5 = Apktools.getSignMd5(mstrEvaPath+File.separator+SIGN_MD5_CALC_TOOL, strApkFilePath);

			baseInfo.mstrCertMD5 = Apktools.getCertMd5(mstrEvaPath+File.separator+OPENSSL_FILE_NAME, strRSAFilePath, strApkFilePath);
			LogWriter.getInst().WriteLog("[info] "+strApkFilePath+", signmd5:"+baseInfo.mstrSignMD5);
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.getInst().WriteLog("[error] APkParserMgr::getBaseInfo failed, apk:"+strApkFilePath+", e:"+e.toString());
			baseInfo = null;
		}
		
		return baseInfo;
	}



}
