package LorviLor;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the program in a JVM of its own, as the README runs it, so that no run sees the static
 * state of another; the evaluation folder is target/, where the build put the program's files.
 */
class JobRunner {
	/**
	 * Resolved against the working directory, so tests must run from the project root, as the
	 * src/test/resources paths also assume.
	 */
	static final Path EVA_DIR = Paths.get("target").toAbsolutePath();
	static final Charset GBK = Charset.forName("GBK");
	static final String LOCDEMO_SIGN_MD5 = "da558831f1181b8a2e9bee91f5ed8d62";
	static final String LOCDEMO_CERT_MD5 = "d6a282e852a795f26c892b92205f0456";
	static final String PLAIN_SIGN_MD5 = "97ea5bdc647c53d4ef1d7d840da87599";

	/** Runs ParserEntry.main with args in dir and returns what it printed. */
	static String run(Path dir, String... args) throws Exception {
		// -Dfile.encoding=GBK sets the child's default charset to GBK, which read, write and the
		// output decoding here all assume.
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-Dfile.encoding=GBK",
				"-cp", System.getProperty("java.class.path"), "LorviLor.ParserEntry"));
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets one read drain both, so the child cannot stall on a
		// full, unread pipe.
		Process process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// readAllBytes returns only when the child closes its output, so reading comes before
		// waitFor.
		String strOut = new String(process.getInputStream().readAllBytes(), GBK);
		process.waitFor();
		return strOut;
	}

	/** Clears the lists that runs leave beside the jar. */
	static void resetEvaDir() throws Exception {
		Files.deleteIfExists(EVA_DIR.resolve("apkfilter.txt"));
		Files.deleteIfExists(EVA_DIR.resolve("running_cfg.txt"));
	}

	/** Copies the named test APKs into dir. */
	static Path copyApks(Path dir, String... names) throws Exception {
		Files.createDirectories(dir);
		for (String name : names) {
			Files.copy(Paths.get("src/test/resources", name), dir.resolve(name));
		}
		return dir;
	}

	static String read(Path file) throws Exception {
		return Files.readString(file, GBK);
	}

	static Path write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text, GBK);
	}

	/** A feature-database entry in the format ResultMgr writes, with extra lines appended. */
	static String ini(int id, String pkg, String versions, String certMd5, String signMd5, String sections) {
		// versions is "first-last": "1.0(1)-1.2(3)" gives firstVersion=1.0(1) and
		// lastVersion=1.2(3). sections must end with a blank line, since [notes] follows directly.
		String[] vers = versions.split("-");
		return "[baseInfo]\nid=" + id + "\npackage=" + pkg + "\nappname=x\nfirstVersion=" + vers[0]
				+ "\nlastVersion=" + vers[1] + "\ncertMd5=" + certMd5 + "\nsignMd5=" + signMd5
				+ "\nrisk=\n;fileName=old.apk\n;md5=0\n\n" + sections + "[notes]\nauthor=old\ndate=2020.01.01";
	}
}
