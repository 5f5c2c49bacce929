/*
 * Runs the whole program on the sample apks in a separate JVM through JobRunner and checks the
 * files it leaves. These are the per-apk folder, the ini report under result or empty_result, the
 * two sequence csv files, and the scanner and analyse summaries. Each test starts from a fresh
 * temporary folder and clears the filter and running lists beside the jar, since those persist
 * between runs. Earlier database entries written into the ini folder drive the signature,
 * rough-match and filter paths. One test calls RuleMgr directly to check end-anchored matching.
 */
package LorviLor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Analysing APKs: one, a folder, and the modes of APkParserMgr. */
class AnalyseJobTest {
	@TempDir
	Path tmp;
	/**
	 * Input folder for the apks; copyApks creates it, not setUp.
	 */
	Path in;
	Path rep;
	Path ini;

	@BeforeEach
	void setUp() throws Exception {
		// Cleared before each test so a list written by an earlier run cannot filter this test's
		// apks.
		JobRunner.resetEvaDir();
		in = tmp.resolve("in");
		rep = tmp.resolve("rep");
		ini = Files.createDirectories(tmp.resolve("ini"));
	}

	/**
	 * Positional arguments: apk path, report folder, first id and ini folder, then any extras;
	 * returns the program's combined output.
	 */
	private String analyse(String apk, String... more) throws Exception {
		String[] args = new String[4 + more.length];
		args[0] = in.resolve(apk).toString();
		args[1] = rep.toString();
		// The first id, which the report names below carry, e.g. privacyDB_1__unknown.ini.
		args[2] = "1";
		args[3] = ini.toString();
		System.arraycopy(more, 0, args, 4, more.length);
		return JobRunner.run(tmp, args);
	}

	@Test
	void oneApkGetsItsReport() throws Exception {
		JobRunner.copyApks(in, "locdemo.apk");
		analyse("locdemo.apk");

		// The per-apk folder is named after the apk file, extension included.
		Path dir = rep.resolve("locdemo.apk");
		assertTrue(Files.isRegularFile(dir.resolve("base_info.txt")));
		assertTrue(JobRunner.read(dir.resolve("strings.xml")).contains("LocDemo"));
		assertTrue(Files.isDirectory(dir.resolve("temp/smali")));
		String report = JobRunner.read(rep.resolve("result/privacyDB_1__unknown.ini"));
		// In these tests, the __unknown name appears only when no earlier database entry matched
		// the apk; report lines end in CRLF.
		assertTrue(report.startsWith("[baseInfo]\r\nid=1\r\npackage=com.example.locdemo\r\nappname=LocDemo\r\n"
				+ "firstVersion=1.2(3)\r\nlastVersion=1.2(3)\r\ncertMd5=" + JobRunner.LOCDEMO_CERT_MD5
				+ "\r\nsignMd5=" + JobRunner.LOCDEMO_SIGN_MD5 + "\r\n"), report);
		// FINE_LOCATION has a rule-made describe and also one pending sequence, so the filled
		// section still carries the pending count note.
		assertTrue(report.contains("[FINE_LOCATION]\r\ndescribe=1款广告插件获取精确位置\r\noperation=2\r\n;备注: 需要人工分析的函数序列数为1"), report);
		assertTrue(report.contains("[READ_CONTACTS]\r\ndescribe=获取了权限，没有读取通讯录的代码\r\noperation=0"), report);
		// Categories with only pending sequences leave describe and operation empty.
		assertTrue(report.contains("[RECEIVE_SMS]\r\ndescribe=\r\noperation=\r\n;备注: 需要人工分析的函数序列数为1"), report);
		assertTrue(report.contains("[GET_PHONE_NUMBER]\r\ndescribe=\r\noperation=\r\n;备注: 需要人工分析的函数序列数为1"), report);
		assertTrue(report.contains("[notes]\r\nAd_number=1\r\nauthor=\r\ndate="), report);

		String need = JobRunner.read(dir.resolve("need_analyze_method_seqs.csv"));
		// Api paths read outward: permission, the api, then each caller up to onCreate.
		assertTrue(need.contains("android.permission.READ_PHONE_STATE,Landroid/telephony/TelephonyManager;->getLine1Number,"
				+ "Lcom/example/locdemo/MainActivity;->readPhone()Ljava/lang/String;,Lcom/example/locdemo/MainActivity;->onCreate(Landroid/os/Bundle;)V\r\n"), need);
		// Interface paths: the interface, the implementing class's new-instance step, then where
		// that class is created.
		assertTrue(need.contains("android.permission.ACCESS_FINE_LOCATION,Landroid/location/LocationListener;,"
				+ "Lcom/example/locdemo/MyLocationListener;-><kingsoft-new-instance>,Lcom/example/locdemo/MainActivity;->onCreate(Landroid/os/Bundle;)V\r\n"), need);
		// Receiver paths: the intent filter, then the receiver's onReceive.
		assertTrue(need.contains("android.permission.RECEIVE_SMS,android.provider.Telephony.SMS_RECEIVED,"
				+ "Lcom/example/locdemo/SmsReceiver;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V\r\n"), need);
		assertTrue(JobRunner.read(rep.resolve("analyze_result.txt")).contains("[analyze_succeed] id:1, "));
	}

