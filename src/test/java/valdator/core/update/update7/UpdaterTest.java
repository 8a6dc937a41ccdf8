/*
 * Runs the updater end to end. setUp builds a fresh folder for each test method from resources/
 * and stubs/. run starts Updater in a child JVM with that folder as its working directory and
 * keeps the combined output and the exit code. The tests then check results through read, exists
 * and tree, where tree records a snapshot so a failed run can be shown to leave inst/ exactly as
 * it was. The last two tests instead call the script methods directly on an Updater built over dir
 * + "/inst".
 */
package valdator.core.update.update7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import valdator.core.update.common.UpdaterException;
import valdator.core.update.common.Utils;

/**
 * Runs the updater as a user does, in a child JVM started in a scratch folder below target/ that
 * holds resources/ (with the stand-in JDK and JBoss) and inst/, a copy of the sample 6.5.5
 * installation.
 */
public class UpdaterTest {

	/**
	 * Relative to dir, so it is always joined to it, through read, or through dir + "/" when Utils
	 * is called directly.
	 */
	private static final String DEPLOY = "inst/jboss/server/default/deploy/";

	@Rule
	public TestName name = new TestName();

	private File dir;

	private String output;

	@Before
	public void setUp() throws IOException {
		// One folder per test method keeps tests apart, and deleting it first means leftovers from
		// an earlier run cannot change the result.
		dir = new File("target/jobs/" + name.getMethodName());
		Utils.delete(dir.getPath());
		// Order matters: stubs/java is copied after resources/, so its files replace any of the
		// same name, and Utils.copy keeps permissions so the copied java binary stays runnable.
		Utils.copy("resources", dir + "/resources");
		Utils.copy("stubs/java", dir + "/resources/java");
		Utils.copy("stubs/jboss-3.2.8.SP1-valdator.zip", dir + "/resources/jboss-3.2.8.SP1-valdator.zip");
		Utils.copy("stubs/valdator-6.5.5", dir + "/inst");
	}

