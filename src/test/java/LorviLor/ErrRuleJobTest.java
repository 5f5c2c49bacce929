/*
 * Runs the program with -errRule on one sample apk against an earlier entry, with the test
 * choosing the FINE_LOCATION operation. Operation 0 for a category the analysis finds puts the apk
 * into ErrorData.txt and copies the ini and the apk under errRule. An agreeing operation instead
 * writes the entry to passData.txt. In the error case the apk's temp folder is also gone.
 */
package LorviLor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -errRule: categories found by the analysis that the earlier ini marks operation=0. */
class ErrRuleJobTest {
	@TempDir
	Path tmp;
	Path in;
	Path rep;
	Path ini;

	@BeforeEach
	void setUp() throws Exception {
		JobRunner.resetEvaDir();
		in = JobRunner.copyApks(tmp.resolve("in"), "locdemo.apk");
		rep = tmp.resolve("rep");
		ini = tmp.resolve("ini");
	}

	private void run(String operation) throws Exception {
		// READ_SMS is operation 0 in both runs yet never decides the outcome; only FINE_LOCATION,
		// which the analysis finds, does.
		JobRunner.write(ini.resolve("privacyDB_7.ini"), JobRunner.ini(7, "com.example.locdemo", "1.2(3)-1.2(3)", "0", JobRunner.LOCDEMO_SIGN_MD5,
				"[FINE_LOCATION]\ndescribe=ad\noperation=" + operation + "\n\n[READ_SMS]\ndescribe=\noperation=0\n\n"));
		JobRunner.run(tmp, "-errRule", in.resolve("locdemo.apk").toString(), rep.toString(), ini.toString());
	}

	@Test
	void operationZeroForAFoundCategoryIsAnError() throws Exception {
		run("0");

		Path err = rep.resolve("errRule");
		String data = JobRunner.read(err.resolve("ErrorData.txt"));
		// errCls names the disagreeing category; the sample copy is named with the id, two
		// underscores, then the apk file name.
		assertTrue(data.startsWith("[succeed] id:7, errCls:FINE_LOCATION*, "), data);
		assertTrue(Files.isRegularFile(err.resolve("ini/privacyDB_7.ini")));
		assertTrue(Files.isRegularFile(err.resolve("sample/7__locdemo.apk")));
		assertFalse(Files.exists(err.resolve("passData.txt")));
		// The decoded temp folder is removed once the check is done.
		assertFalse(Files.exists(rep.resolve("locdemo.apk/temp")));
	}

	@Test
	void agreeingIniIsPassed() throws Exception {
		run("1");

		assertEquals("[succeed] id:7, pkgname:com.example.locdemo, path:" + ini.resolve("privacyDB_7.ini") + "\r\n",
				JobRunner.read(rep.resolve("errRule/passData.txt")));
		assertFalse(Files.exists(rep.resolve("errRule/ErrorData.txt")));
	}
}