	@Test
	void folderGetsOneReportPerApkAndTheEmptyOneIsMoved() throws Exception {
		JobRunner.copyApks(in, "locdemo.apk", "plain.apk");
		// Ids are given out from 5, so locdemo gets 5 and plain 6; plain finds nothing, so its
		// report goes to empty_result without the suffix.
		JobRunner.run(tmp, in.toString(), rep.toString(), "5", ini.toString());

		assertTrue(Files.isRegularFile(rep.resolve("result/privacyDB_5__unknown.ini")));
		String empty = JobRunner.read(rep.resolve("empty_result/privacyDB_6.ini"));
		assertTrue(empty.contains("package=com.example.plain"), empty);
		assertFalse(Files.exists(rep.resolve("result/privacyDB_6.ini")));
		// Each apk's csv files must mention only its own package, so no caller data from one apk
		// may carry into the next in the same run.
		for (String[] apk : new String[][] {{"plain.apk", "locdemo"}, {"locdemo.apk", "plain"}}) {
			Path dir = rep.resolve(apk[0]);
			String seqs = JobRunner.read(dir.resolve("need_analyze_method_seqs.csv")) + JobRunner.read(dir.resolve("auto_analyzed_method_seqs.csv"));
			assertFalse(seqs.contains("com/example/" + apk[1]), seqs);
		}
	}

	@Test
	void adSdkSequencesAreCountedInTheReport() throws Exception {
		JobRunner.copyApks(in, "locdemo.apk");
		analyse("locdemo.apk");

		String report = JobRunner.read(rep.resolve("result/privacyDB_1__unknown.ini"));
		assertTrue(report.contains("describe=1款广告插件获取精确位置\r\n"), report);
		assertTrue(report.contains("[notes]\r\nAd_number=1\r\n"), report);
		// The ad sequence matched a rule, so it goes to the auto-analysed csv rather than the
		// pending one.
		assertTrue(JobRunner.read(rep.resolve("locdemo.apk/auto_analyzed_method_seqs.csv"))
				.contains("android.permission.ACCESS_FINE_LOCATION,Landroid/location/LocationManager;->getLastKnownLocation,Lcom/google/ads/AdView;"));
	}

	@Test
	void endAnchoredRuleIsMatchedAtTheLastOccurrenceOfItsLastPart() throws Exception {
		RuleMgr rules = new RuleMgr();
		assertTrue(rules.init(JobRunner.write(tmp.resolve("prule.txt"), "CAT|a*b|d|1\n").toString()));
		// a,b,c,b matches a*b because its last b ends the sequence; in a,b,c the last b is
		// followed by c, so the end-anchored pattern fails.
		assertEquals(1, rules.matchRules("a,b,c,b").size());
		assertEquals(0, rules.matchRules("a,b,c").size());
	}

	@Test
	void knownSignatureIsRecordedWithoutReport() throws Exception {
		JobRunner.copyApks(in, "locdemo.apk");
		// Same package and sign md5 but a different cert md5: the apk counts as known, so no
		// report is written.
		JobRunner.write(ini.resolve("privacyDB_7.ini"), JobRunner.ini(7, "com.example.locdemo", "1.0(1)-1.0(1)", "0", JobRunner.LOCDEMO_SIGN_MD5, ""));
		analyse("locdemo.apk");

		assertFalse(Files.exists(rep.resolve("result/privacyDB_1__unknown.ini")));
		String scanner = JobRunner.read(rep.resolve("scanner_result.txt"));
		assertTrue(scanner.contains("id:00000007, cert_md5:0, pkg_name:com.example.locdemo"), scanner);
		// -1 zero-padded to eight characters marks the apk that got no new report.
		assertTrue(scanner.contains("new_id:-0000001, cert_md5:" + JobRunner.LOCDEMO_CERT_MD5), scanner);
		// The known apk is listed with the matching entry's id, so later filtered runs skip it.
		assertEquals("locdemo.apk=7\r\n", JobRunner.read(JobRunner.EVA_DIR.resolve("apkfilter.txt")));
	}

