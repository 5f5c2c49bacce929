/*
 * Tests that MethodSeqMgr, with RuleMgr loaded once from prule.txt, writes each call sequence that
 * reaches a permission-guarded API to either the analysed csv or the need-analyse csv. Each test
 * writes smali text into a temporary apk folder and runs the scanner through scan. It then
 * compares the two csv files, whose CRLF-ended rows list the permission, the starting API or
 * interface, and then callers outward.
 */
package LorviLor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Call sequences of MethodSeqMgr over smali folders, with the rules of evaluation/prule.txt. */
class MethodSeqMgrTest {
	/**
	 * Every scan here reports this permission, and LAST_LOCATION is written without argument
	 * types, so callLastLocation appends them to build the full invoke target.
	 */
	static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
	static final String LAST_LOCATION = "Landroid/location/LocationManager;->getLastKnownLocation";

	@TempDir
	Path tmp;

	/**
	 * Rules are loaded once for the whole class through the shared RuleMgr instance, and a failed
	 * load stops every test here.
	 */
	@BeforeAll
	static void loadRules() {
		assertTrue(RuleMgr.getInst().init(JobRunner.EVA_DIR.resolve("prule.txt").toString()));
	}

	/**
	 * Builds a minimal smali class: a class line, a super line, then each given member on its own
	 * line.
	 */
	private static String smali(String cls, String... lines) {
		return ".class public " + cls + "\n.super Ljava/lang/Object;\n" + String.join("\n", lines) + "\n";
	}

	private static String method(String name, String... lines) {
		return ".method public " + name + "\n" + String.join("\n", lines) + "\n.end method";
	}

	/**
	 * Builds a call to the traced API in invoke form; the registers carry no meaning for the scan.
	 */
	private static String callLastLocation() {
		return "invoke-virtual {v0, v1}, " + LAST_LOCATION + "(Ljava/lang/String;)Landroid/location/Location;";
	}

	/** Scans one apk's smali folder; returns the analysed and the need-analyse csv. */
	private String[] scan(String apk, ManifestParser manifest, String... files) throws Exception {
		Path dir = tmp.resolve(apk);
		// Files are named C0, C1 and so on in argument order, so the class names inside them need
		// not match their file names.
		for (int n = 0; n < files.length; n++) {
			JobRunner.write(dir.resolve("smali/C" + n + ".smali"), files[n]);
		}
		MethodSeqMgr mgr = new MethodSeqMgr(new ResultMgr());
		// Init takes the smali folder first, then the analysed csv path and the need-analyse csv
		// path.
		assertTrue(mgr.init(dir.resolve("smali").toString(), dir.resolve("a.csv").toString(), dir.resolve("n.csv").toString(), -1));
		// The first scan traces callers of the API, while the second, with true, starts from
		// classes that implement the listener interface.
		assertTrue(mgr.scanMethodSeq(FINE, Collections.singletonList(LAST_LOCATION), false));
		assertTrue(mgr.scanMethodSeq(FINE, Collections.singletonList("Landroid/location/LocationListener;"), true));
		if (manifest != null) {
			// Receivers are scanned only when a manifest is given, with actions A and B.
			assertTrue(mgr.scanReceiver(FINE, manifest.getReceiverInfos(), Arrays.asList("A", "B")));
		}
		// uninit runs before the reads so that the csv files hold their final contents.
		mgr.uninit();
		return new String[] {JobRunner.read(dir.resolve("a.csv")), JobRunner.read(dir.resolve("n.csv"))};
	}

	@Test
	void ruleMatchedSequencesAreAnalysedTheOthersPending() throws Exception {
		// Ad.load calls the API and Main.start calls Ad.load, while Main.go calls the API directly
		// and has no caller.
		String[] csv = scan("apk", null,
				smali("Lcom/google/ads/Ad;", method("load()V", callLastLocation())),
				smali("Lapp/Main;", method("go()V", callLastLocation()), method("start()V", "invoke-virtual {p0}, Lcom/google/ads/Ad;->load()V")));

		// The chain through the ads class matches a rule, so it is analysed, listed from the API
		// out to Main.start.
		assertEquals(FINE + "," + LAST_LOCATION + ",Lcom/google/ads/Ad;->load()V,Lapp/Main;->start()V\r\n", csv[0]);
		// Main.go's one-step sequence matches no rule, so it stays pending.
		assertEquals(FINE + "," + LAST_LOCATION + ",Lapp/Main;->go()V\r\n", csv[1]);
	}

	@Test
	void interfaceImplementationsAndReceiversStartSequences() throws Exception {
		// .Rcv listens for action B, and .Gone listens for action A but has no smali class.
		JobRunner.write(tmp.resolve("m/AndroidManifest.xml"), "<manifest xmlns:android=\"a\" package=\"app\"><application>"
				+ "<receiver android:name=\".Rcv\"><intent-filter><action android:name=\"B\"/></intent-filter></receiver>"
				+ "<receiver android:name=\".Gone\"><intent-filter><action android:name=\"A\"/></intent-filter></receiver>"
				+ "</application></manifest>");
		String[] csv = scan("apk", new ManifestParser(tmp.resolve("m").toString()),
				smali("Lapp/Listener;", ".implements Landroid/location/LocationListener;"),
				smali("Lapp/Lonely;", ".implements Landroid/location/LocationListener;"),
				smali("Lapp/Main;", method("start()V", "new-instance v0, Lapp/Listener;")),
				smali("Lapp/Rcv;"));

		assertEquals("", csv[0]);
		// The rows are sorted because the test does not fix their output order.
		List<String> need = Arrays.asList(csv[1].split("\r\n"));
		Collections.sort(need);
		// Rcv starts a sequence at its onReceive method, and Gone yields no row. Each implementer
		// starts at a new-instance entry, and only Listener's sequence continues to Main.start,
		// where it is created.
		assertEquals(Arrays.asList(
				FINE + ",B,Lapp/Rcv;->onReceive(Landroid/content/Context;Landroid/content/Intent;)V",
				FINE + ",Landroid/location/LocationListener;,Lapp/Listener;-><kingsoft-new-instance>,Lapp/Main;->start()V",
				FINE + ",Landroid/location/LocationListener;,Lapp/Lonely;-><kingsoft-new-instance>"), need);
	}

	@Test
	void eachApkStartsFromAnEmptyCallerTable() throws Exception {
		scan("first", null, smali("Lfirst/A;", method("f()V", callLastLocation())));
		// Only B.g appears for the second apk, so callers found in the first apk are not carried
		// into a later MethodSeqMgr.
		String[] csv = scan("second", null, smali("Lsecond/B;", method("g()V", callLastLocation())));

		assertEquals(FINE + "," + LAST_LOCATION + ",Lsecond/B;->g()V\r\n", csv[1]);
	}
}
