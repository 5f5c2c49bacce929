/*
 * Tests the -scan job, which matches the APKs of an input path against privacyDB ini files. It
 * records each APK in the full, sign-md5, part or not-matched csv under a result folder named from
 * the time argument. Each test copies two sample APKs into a fresh input folder and writes its own
 * ini files.
 */
package LorviLor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -scan: APKs matched against the feature database. */
class ScanJobTest {
	/**
	 * The columns are time period, sensitive flag, package, app name, version, signing md5, file
	 * md5, feature id and file path.
	 */
	static final String HEADER = "时间段,是否敏感,包名,应用名,版本,签名md5,文件md5,特征id,文件路径\r\n";

	@TempDir
	Path tmp;
	Path in;
	Path rep;
	Path ini;

	@BeforeEach
	void setUp() throws Exception {
		in = JobRunner.copyApks(tmp.resolve("in"), "locdemo.apk", "plain.apk");
		rep = tmp.resolve("rep");
		ini = Files.createDirectories(tmp.resolve("ini"));
	}

	private String csv(String name) throws Exception {
		// The time argument 2026_12_12_10 yields the folder result_2026_12_12, with the hour part
		// dropped.
		return JobRunner.read(rep.resolve("result_2026_12_12").resolve(name));
	}

	@Test
	void fullAndSignMd5MatchesAreRecorded() throws Exception {
		// Feature 11 has locdemo's package, a version range that holds 1.2(3), and its certificate
		// md5. Feature 12 has plain's sign md5 with the range 9.0(9), which plain's 1.0(1) falls
		// outside.
		JobRunner.write(ini.resolve("privacyDB_11.ini"), JobRunner.ini(11, "com.example.locdemo", "1.0(1)-1.2(3)", JobRunner.LOCDEMO_CERT_MD5, "0", ""));
		JobRunner.write(ini.resolve("privacyDB_12.ini"), JobRunner.ini(12, "com.example.plain", "9.0(9)-9.0(9)", "0", JobRunner.PLAIN_SIGN_MD5, ""));
		JobRunner.run(tmp, "-scan", in.toString(), rep.toString(), ini.toString(), "2026_12_12_10");

		// The full match is flagged true, and the APK is moved from the input folder into
		// full_match_apk_dir.
		assertEquals(HEADER + "2026_12_12_10,true,com.example.locdemo,LocDemo,1.2(3)," + JobRunner.LOCDEMO_CERT_MD5
				+ ",e885bb2b9d23baaf269c2e3dffaf94e0,11," + in.resolve("locdemo.apk") + "\r\n", csv("full_match_result.csv"));
		assertTrue(Files.isRegularFile(rep.resolve("result_2026_12_12/full_match_apk_dir/locdemo.apk")));
		assertFalse(Files.exists(in.resolve("locdemo.apk")));
		// The sign-md5 match leaves plain.apk in place, and no part match occurs, so that csv
		// holds only its header.
		assertTrue(csv("sign_md5_match_result.csv").startsWith(HEADER + "2026_12_12_10,false,com.example.plain,Plain,1.0(1),"), csv("sign_md5_match_result.csv"));
		assertTrue(csv("sign_md5_match_result.csv").endsWith(",12," + in.resolve("plain.apk") + "\r\n"));
		assertTrue(Files.isRegularFile(in.resolve("plain.apk")));
		assertEquals(HEADER, csv("part_match_result.csv"));
	}

	@Test
	void onlyPartMatchesAreLeft() throws Exception {
		// another certificate: the package alone matches
		JobRunner.write(ini.resolve("privacyDB_11.ini"), JobRunner.ini(11, "com.example.locdemo", "1.0(1)-1.2(3)", "0", "0", ""));
		// Plain's version now falls inside the range, yet its row is still recorded as a sign-md5
		// match.
		JobRunner.write(ini.resolve("privacyDB_12.ini"), JobRunner.ini(12, "com.example.plain", "1.0(1)-1.0(1)", "0", JobRunner.PLAIN_SIGN_MD5, ""));
		// With the extra 1 argument, the sign-md5 matched plain.apk is removed from the input
		// folder and leaves no copy in temp.
		JobRunner.run(tmp, "-scan", in.toString(), rep.toString(), ini.toString(), "2026_12_12_10", "1");

		// Locdemo matches by package alone, so it is recorded as a part match and copied to
		// part_match_apk_dir.
		assertTrue(csv("part_match_result.csv").endsWith(",11," + in.resolve("locdemo.apk") + "\r\n"), csv("part_match_result.csv"));
		assertTrue(Files.isRegularFile(rep.resolve("result_2026_12_12/part_match_apk_dir/locdemo.apk")));
		assertTrue(csv("sign_md5_match_result.csv").endsWith(",12," + in.resolve("plain.apk") + "\r\n"));
		assertFalse(Files.exists(in.resolve("plain.apk")));
		assertFalse(Files.exists(rep.resolve("temp/plain.apk")));
	}

	@Test
	void unmatchedApksAreRecordedAndWithOnlyPartDeleted() throws Exception {
		Files.delete(in.resolve("locdemo.apk"));
		// A single APK path works as the input, and the empty ini folder gives no match.
		JobRunner.run(tmp, "-scan", in.resolve("plain.apk").toString(), rep.toString(), ini.toString(), "2026_12_12_10", "1");

		assertTrue(csv("not_match_result.csv").endsWith("\r\n2026_12_12_10,false,com.example.plain,Plain,1.0(1),15fc96d2a1caded0cf25d172e354d637,"
				+ "2721b0aa974484175cfea9c15aa381f7," + in.resolve("plain.apk") + "\r\n"), csv("not_match_result.csv"));
		assertFalse(Files.exists(in.resolve("plain.apk")));
	}

	@Test
	void endAnchoredSensitivePatternIsMatchedAtTheLastOccurrence() throws Exception {
		SensitiveRuleMgr rules = new SensitiveRuleMgr();
		assertTrue(rules.init(JobRunner.write(tmp.resolve("sensitive_rule.txt"), "com.*pay|none\n").toString()));
		// The pattern must end the name: com.pay.pay ends in pay and matches, while com.pay.x does
		// not.
		assertTrue(rules.isMatch("com.pay.pay", "x"));
		assertFalse(rules.isMatch("com.pay.x", "x"));
	}

	@Test
	void missingFeatureFolderFailsInit() throws Exception {
		// A feature folder that does not exist makes init fail, and the failure is reported in the
		// output.
		String out = JobRunner.run(tmp, "-scan", in.toString(), rep.toString(), tmp.resolve("none").toString());
		assertTrue(out.contains("ApkScanMgr.init failed"), out);
	}
}
