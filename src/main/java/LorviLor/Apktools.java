package LorviLor;

import brut.apktool.Main;
import brut.common.BrutException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * 基于apktool实现的一些功能
 * */
public class Apktools {
	private static long SMALI_PARSER_TIME_OUT = 30*1000;//反编译超时为30秒
	
	/**
	 * Maps a value 0 to 15 to its lowercase hex digit; toHexString indexes it with each half of a
	 * byte.
	 */
	private static char hexChar[] = {'0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd',
        'e', 'f'};
	
    /**
     * Calls apktool's entry point in this JVM with the same arguments as the command line "d <apk>
     * -o <out>". There is no timeout, and failures are only printed, so the caller gets no result.
     */
    public static void baksmali( String apk, String out){
    	//输入 apk 文件，输出 smali,apktool
	    String args[] = new String[4];  
	    args[0] = "d";  
	    args[1] = apk;  
	    args[2] = "-o";  
	    args[3] = out;  
	    try {  
	        Main.main(args);  
	    } catch (BrutException e) {  
	        e.printStackTrace();  
	    }  
	      
    }
    
    /**
     * 输入 apk 文件，输出 smali，在子线程中调用外部 apktool，带超时
     * */
    public static boolean baksmaliWithTimeout( String strApktoolPath, String apk, String out){
    	BakSmaliThreadImpl obj = new BakSmaliThreadImpl();
    	boolean bRet = obj.init(strApktoolPath, apk, out);
    	if( !bRet )
    		return bRet;
    	
    	obj.setName("BakSmaliThread");
		obj.start();
		try{
			// join returns when the worker ends or after 30000 ms, whichever comes first. A
			// timeout raises nothing, so the outcome is read from isSucceed below, which is still
			// false unless the process exited with 0. interrupt then wakes the worker if it is
			// blocked in waitFor, so it logs and returns.
			obj.join(SMALI_PARSER_TIME_OUT );//最长等待30秒
			obj.interrupt();
		}catch( InterruptedException e){
			// Reached only when this calling thread is interrupted during join; the result is then
			// false without asking the worker.
			bRet = false;
			e.printStackTrace();
			LogWriter.getInst().WriteLog("[error] baksmaliWithTimeout time out, apk:"+apk+", out:"+out+", e:"+e.toString()+", time:"+SMALI_PARSER_TIME_OUT);
		}

    	if( bRet ){
			// True only if the worker saw the process exit with code 0.
			bRet = obj.isSucceed();
			LogWriter.getInst().WriteLog("[info] baksmaliWithTimeout return : "+bRet);
		}
    	
    	return bRet;
    }
    
    public static String getFileMd5(String fileName) throws Exception {  
        InputStream fis = new FileInputStream(fileName);  
        String md5 = getFileMd5(fis);  
        fis.close();  
        return md5;  
    }  
    
