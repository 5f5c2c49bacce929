/*
 * Counts distinct ad names behind phone-number and location API hits and writes those counts into
 * a GBK ini file. writeAdInfo zeroes the static counters, has getAdNum fill them from adName.txt
 * beside the code location and from the auto csv, and takes the larger count with getMaxNum. It
 * then rebuilds the ini in a temp file and moves that file over the original. getAdNum only adds
 * to the counters, so it relies on that reset.
 */
package LorviLor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class AdParser {
	/**
	 * Shared between getAdNum, which only increments these counters, and writeAdInfo, which zeroes
	 * them before and after use.
	 */
	private static int loc_num=0;
	private static int phone_num=0;

	/**
	 * Rewrites the ini file in place, tagging permission describe lines with the counts gathered
	 * by getAdNum. The static counts are reset to zero at the start and the end, so each call
	 * starts fresh. If the temp file cannot take the original's place it is kept and false is
	 * returned.
	 */
	public static boolean writeAdInfo(String ini_name, String need_csv_name, String auto_csv_name) throws IOException{
		String new_ini_name = ini_name.replace("privacyDB", "temp");
		String ad_name=getCurDir()+File.separator+"adName.txt";
		loc_num=0;
		phone_num=0;
		getAdNum(auto_csv_name, ad_name);
		int adNum=getMaxNum();
		
		FileInputStream fis = new FileInputStream(ini_name);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis,"ISO-8859-1"));
		String str_tmp="";
		try {
			String strSrc = reader.readLine();
			while (strSrc != null){
				// Lines are read as ISO-8859-1, which maps each byte to one char, so getBytes
				// recovers the raw bytes for decoding as GBK.
				strSrc = new String(strSrc.getBytes("ISO-8859-1"), "GBK");
				// The permission line is copied and the next line is consumed here. If that next
				// line is an untagged describe line, 广告 is replaced by the count, so loc_num 3
				// gives 3款广告, and the 款广告 check stops a rerun from tagging it twice.
				if(loc_num!=0 && (strSrc.contains("FINE_LOCATION") || strSrc.contains("COARSE_LOCATION") || strSrc.contains("WIFI_LOCATION"))){
					str_tmp += strSrc + "\r\n";
					strSrc = reader.readLine();
					strSrc = new String(strSrc.getBytes("ISO-8859-1"), "GBK");
					if(strSrc.contains("广告") && strSrc.contains("describe=") && !strSrc.contains("款广告")){
						String tmp=strSrc.replace("广告",loc_num+"款广告");
						str_tmp += tmp + "\r\n";
					}
					else{str_tmp += strSrc + "\r\n";}
				}
				else if(phone_num !=0 && strSrc.contains("GET_PHONE_NUMBER")){
						str_tmp += strSrc + "\r\n";
						strSrc = reader.readLine();
						strSrc = new String(strSrc.getBytes("ISO-8859-1"), "GBK");
						if(strSrc.contains("广告") && strSrc.contains("describe=") && !strSrc.contains("款广告")){
							String tmp=strSrc.replace("广告",phone_num+"款广告");
							str_tmp += tmp + "\r\n";
						}
						else{str_tmp += strSrc + "\r\n";}				
				}
			
				else if(adNum!=0 && strSrc.contains("notes")){
					str_tmp += strSrc + "\r\n";
					str_tmp += "Ad_number="+adNum+"\r\n";
					strSrc = reader.readLine();
					strSrc = new String(strSrc.getBytes("ISO-8859-1"), "GBK");
					if(!strSrc.contains("Ad_number=")){
						str_tmp += strSrc + "\r\n";
					}
				}			
				else{str_tmp += strSrc + "\r\n";}
			
				strSrc = reader.readLine();
			}
		} finally {
			reader.close();
			fis.close();
		}
		// Written as GBK, the charset the lines were decoded from.
		OutputStreamWriter osw = new OutputStreamWriter(
				new FileOutputStream(new_ini_name,false), "GBK");
		osw.write(str_tmp);
		osw.close();
		File file=new File(ini_name);
		// Replaces the original file by deleting it and renaming the temp file onto its path.
		file.delete();	
		File file_new=new File(new_ini_name);
		if(!file_new.renameTo(file)){
			return false;
		}
		file_new.delete();
		
		loc_num=0;
		phone_num=0;
		return true;
	}

	/**
	 * Larger of the two counts, e.g. loc_num 2 and phone_num 5 give 5; a result of zero leaves the
	 * notes section untouched.
	 */
	public static int getMaxNum(){
		int max=0;
		if(loc_num > phone_num){max=loc_num;}
		else{max=phone_num;}
		return max;
	}
	
	
	/**
	 * Collects distinct ad names from ad_name up to the first empty line: the text after
	 * getLine1Number* (15 chars) for phone, and the text after LOCATION* (9 chars) for location.
	 * Each auto csv line naming a matching API counts the first listed name it contains and then
	 * removes that name, so each name counts once; two csv lines with the same name add 1.
	 */
	public static void getAdNum(String auto_csv_name, String ad_name) throws IOException{
		String strSrc = "";
		ArrayList<String> ad_list_location=new ArrayList<String>();
		ArrayList<String> ad_list_phone=new ArrayList<String>();
		
		FileInputStream fis = new FileInputStream(ad_name);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		try {
			strSrc = reader.readLine();
			while (strSrc != null && !strSrc.equals("")) {
				if(strSrc.contains("getLine1Number")){
					strSrc=strSrc.substring(strSrc.indexOf("getLine1Number*") + 15, strSrc.length());
					if(!ad_list_phone.contains(strSrc)){
						ad_list_phone.add(strSrc);
					}
				}
				else if(strSrc.contains("LOCATION")){
					strSrc=strSrc.substring(strSrc.indexOf("LOCATION*") + 9, strSrc.length());
					if(!ad_list_location.contains(strSrc)){
						ad_list_location.add(strSrc);
					}
				}
			strSrc = reader.readLine();
			}
		} finally {
			reader.close();
			fis.close();
		}
		
		FileInputStream fis_auto = new FileInputStream(auto_csv_name);
		BufferedReader auto_reader = new BufferedReader(new InputStreamReader(fis_auto));
		try {
			String auto_str = auto_reader.readLine();
		
			while (auto_str != null) {
				if(auto_str.contains("getLine1Number")){
					for(int i=0;i<ad_list_phone.size();i++){
						if(auto_str.contains(ad_list_phone.get(i))){
							phone_num++;
							ad_list_phone.remove(ad_list_phone.get(i));
							break;
						}
					}
				}
				else if(auto_str.contains("ACCESS_COARSE_LOCATION") || 
						auto_str.contains("ACCESS_FINE_LOCATION") ||
						auto_str.contains("getScanResults")){
					for(int i=0;i<ad_list_location.size();i++){
						if(auto_str.contains(ad_list_location.get(i))){
							loc_num++;
							ad_list_location.remove(ad_list_location.get(i));
							break;
						}
					}
				}
			auto_str = auto_reader.readLine();
			}
		} finally {
			auto_reader.close();
			fis_auto.close();	
		}
		ad_list_location.clear();
		ad_list_phone.clear();
	}
	
	/**
	 * Directory holding the jar, or the parent of a class directory, taken from the URL-decoded
	 * code source path; empty if decoding fails.
	 */
	public static String getCurDir() {
		String strDir = "";
		try {
			strDir = URLDecoder.decode(AdParser.class.getProtectionDomain()
					.getCodeSource().getLocation().getPath(), "UTF-8");
			if (strDir.length() > 0) {
				File file = new File(strDir);
				strDir = file.getParent();
			}
		} catch (UnsupportedEncodingException e) {
			strDir = "";
		}
		return strDir;
	}


}