	private int run(String... args) throws Exception {
		// Uses the JVM running the test and target/classes as class path; because the process runs
		// in dir, the relative argument "inst" resolves inside the scratch folder.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				new File("target/classes").getAbsolutePath(), Updater.class.getName()));
		command.addAll(Arrays.asList(args));
		// stderr is merged into stdout so a single stream holds the whole log, and draining it
		// before waitFor keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		// Stored in a field so assertions can pass it as the failure message and show the child's
		// log.
		output = out.toString("UTF-8");
		return process.waitFor();
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), "UTF-8");
	}

	private boolean exists(String path) {
		return new File(dir, path).exists();
	}

	/** Every path below inst/ with the content of each file, to tell that nothing was changed. */
	private String tree(File file) throws IOException {
		if (!file.isDirectory()) {
			// A file becomes "path=content\n", for example inst/a with content x gives
			// "…/inst/a=x\n"; a folder becomes "path/\n" followed by its children.
			return file.getPath() + "=" + new String(Files.readAllBytes(file.toPath()), "UTF-8") + "\n";
		}
		String tree = file.getPath() + "/\n";
		File[] children = file.listFiles();
		// Sorting makes the text independent of the order listFiles returns.
		Arrays.sort(children);
		for (File child : children) {
			tree += tree(child);
		}
		return tree;
	}

	@Test
	public void updatesTheSampleTo700() throws Exception {
		assertEquals(output, 0, run("inst"));
		assertTrue(output, output.contains("Finalizing installation..."));
		assertEquals("7.0.0", read(DEPLOY + "roi.ear/version"));
		assertTrue(read("inst/jboss/server/default/conf/jboss-service.xml").contains("<attribute name=\"Port\">41099</attribute>"));
		assertTrue(read(DEPLOY + "jbossweb-tomcat50.sar/conf/web.xml").contains("<param-value>/var/tmp/valdator-jsp</param-value>"));
		assertTrue(read(DEPLOY + "mysql-ds.xml").contains("<jndi-name>DefaultDS</jndi-name>"));
		// The poststart.sh call must follow the run.sh line inside the start case, before its ;;
		// terminator.
		assertTrue(read("inst/scripts/roi_jboss").contains("run.sh\" > \"${INSTDIR}/jboss/server/default/log/console.log\" 2>&1 &\n\t\t\"${INSTDIR}/scripts/tools/poststart.sh\"\n\t\t;;"));
		assertEquals("6.5.5", read("inst/ac6-backup/jboss/server/default/deploy/roi.ear/version"));
		assertTrue(exists("inst/ac6-backup/java/bin/java") && exists("inst/ac6-backup/scripts/roi_jboss"));
		assertFalse(exists("inst/ac7-updatetemp"));
	}

	@Test
	public void withoutOneArgumentExitsWith1() throws Exception {
		assertEquals(1, run());
	}

	@Test
	public void refusesAnInstallationThatIsNot655AndRemovesALeftoverTempFolder() throws Exception {
		// Without the version file the installation is not taken as 6.5.5; the snapshot is taken
		// before the temp folder is made, so equality afterwards proves the folder was removed and
		// nothing else changed.
		Utils.delete(dir + "/" + DEPLOY + "roi.ear/version");
		String before = tree(new File(dir, "inst"));
		Utils.mkdirs(dir + "/inst/ac7-updatetemp/jboss");

		assertEquals(1, run("inst"));
		assertTrue(output, output.contains("A previous update was not completed successfully."));
		assertTrue(output, output.contains("Please update your installation of valdator core to version 6.5.5"));
		assertTrue(output, output.contains("Aborting..."));
		assertEquals(before, tree(new File(dir, "inst")));
	}

	@Test
	public void rollsBackWhenNoDatabaseConfigurationIsFound() throws Exception {
		Utils.delete(dir + "/" + DEPLOY + "mysql-ds.xml");
		String before = tree(new File(dir, "inst"));

		assertEquals(1, run("inst"));
		assertTrue(output, output.contains("No known database configuration was found."));
		assertEquals(before, tree(new File(dir, "inst")));
	}

	@Test
	public void undoesTheCommitWhenAMoveFails() throws Exception {
		// A file inside ac6-backup/jboss leaves that folder non-empty, so moving the live jboss
		// folder onto it fails partway through the commit.
		Utils.writeFile(dir + "/inst/ac6-backup/jboss/in-the-way", "");
		String oldJava = read("inst/java/bin/java");

		assertEquals(1, run("inst"));
		assertTrue(output, output.contains("Error while committing changes, directory was in use by another process. Please deactivate"));
		// The java folder moved earlier in the commit must be back in place, with no copy left in
		// the backup.
		assertEquals(oldJava, read("inst/java/bin/java"));
		assertFalse(exists("inst/ac6-backup/java"));
	}

	@Test
	public void upgradesAnUpdatedInstallationToJava8Once() throws Exception {
		// The only change from the sample here; with it the run takes the JDK upgrade path checked
		// below.
		Utils.mkdirs(dir + "/" + DEPLOY + "jbossweb-tomcat50.sar");
		String oldJava = read("inst/java/bin/java");

		assertEquals(output, 0, run("inst"));
		assertTrue(output, output.contains("Upgrading bundled JDK"));
		assertEquals(read("resources/java/bin/java"), read("inst/java/bin/java"));
		List<String> backups = new ArrayList<String>();
		for (String file : new File(dir, "inst").list()) {
			// The replaced JDK is kept as java.old.<digits>, and exactly one such folder must
			// appear.
			if (file.matches("java\\.old\\.\\d+")) {
				backups.add(file);
			}
		}
		assertEquals(1, backups.size());
		assertEquals(oldJava, read("inst/" + backups.get(0) + "/bin/java"));

		// A 1.8 java is left alone, and so is an installation without one.
		String after = tree(new File(dir, "inst"));
		assertEquals(0, run("inst"));
		assertEquals(after, tree(new File(dir, "inst")));
		Utils.delete(dir + "/inst/java");
		after = tree(new File(dir, "inst"));
		assertEquals(0, run("inst"));
		assertEquals(after, tree(new File(dir, "inst")));
	}

	@Test
	public void putsTheWindowsStartScriptInPlace() throws Exception {
		new Updater(dir + "/inst").updateScriptsWindows();
		assertEquals(read("resources/valdator-core-start.bat"), read("inst/ac7-updatetemp/scripts/valdator-core-start.bat"));
	}

	@Test
	public void refusesAStartupScriptThatIsMissingOrHasNoEndToItsStartCase() throws Exception {
		Updater updater = new Updater(dir + "/inst");
		// The start) case has no ;; before esac, so the script gives no point at which to insert.
		String script = "case \"$1\" in\n\tstart)\n\t\t\"${INSTDIR}/jboss/bin/run.sh\" &\n\t\techo started\nesac\n";
		Utils.writeFile(dir + "/inst/ac7-updatetemp/scripts/roi_jboss", script);
		try {
			updater.updateScriptsUnix();
			fail();
		} catch (UpdaterException e) {
			assertEquals("Could not update startup script.", e.getMessage());
		}
		// A refused script must be left byte for byte as it was.
		assertEquals(script, read("inst/ac7-updatetemp/scripts/roi_jboss"));

		// With both the temp copy and the live roi_jboss gone, updateScripts finds no startup
		// script at all.
		Utils.delete(dir + "/inst/ac7-updatetemp");
		Utils.delete(dir + "/inst/scripts/roi_jboss");
		try {
			updater.updateScripts();
			fail();
		} catch (UpdaterException e) {
			assertEquals("Could not find startup script.", e.getMessage());
		}
	}
}