    /**
     * 获取数字签名md5
     * @param signToolPath 计算签名md5的命令路径，要带exe全路径
     * @param apkPath apk文件路径，要带后缀apk全路径  f:\xxxfffsss\d6fc0a53be3d6c55d02335be18673c00.apk
     * */
    public static String getSignMd5( String signToolPath, String apkPath ){
    	String strSignMd5 = "";
		InputStream is = null;
		InputStream isErr = null;
		try {
			// Both paths are passed as separate arguments so that paths containing spaces stay one
			// argument each.
			String[] arrayCmd = {signToolPath, apkPath};
			Process process = Runtime.getRuntime().exec(arrayCmd);
			is = process.getInputStream();
			isErr = process.getErrorStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String readLine = "";
			//读到第一行以32位md5结尾的输出为止
			while ((readLine = br.readLine()) != null) {
				// Splits on single spaces, so a line like "MD5 : " followed by a 32-character
				// value gives three tokens, and the last token is taken. Other lines are echoed
				// token by token. An empty string is returned when no line matches.
				String[] ss = readLine.split(" ");
				int nSize = ss.length;
				
				if( ss.length>=3 && ss[nSize-1].length()==32){
					strSignMd5 = ss[nSize-1];
					break;
				}else{
					for (String str : ss) {
						System.out.println("str======" + str);
					}
				}
			}
			
			isErr.read();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();

				if (isErr != null)
					isErr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return strSignMd5;
    }
    
    /**
     * 获取apk签名文件中的证书的md5值
     * 
     * @param opensslPath openssl.exe路径，要带exe全路径
     * @param rsaPath copy出来的临时文件路径，要带后缀rsa 全路径
     * @param apkPath apk文件路径，要带后缀apk全路径  f:\xxxfffsss\d6fc0a53be3d6c55d02335be18673c00.apk
     * */
    public static String getCertMd5(String opensslPath,String rsaPath,String apkPath){
    	String certMd5= "";
		try {
			// Copies the .RSA entry out of the APK to rsaPath first, because the openssl command
			// below reads the signature block from that file. A file left there by an earlier call
			// is deleted first, so an APK without a .RSA entry is not given another APK's block.
			new File(rsaPath).delete();
			getApkKeyFile(apkPath,rsaPath);
		} catch ( Exception e1) {
			e1.printStackTrace();
			return  certMd5;
		}
		
		try {
			Process process = Runtime.getRuntime().exec(
					new String[] {opensslPath, "pkcs7", "-in", rsaPath, "-inform", "DER", "-print_certs"});
			InputStream is = process.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String readLine = "";
			String result= "";
			boolean bAdd = false;
			while ((readLine = br.readLine()) != null) {

				// The END test comes before the append and the BEGIN test after it, so only the
				// base64 lines between the markers are kept, never the marker lines. With several
				// certificates, their bodies are joined in order.
				if(readLine.contains("END CERTIFICATE")){
					bAdd =false;
				}
				if(bAdd){
					result = result +readLine;
				}
				if(readLine.contains("BEGIN CERTIFICATE")){
					bAdd = true;
				}
				
			}
			// openssl has printed all it will; this ends it and closes its streams.
			process.destroy();
			
			// readLine already dropped the line breaks, so after removing spaces the hash covers
			// the concatenated base64 text, not the decoded certificate bytes.
			result=result.replace(" ", "");
			certMd5 = getStrMd5(result);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return certMd5;
    }
    
    /**
     * 获取apk签名文件，一般在META-INF/CERT.RSA
     * 
     * */
    private static String getApkKeyFile( String apkPath, String outputPath ) throws Exception{
    	String md5Str = "";
    	
    	//用ZipFile读ZIP文件 
         ZipFile  zf=new ZipFile(apkPath);  
         InputStream in = new BufferedInputStream(new FileInputStream(apkPath)); 
         ZipInputStream zin = new ZipInputStream(in);
         ZipEntry ze;   
         try {
             while ((ze = zin.getNextEntry())!= null ) { 
                 if (!ze.isDirectory()) { 
                	 //定位以.RSA结尾的签名文件，获取该文件
                     if( ze.getName().endsWith(".RSA")){
                        InputStream is = zf.getInputStream(ze); 
                    
                        copyFile(is, outputPath);
                        is.close();
                     }
                 }  
             } 
             zin.closeEntry();
         } finally {
             zin.close();
             zf.close();
         }

    	return md5Str;
    }
    
    private static String getFileMd5(InputStream is) throws Exception {  
        byte[] buffer = new byte[1024];  
        MessageDigest md5 = MessageDigest.getInstance("MD5");  
        int numRead = 0;  
        while ((numRead = is.read(buffer)) > 0) {  
            md5.update(buffer, 0, numRead);  
        }  
        return toHexString(md5.digest());  
   }  

    public static String getStrMd5( String str )
    {
    	String md5Str = "";
    	try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			byte b[] = md.digest();

			int i;
			StringBuffer buf = new StringBuffer("");
			// Converts each signed byte to the range 0 to 255 and pads values under 16 with a
			// zero. For example, -85 becomes 171 and is written "ab", and 5 is written "05".
			for (int offset=0; offset<b.length; offset++) {
				i = b[offset];
				if (i<0)
					i+= 256;
				if (i<16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}

			md5Str = buf.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return md5Str;
    }
    
    /**
     * Copies in 2048-byte chunks until end of stream. The output file is closed here, but the
     * input stream is left for the caller to close.
     */
    public static void copyFile(InputStream is, String outputPath) throws IOException
    {
        byte[] buffer = new byte[2048];
        FileOutputStream fos = null;

        try
        {
            int nSize = 0;
            
            // Passing false truncates any existing file. Errors are printed and thrown on, so
            // callers do not go on with a missing or partial file.
            fos = new FileOutputStream(outputPath, false);
                
            while( (nSize = is.read(buffer)) != -1 )
            {
                fos.write(buffer, 0, nSize);
            }           
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            if(fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
    }
    
    private static String toHexString( byte[] b ){
    	    StringBuilder sb = new StringBuilder(b.length * 2);  
    	    for (int i = 0; i < b.length; i++) {  
    	        // Masking after the byte is widened to int gives indices 0 to 15 even for negative
    	        // bytes. For 0xAB, the high half is 10 ('a') and the low half is 11 ('b').
    	        sb.append(hexChar[(b[i] & 0xf0) >>> 4]);  
    	        sb.append(hexChar[b[i] & 0x0f]);  
    	    }  
    	    return sb.toString();  
    	}

    
    /**
     * Manual run: prints the native library search path, then computes one certificate MD5 from
     * fixed tool and file paths.
     */
    public static void main(String[] args) {
    	System.out.println( System.getProperty("java.library.path") ); 

    	String certMd5 = Apktools.getCertMd5( "d:\\svn\\phone_duba\\utils\\tools\\LorviLor\\tool\\openssl.exe", "f:\\xxxfffsss\\315a2dcacb9c4b65e18edd4b474fae64.apk\\temp\\rsa.RSA", "f:\\modify_signmd5_7\\apk\\2012_11_19\\2012_11_19_20_13_07--privacyDB__1\\0102580a04471b73e3c33f36202f7bb9.apk");
        System.out.println("certMd5 ================ "+certMd5);
    }
	
}
