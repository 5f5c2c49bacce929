/*
 * Tests the command-line entry through JobRunner.run: the -api job that filters an API list, and
 * the usage text printed for arguments that match no job.
 */
package LorviLor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The -api job and the usage message. */
class ParserEntryTest {
	@TempDir
	Path tmp;

	@Test
	void apiListKeepsOnlyThePermissionsOfTheReport() throws Exception {
		JobRunner.write(tmp.resolve("full.txt"), "La;->b android.permission.READ_SMS\nLc;->d android.permission.CAMERA\n"
				+ "Le;->f android.permission.ACCESS_WIFI_STATE\n");
		JobRunner.run(tmp, "-api", "full.txt", "new.txt");
		// CAMERA is dropped while the other two rows keep their text and are written with CRLF
		// endings.
		assertEquals("La;->b android.permission.READ_SMS\r\nLe;->f android.permission.ACCESS_WIFI_STATE\r\n",
				JobRunner.read(tmp.resolve("new.txt")));
	}

	@Test
	void otherArgumentsPrintTheUsage() throws Exception {
		// Two arguments that name no job print an error line followed by the usage lines.
		String out = JobRunner.run(tmp, "only", "two");
		assertTrue(out.startsWith("[args err]"), out);
		assertTrue(out.contains("[usage9] java -jar lorvilor.jar -errRule"), out);
	}
}
