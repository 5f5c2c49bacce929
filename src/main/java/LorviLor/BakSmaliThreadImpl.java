/*
 * Runs apktool's decode command as a separate java process and records whether it exited with code
 * 0. init must be called before start, since run does nothing otherwise, and callers should join
 * the thread before reading isSucceed. Standard output is drained by a helper thread and standard
 * error by this thread, so neither pipe can fill and stall the child. Each stream's non-empty
 * lines are logged once, when that stream ends.
 */
package LorviLor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * baksmali线程，耗时操作，建议启动线程后用join操作，等待结束
 * 
 *
 */
public class BakSmaliThreadImpl extends Thread{
	/**
	 * Set only after the process has finished with exit code 0.
	 */
	private boolean mbSucceed = false;	//是否成功
	/**
	 * Guards run; it becomes true only after init accepts all three paths.
	 */
	private boolean mbInit = false;		//是否初始化
	private String mstrCmd = "";
	private String[] marrayCmd = null;
	
	/**
	 * @param strApktoolPath  apktool全路径，带后缀
	 * @param strApkPath apk全路径
	 * @param strOutPath 反编译后保存的目录路径
	 * */
	public boolean init(String strApktoolPath, String strApkPath, String strOutPath)
	{
		// Arguments must be non-null; an empty one is rejected with a log line and false.
		if( strApktoolPath.isEmpty() || strApkPath.isEmpty() || strOutPath.isEmpty() )
		{
			LogWriter.getInst().WriteLog( "[error] BakSmaliThreadImpl.init failed, args err" );
			return false;
		}
				
		// Relies on java being on the PATH. The arguments are passed as an array, so paths with
		// spaces stay one argument each; mstrCmd is the same command for the log.
		marrayCmd = new String[] {"java", "-jar", strApktoolPath, "d", strApkPath, "-o", strOutPath};
		mstrCmd = String.join(" ", marrayCmd);
		mbInit = true;
		
		return true;
	}
	
	public boolean isSucceed()
	{
		return mbSucceed;
	}
	
	@Override
	public void run()
	{
		if( !mbInit )
			return ;

		LogWriter.getInst().WriteLog( "[info] cmd:"+mstrCmd );
		try {
			Process process = Runtime.getRuntime().exec(marrayCmd);
			//子线程读取标准输出
			InputStream isStdout = process.getInputStream();
			new Thread( new Runnable() 
			{
				@Override
				public void run()
				{
					try
					{
				    	BufferedReader br = new BufferedReader(new InputStreamReader(isStdout));
				    	String strReadLine = "";
				    	String strInfo = "";
				    	while( (strReadLine=br.readLine()) != null )
				    	{
				    		if( strReadLine.isEmpty() )
				    			continue;
				    		
				    		// Empty lines are skipped and the rest are joined with CRLF, so the
				    		// whole output goes into one log message.
				    		strInfo += strReadLine;
				    		strInfo += "\r\n";
				    	}
				    	
				    	if( !strInfo.isEmpty() )
				    	{
					    	strInfo = "[info] cmd:"+mstrCmd+", getInputStream:"+strInfo;
							LogWriter.getInst().WriteLog(strInfo);
				    	}
					}
					catch( Exception e )
					{
						e.printStackTrace();
						LogWriter.getInst().WriteLog( "[info] BakSmaliThreadImpl.run(), read getInputStream error, e:"+e.toString());
					}
				}
			}).start();
						
			//当前线程读取错误输出
			InputStream isStderr = process.getErrorStream();
	    	BufferedReader br = new BufferedReader(new InputStreamReader(isStderr));

	    	String strReadLine = "";
	    	String strInfo = "";
	    	while( (strReadLine=br.readLine()) != null )
	    	{
	    		if( strReadLine.isEmpty() )
	    			continue;
	    		
	    		strInfo += strReadLine;
	    		strInfo += "\r\n";
	    	}
	    	
	    	if( !strInfo.isEmpty() )
	    	{
		    	strInfo = "[info] cmd:"+mstrCmd+", getErrorStream:"+strInfo;
				LogWriter.getInst().WriteLog(strInfo);
	    	}			
			
			// waitFor is called only after standard error reaches end of stream. Any exception
			// skips this line and leaves mbSucceed false.
			mbSucceed = ( 0 == process.waitFor() );
		}
		catch (IOException e)
		{
			e.printStackTrace();
			
			String strInfo = "[info] BakSmaliThreadImpl.run(), cmd:"+mstrCmd+", e:"+e.toString();
			LogWriter.getInst().WriteLog(strInfo);			
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			
			String strInfo = "[info] BakSmaliThreadImpl.run(), cmd:"+mstrCmd+", e:"+e.toString();
			LogWriter.getInst().WriteLog(strInfo);			
		}
		
		return ;
	}
}
