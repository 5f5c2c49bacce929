/*
 * Tests -select, which copies an APK whose package is on applist.txt into a folder named for
 * today's date. It appends a status, path and package row to sample_select_result.csv in the
 * evaluation folder. Each test deletes that record first because runs append to it.
 */
package LorviLor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -select: APKs whose package applist.txt names are kept. */
class SelectJobTest {
	@TempDir
	Path tmp;

	@Test
	void listedApkIsCopiedAndAnotherRecordedAndRemoved() throws Exception {
		Path in = JobRunner.copyApks(tmp.resolve("in"), "locdemo.apk", "plain.apk");
		Path out = tmp.resolve("out");
		Path record = JobRunner.EVA_DIR.resolve("sample_select_result.csv");
		Files.deleteIfExists(record);
		JobRunner.run(tmp, "-select", in.resolve("locdemo.apk").toString(), out.toString());
		JobRunner.run(tmp, "-select", in.resolve("plain.apk").toString(), out.toString());

		Path day = out.resolve(Common.getDate());
		assertTrue(Files.isRegularFile(day.resolve("locdemo.apk")));
		assertFalse(Files.exists(day.resolve("plain.apk")));
		// A listed APK gets status [0] and an unlisted one gets [2], in the order they were run.
		assertEquals("[0]," + in.resolve("locdemo.apk") + ",com.example.locdemo\r\n[2]," + in.resolve("plain.apk") + ",com.example.plain\r\n",
				JobRunner.read(record));
		// Both runs leave the temp folder empty.
		assertEquals(0, out.resolve("temp").toFile().list().length);
	}

	@Test
	void apkThatCannotBeDecodedIsRecordedAsError() throws Exception {
		Path apk = JobRunner.write(tmp.resolve("in/bad.apk"), "not an apk");
		Path out = tmp.resolve("out");
		Path record = JobRunner.EVA_DIR.resolve("sample_select_result.csv");
		Files.deleteIfExists(record);
		JobRunner.run(tmp, "-select", apk.toString(), out.toString());

		// An undecodable file gets status [-1] with a null package, yet it is still copied into
		// the date folder.
		assertEquals("[-1]," + apk + ",null\r\n", JobRunner.read(record));
		assertTrue(Files.isRegularFile(out.resolve(Common.getDate()).resolve("bad.apk")));
	}
}