	@Test
	void roughMatchRebuildsTheEarlierReport() throws Exception {
		JobRunner.copyApks(in, "locdemo.apk");
		// Old sections whose describe presence agrees with the new result; the cert md5 matches
		// while the sign md5 does not.
		String sections = "[FINE_LOCATION]\ndescribe=old ad\noperation=2\n\n[READ_CONTACTS]\ndescribe=c\noperation=0\n\n"
				+ "[READ_CALLLOG]\ndescribe=l\noperation=0\n\n[RECEIVE_SMS]\ndescribe=s\noperation=1\n\n"
				+ "[GET_PHONE_NUMBER]\ndescribe=p\noperation=1\n\n[READ_SMS]\ndescribe=\noperation=\n\n";
		JobRunner.write(ini.resolve("privacyDB_7.ini"), JobRunner.ini(7, "com.example.locdemo", "1.0(1)-1.2(3)",
				JobRunner.LOCDEMO_CERT_MD5, "0123456789abcdef0123456789abcdef", sections));
		analyse("locdemo.apk");

		assertFalse(Files.exists(rep.resolve("result/privacyDB_1__unknown.ini")));
		String report = JobRunner.read(rep.resolve("result/privacyDB_1.ini"));
		// The rebuilt report takes id 1 but keeps the old appname x and the old first version.
		assertTrue(report.startsWith("[baseInfo]\r\nid=1\r\npackage=com.example.locdemo\r\nappname=x\r\nfirstVersion=1.0(1)\r\n"), report);
		assertTrue(report.contains("signMd5=" + JobRunner.LOCDEMO_SIGN_MD5 + "\r\n"), report);
		// Old comment lines such as ;md5=0 and the old notes date are not carried over.
		assertFalse(report.contains(";md5=0\r\n"), report);
		assertTrue(report.contains("[FINE_LOCATION]\r\ndescribe=old ad\r\n"), report);
		assertFalse(report.contains("date=2020.01.01"), report);
		String scanner = JobRunner.read(rep.resolve("scanner_result.txt"));
		assertTrue(scanner.contains("id:00000007,") && scanner.contains("new_id:00000001,"), scanner);
	}

	@Test
	void roughMatchNeedsTheSectionsToAgree() throws Exception {
		JobRunner.copyApks(in, "locdemo.apk");
		// the earlier report holds no describe for FINE_LOCATION, which the new result has
		JobRunner.write(ini.resolve("privacyDB_7.ini"), JobRunner.ini(7, "com.example.locdemo", "1.0(1)-1.2(3)",
				JobRunner.LOCDEMO_CERT_MD5, "0123456789abcdef0123456789abcdef", "[READ_CONTACTS]\ndescribe=c\n\n"));
		analyse("locdemo.apk");

		// One disagreeing section is enough for a new __unknown report and no link to entry 7.
		assertTrue(Files.isRegularFile(rep.resolve("result/privacyDB_1__unknown.ini")));
		assertFalse(JobRunner.read(rep.resolve("scanner_result.txt")).contains("id:00000007"));
	}

	@Test
	void monitorSkipsFilteredAndUnfinishedApks() throws Exception {
		JobRunner.copyApks(in, "locdemo.apk", "plain.apk");
		JobRunner.write(JobRunner.EVA_DIR.resolve("apkfilter.txt"), "locdemo.apk=3\r\n");
		// apkfilter.txt lists locdemo.apk and running_cfg.txt names plain.apk, so both are
		// reported as filtered.
		JobRunner.write(JobRunner.EVA_DIR.resolve("running_cfg.txt"), "1,2," + in.resolve("plain.apk") + "," + in);
		String out = JobRunner.run(tmp, in.toString(), rep.toString(), "1", ini.toString(), "me", "-1", "1");

		assertTrue(out.contains("apk is filterd, path:" + in.resolve("locdemo.apk")), out);
		assertTrue(out.contains("apk is filterd, path:" + in.resolve("plain.apk")), out);
		// Neither apk is analysed, so no ini file appears anywhere under the report folder.
		assertFalse(Files.walk(rep).anyMatch(p -> p.toString().endsWith(".ini")));
	}

	@Test
	void onlyListedPackagesOrAppNamesAreAnalysed() throws Exception {
		JobRunner.copyApks(in, "locdemo.apk", "plain.apk");
		JobRunner.write(tmp.resolve("pkgs.txt"), "com.example.plain\n");
		JobRunner.write(tmp.resolve("apps.txt"), "LocDemo\n");
		// Only com.example.plain is analysed; it finds nothing, so its report goes to empty_result
		// and locdemo gets none.
		JobRunner.run(tmp, in.toString(), rep.toString(), "1", ini.toString(), "me", "-1", "pkgs.txt");
		assertTrue(Files.isRegularFile(rep.resolve("empty_result/privacyDB_1.ini")));
		assertFalse(Files.exists(rep.resolve("result/privacyDB_1__unknown.ini")));

		Path rep2 = tmp.resolve("rep2");
		// none.txt is never written, so selection falls to apps.txt, which names LocDemo by app
		// name.
		JobRunner.run(tmp, in.toString(), rep2.toString(), "1", ini.toString(), "me", "-1", "none.txt", "apps.txt");
		assertTrue(JobRunner.read(rep2.resolve("result/privacyDB_1__unknown.ini")).contains("package=com.example.locdemo"));
		assertFalse(Files.exists(rep2.resolve("empty_result")));
	}
}
