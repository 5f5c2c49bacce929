/*
 * Writes small decoded-folder layouts into a temporary folder and checks what ManifestParser reads
 * from them. The first layout has a @string label, quoted versions found only in apktool.yml, a
 * duplicated permission and three receiver name forms. The second has versions in both files, to
 * show the manifest wins. The third has no manifest at all.
 */
package LorviLor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What ManifestParser reads from a folder apktool decoded an apk into. */
class ManifestParserTest {
	@TempDir
	Path tmp;

	@Test
	void readsLabelVersionsPermissionsAndReceivers() throws Exception {
		// The receivers cover the relative ".Rel", the full "org.other.Full" and the dotless
		// "Short", the last with no intent filter.
		JobRunner.write(tmp.resolve("AndroidManifest.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.ex\">\n"
				+ "<uses-permission android:name=\"android.permission.READ_SMS\"/>\n"
				+ "<uses-permission android:name=\"android.permission.CAMERA\"/>\n"
				+ "<uses-permission android:name=\"android.permission.READ_SMS\"/>\n"
				+ "<application android:label=\"@string/app_name\">\n"
				+ "<receiver android:name=\".Rel\"><intent-filter><action android:name=\"A\"/><action android:name=\"B\"/></intent-filter></receiver>\n"
				+ "<receiver android:name=\"org.other.Full\"><intent-filter><action android:name=\"C\"/></intent-filter></receiver>\n"
				+ "<receiver android:name=\"Short\"/>\n"
				+ "</application></manifest>");
		// app_name comes second, so the lookup must search past the first string element.
		JobRunner.write(tmp.resolve("res/values/strings.xml"), "<resources><string name=\"other\">No</string><string name=\"app_name\">My App</string></resources>");
		// Version keys are indented and quoted, exercising the trim and the quote stripping; the
		// top-level version key does not count as a version code.
		JobRunner.write(tmp.resolve("apktool.yml"), "version: 2.11.0\nversionInfo:\n  versionCode: '42'\n  versionName: \"1.2 beta\"\n");

		ManifestParser parser = new ManifestParser(tmp.toString());
		assertEquals("com.ex", parser.getPkgName());
		assertEquals("My App", parser.getLabel());
		assertEquals("42", parser.getVersionCode());
		assertEquals("1.2 beta", parser.getVersionName());
		// READ_SMS appears once though declared twice, and NULL_PERMISSION closes the list.
		assertEquals(Arrays.asList("android.permission.READ_SMS", "android.permission.CAMERA", ManifestParser.NULL_PERMISSION),
				parser.getPermissionList());
		List<ManifestParser.ReceiverInfo> receivers = parser.getReceiverInfos();
		assertEquals("Lcom/ex/Rel;", receivers.get(0).mstrReceiverFullName);
		assertEquals(Arrays.asList("A", "B"), receivers.get(0).mlistIntentFilterNames);
		assertEquals("Lorg/other/Full;", receivers.get(1).mstrReceiverFullName);
		assertEquals(Arrays.asList("C"), receivers.get(1).mlistIntentFilterNames);
		// Short has no dot, so the package is prefixed.
		assertEquals("Lcom/ex/Short;", receivers.get(2).mstrReceiverFullName);
	}

	@Test
	void manifestVersionsComeBeforeApktoolYml() throws Exception {
		// The android namespace URI here is not the real one, which does not matter because
		// attributes are matched by their prefixed name.
		JobRunner.write(tmp.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"a\" package=\"p\" android:versionCode=\"3\""
				+ " android:versionName=\"1.0\"><application android:label=\"Plain\"/></manifest>");
		// Unquoted yml values, ignored here because the manifest already gives both.
		JobRunner.write(tmp.resolve("apktool.yml"), "versionInfo:\n  versionCode: 9\n  versionName: 9.9\n");

		ManifestParser parser = new ManifestParser(tmp.toString());
		assertEquals("3", parser.getVersionCode());
		assertEquals("1.0", parser.getVersionName());
		// A label without @string/ is returned as written.
		assertEquals("Plain", parser.getLabel());
	}

	@Test
	void folderWithoutManifestGivesNoData() {
		// The folder does not exist at all; the constructor only logs and returns.
		ManifestParser parser = new ManifestParser(tmp.resolve("failed").toString());
		assertNull(parser.getPkgName());
		assertNull(parser.getLabel());
		assertNull(parser.getVersionCode());
		assertTrue(parser.getPermissionList().isEmpty());
		assertTrue(parser.getReceiverInfos().isEmpty());
	}
}
