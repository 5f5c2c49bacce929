/*
 * Checks the program's two ways of decoding an apk and how it gets the certificate md5. One test
 * decodes the same sample with Apktools.baksmali in this JVM and, under a timeout, with
 * apktool.jar from the build folder, then reads both outputs with ManifestParser. The other calls
 * getCertMd5, using openssl.exe from the build folder, on three inputs: an apk with a signature
 * block, a zip without one, and an output path whose folder does not exist.
 */
package LorviLor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Both decode paths: apktool in this JVM and the apktool.jar beside the program. */
class ApktoolsTest {
	@TempDir
	Path tmp;

	@Test
	void bothDecodersTurnTheApkIntoADecodedFolder() throws Exception {
		String apk = Paths.get("src/test/resources/locdemo.apk").toString();
		Apktools.baksmali(apk, tmp.resolve("in").toString());
		assertTrue(Apktools.baksmaliWithTimeout(JobRunner.EVA_DIR.resolve("apktool.jar").toString(), apk, tmp.resolve("out").toString()));

		for (String dir : new String[] {"in", "out"}) {
			assertEquals("com.example.locdemo", new ManifestParser(tmp.resolve(dir).toString()).getPkgName());
			assertTrue(Files.isRegularFile(tmp.resolve(dir).resolve("smali/com/example/locdemo/MainActivity.smali")));
		}
	}

	@Test
	void certMd5IsNotTakenFromAnEarlierApk() throws Exception {
		String openssl = JobRunner.EVA_DIR.resolve("openssl.exe").toString();
		// The folder name holds a space, so the path must reach openssl intact.
		String rsa = Files.createDirectories(tmp.resolve("a dir")).resolve("rsa.RSA").toString();
		assertEquals(JobRunner.LOCDEMO_CERT_MD5, Apktools.getCertMd5(openssl, rsa, "src/test/resources/locdemo.apk"));

		Path noRsa = tmp.resolve("no_rsa.apk");
		// A zip holding only classes.dex has no signature block, so the md5 from the call above
		// must not come back again.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(noRsa))) {
			zip.putNextEntry(new ZipEntry("classes.dex"));
		}
		assertNotEquals(JobRunner.LOCDEMO_CERT_MD5, Apktools.getCertMd5(openssl, rsa, noRsa.toString()));
		// A block that cannot be copied out gives no md5, not the md5 of openssl's empty output.
		assertEquals("", Apktools.getCertMd5(openssl, tmp.resolve("no dir").resolve("rsa.RSA").toString(), "src/test/resources/locdemo.apk"));
	}
}
