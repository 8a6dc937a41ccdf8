/*
 * Upgrades an installation in place, driven by main with the installation directory as its only
 * argument. upgradeFrom655 checks prerequisites and builds a complete new tree under the update
 * temp folder: Java, the application server, transferred and regenerated configuration, and
 * patched scripts. Only then does it swap that tree into place, so the live installation is
 * untouched until finishInstallation runs. If checkPrereq finds the newer layout already present,
 * main instead runs upgradeToJava8, which replaces only the bundled JDK. Every step shares the
 * three base paths and the datasource mapping set in the constructor, and the steps must run in
 * the order upgradeFrom655 calls them because each reads files the previous one wrote.
 */
package valdator.core.update.update7;

import valdator.core.update.common.UpdaterException;
import valdator.core.update.common.Utils;
import valdator.core.update.update7.handlers.JbossHandler;
import valdator.core.update.update7.handlers.TomcatHandler;
import valdator.core.update.update7.handlers.TomcatWebHandler;
import valdator.core.update.update7.handlers.Uil2Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Updater {

	/**
	 * Folder under the installation where the new tree is assembled; its presence at start marks
	 * an unfinished earlier run.
	 */
	private static final String UPDATE_TEMP = "ac7-updatetemp/";

	/**
	 * Folder under the installation that receives the replaced java, jboss and scripts directories
	 * during the commit.
	 */
	private static final String AC6_BACKUP = "ac6-backup/";

	/**
	 * Unlike the other paths this one is not prefixed with basePath, so payloads and templates are
	 * looked up relative to where the updater runs.
	 */
	private static final String RESOURCES = "resources/";

	private String basePath;

	private String basePathUpdate;

	private String basePathBackup;

	/**
	 * Token mapping passed to every datasource template so the old MySqlDS name becomes DefaultDS
	 * in the generated files.
	 */
	private Map<String, String> datasourceTransformation;

	private static final String COMMIT_ERROR = "Error while committing changes, directory was in use by another process. Please deactivate Windows Defender and/or other Anti-Virus software temporarily, close all Explorer windows and try again.";

	private static final String FATAL_COMMIT_ERROR = "Fatal error while committing changes, directory was in use by another process and no rollback could be performed! Please restore from a backup, deactivate Windows Defender and/or other Anti-Virus software temporarily, close all Explorer windows and try again or contact our support hotline.";

	/**
	 * Used once the first new directory has been moved in, when undoing is no longer attempted and
	 * the user must finish the move by hand.
	 */
	private static final String FINAL_COMMIT_ERROR = "Error while commiting changes, directory was in use by another process. Please manually move the contents of the sub-folder "
			+ UPDATE_TEMP + " inside your valdator core installation into the main folder.";

	/**
	 * Records which database's configuration copyConfiguration managed to transfer; Unknown means
	 * none was found.
	 */
	enum Database {
		Unknown, MySQL, PostgreSQL, MSSQL, Sybase, Oracle;
	}

	/**
	 * Adds the platform separator if missing, e.g. "/opt/valdator" becomes "/opt/valdator/". On other
	 * systems the path is used as given.
	 */
	public Updater(String basePath) {
		if (Utils.isWindows() && !basePath.endsWith("\\")) {
			this.basePath = basePath + "\\";
		} else if (Utils.isUnix() && !basePath.endsWith("/")) {
			this.basePath = basePath + "/";
		} else {
			this.basePath = basePath;
		}
		// With basePath "/opt/valdator" on Unix these become "/opt/valdator/ac7-updatetemp/" and
		// "/opt/valdator/ac6-backup/".
		basePathUpdate = this.basePath + UPDATE_TEMP;
		basePathBackup = this.basePath + AC6_BACKUP;
		datasourceTransformation = new HashMap<String, String>();
		datasourceTransformation.put("MySqlDS", "DefaultDS");
	}

	/**
	 * Discards only the partially built update tree; the live installation and any backup folder
	 * are left as they are.
	 */
	public void rollback() {
		if (Utils.exists(basePathUpdate)) {
			Utils.delete(basePathUpdate);
		}
	}

	/**
	 * Returns true when an upgrade from the older layout can proceed, false when
	 * jbossweb-tomcat50.sar already exists (the layout this updater itself produces), and throws
	 * with a user-facing instruction when any other check fails.
	 */
	public boolean checkPrereq() throws UpdaterException {

		// A leftover temp tree would mix old and new files, so it is removed before anything else
		// is checked.
		if (Utils.exists(basePathUpdate)) {
			System.out.println("A previous update was not completed successfully.");
			rollback();
		}

		if (!Utils.exists(RESOURCES)) {
			throw new UpdaterException("Required update files were not found.");
		}

		if (!Utils.exists(basePath + "jboss")) {
			throw new UpdaterException("No valdator core installation found in the path " + basePath + ".");
		}

		// Already upgraded, so main will go on to check only the bundled JDK.
		if (Utils.exists(basePath + "jboss/server/default/deploy/" + "jbossweb-tomcat50.sar")) {
			return false;
		}

		// A missing roi.ear is left to the rename check below.
		if (Utils.exists(basePath + "jboss/server/default/deploy/" + "roi.ear") && !Utils.exists(basePath + "jboss/server/default/deploy/" + "roi.ear/version")) {
			throw new UpdaterException("Please update your installation of valdator core to version 6.5.5 before applying this update.\nVisit http://updates.example/archive");
		}

		// roi.ear must exist under its current name because copyConfiguration copies it into the
		// new tree.
		if (!Utils.exists(basePath + "jboss/server/default/deploy/" + "roi.ear")) {
			throw new UpdaterException(
					"The directory " + basePath + "jboss/server/default/deploy/" + "roi.ear" + " does not exist. Rename the directory " + basePath + "jboss/server/default/deploy/"
							+ "roi.ear.old" + " accordingly if it exists.");
		}

		if (Utils.exists(basePath + "jboss/server/default/deploy/" + "roi.ear.old")) {
			throw new UpdaterException("The directories " + basePath + "jboss/server/default/deploy/" + "roi.ear" + " and " + basePath + "jboss/server/default/deploy/" + "roi.ear.old"
					+ " both exist. Please resolve this error before restarting the update.");
		}

		// The auto-update service must already have been renamed to .sar.old, the name under which
		// copyConfiguration carries it over, and the plain .sar must be gone.
		if (!Utils.exists(basePath + "jboss/server/default/deploy/" + "autoupdateservice.sar.old")) {
			throw new UpdaterException("The directory " + basePath + "jboss/server/default/deploy/" + "autoupdateservice.sar.old" + " does not exist. Rename the directory " + basePath
					+ "jboss/server/default/deploy/" + "autoupdateservice.sar" + " accordingly if it exists.");
		}

		if (Utils.exists(basePath + "jboss/server/default/deploy/" + "autoupdateservice.sar")) {
			throw new UpdaterException("The directories " + basePath + "jboss/server/default/deploy/" + "autoupdateservice.sar" + " and " + basePath + "jboss/server/default/deploy/"
					+ "autoupdateservice.sar.old" + " both exist. Please resolve this error before restarting the update.");
		}

		return true;

	}

	public void prepareInstallation() {
		// Creates the temp tree that every following install step writes into; upgradeFrom655 arms
		// the rollback only after this call.
		Utils.mkdirs(basePathUpdate);
	}

	/**
	 * Windows gets the JDK from an archive unpacked into the temp tree and Unix gets a copied
	 * directory; on any other system nothing is installed. Any failure is wrapped together with
	 * its cause.
	 */
	public void installJava() throws UpdaterException {
		try {
			if (Utils.isWindows()) {
				Utils.unzip(basePathUpdate, RESOURCES + "jdk.zip");
			} else if (Utils.isUnix()) {
				Utils.copy(RESOURCES + "java", basePathUpdate + "java");
			}
		} catch (Exception e) {
			throw new UpdaterException("Error while installing Java.", e);
		}
	}

	public void installJboss() throws UpdaterException {
		try {
			// Later steps read and write under basePathUpdate + "jboss/", which this unpacking has
			// to create.
			Utils.unzip(basePathUpdate, RESOURCES + "jboss-3.2.8.SP1-valdator.zip");
		} catch (Exception e) {
			throw new UpdaterException("Error while installing JBoss.", e);
		}
	}

	/**
	 * Each database block writes that database's datasource and JMS files into the temp tree from
	 * the current installation's files, applying the datasource mapping, and then adds a state
	 * service from a template. A block fails as a whole as soon as one of its files is missing,
	 * and its exception is swallowed. A later block that succeeds overwrites db, so with both
	 * MySQL and Sybase files present db ends as Sybase.
	 */
	public void copyConfiguration() throws UpdaterException {

		Database db = Database.Unknown;

		try {
			Utils.applyTemplate(basePathUpdate + "jboss/server/default/deploy/mysql-ds.xml", basePath + "jboss/server/default/deploy/mysql-ds.xml", datasourceTransformation);
			Utils.applyTemplate(basePathUpdate + "jboss/server/default/deploy/jms/mysql-jdbc-service.xml", basePath + "jboss/server/default/deploy/jms/mysql-jdbc2-service.xml",
					datasourceTransformation);
			Utils.copy(RESOURCES + "templates/jdbc-state-service.xml", basePathUpdate + "jboss/server/default/deploy/jms/mysql-jdbc-state-service.xml");
			db = Database.MySQL;
		} catch (Exception e) {
		}

		try {
			Utils.applyTemplate(basePathUpdate + "jboss/server/default/deploy/postgresql-ds.xml", basePath + "jboss/server/default/deploy/postgresql-ds.xml", datasourceTransformation);
			Utils.applyTemplate(basePathUpdate + "jboss/server/default/deploy/jms/postgresql-jdbc-service.xml", basePath + "jboss/server/default/deploy/jms/postgresql-jdbc-service.xml",
					datasourceTransformation);
			Utils.copy(RESOURCES + "templates/jdbc-state-service.xml", basePathUpdate + "jboss/server/default/deploy/jms/postgresql-jdbc-state-service.xml");
			db = Database.PostgreSQL;
		} catch (Exception e) {
		}

		try {
			Utils.applyTemplate(basePathUpdate + "jboss/server/default/deploy/mssql-ds.xml", basePath + "jboss/server/default/deploy/mssql-ds.xml", datasourceTransformation);
			Utils.applyTemplate(basePathUpdate + "jboss/server/default/deploy/jms/mssql-jdbc-service.xml", basePath + "jboss/server/default/deploy/jms/mssql-jdbc-service.xml", datasourceTransformation);
			Utils.copy(RESOURCES + "templates/jdbc-state-service.xml", basePathUpdate + "jboss/server/default/deploy/jms/mssql-jdbc-state-service.xml");
			db = Database.MSSQL;
		} catch (Exception e) {
		}

		try {
			Utils.applyTemplate(basePathUpdate + "jboss/server/default/deploy/sybase-ds.xml", basePath + "jboss/server/default/deploy/sybase-ds.xml", datasourceTransformation);
			Utils.applyTemplate(basePathUpdate + "jboss/server/default/deploy/jms/sybase-jdbc-service.xml", basePath + "jboss/server/default/deploy/jms/sybase-jdbc-service.xml",
					datasourceTransformation);
			Utils.copy(RESOURCES + "templates/sybase-jdbc-state-service.xml", basePathUpdate + "jboss/server/default/deploy/jms/sybase-jdbc-state-service.xml");
			db = Database.Sybase;
		} catch (Exception e) {
		}

		// All four blocks failed, so the new server would have no datasource.
		if (db == Database.Unknown) {
			throw new UpdaterException("No known database configuration was found.");
		}

		// The application archives are carried over unchanged; a failure here aborts because the
		// new server would lack the application.
		try {
			Utils.copy(basePath + "jboss/server/default/deploy/autoupdateservice.sar.old", basePathUpdate + "jboss/server/default/deploy/autoupdateservice.sar.old");
			Utils.copy(basePath + "jboss/server/default/deploy/roi.ear", basePathUpdate + "jboss/server/default/deploy/roi.ear");
			Utils.copy(basePath + "jboss/server/default/deploy/context.ear", basePathUpdate + "jboss/server/default/deploy/context.ear");
		} catch (Exception e) {
			throw new UpdaterException("Required files could not be transferred.", e);
		}
	}

	/**
	 * The map starts with a default value for each template token. Each handler then parses one of
	 * the current installation's files and receives the same map. Because the handlers run before
	 * any template is applied, whatever they put in the map is used when the files are written.
	 */
	public void updateConfiguration() throws UpdaterException {

		Map<String, String> configuration = new HashMap<String, String>();
		configuration.put("@config.httpAddress@", "${jboss.bind.address}");
		configuration.put("@config.httpPort@", "80");
		configuration.put("@config.httpsAddress@", "${jboss.bind.address}");
		configuration.put("@config.httpsPort@", "443");
		configuration.put("@config.httpsKeystorePass@", "changeit");
		configuration.put("@config.jbossJNPPort@", "31099");
		configuration.put("@config.jbossRMIPort@", "31098");
		configuration.put("@config.jbossRMIObjectPort@", "34444");
		configuration.put("@config.jbossPooledInvokerPort@", "34445");
		configuration.put("@config.jbossWebServicePort@", "38083");
		configuration.put("@config.jbossUIL2Port@", "38093");

		new JbossHandler(basePath + "jboss/server/default/conf/jboss-service.xml", configuration).parse();
		new Uil2Handler(basePath + "jboss/server/default/deploy/jms/uil2-service.xml", configuration).parse();
		new TomcatHandler(basePath + "jboss/server/default/deploy/jbossweb-tomcat41.sar/META-INF/jboss-service.xml", configuration).parse();
		new TomcatWebHandler(basePath + "jboss/server/default/deploy/jbossweb-tomcat41.sar/web.xml", configuration).parse();

		try {
			Utils.applyTemplate(basePathUpdate + "jboss/server/default/conf/jboss-service.xml", RESOURCES + "templates/jboss-service.xml", configuration);
			Utils.applyTemplate(basePathUpdate + "jboss/server/default/conf/jboss-minimal.xml", RESOURCES + "templates/jboss-minimal.xml", configuration);
			Utils.applyTemplate(basePathUpdate + "jboss/server/default/deploy/cache-invalidation-service.xml", RESOURCES + "templates/cache-invalidation-service.xml", configuration);
			Utils.applyTemplate(basePathUpdate + "jboss/server/default/deploy/jms/uil2-service.xml", RESOURCES + "templates/uil2-service.xml", configuration);
			Utils.applyTemplate(basePathUpdate + "jboss/server/default/deploy/jbossweb-tomcat50.sar/server.xml", RESOURCES + "templates/server.xml", configuration);

			// The web.xml template is applied only when the map holds a scratch dir after parsing,
			// since no default is set for that token.
			String scratchDir = configuration.get("@config.scratchDir@");
			if (scratchDir != null) {
				Utils.applyTemplate(basePathUpdate + "jboss/server/default/deploy/jbossweb-tomcat50.sar/conf/web.xml", RESOURCES + "templates/web.xml", configuration);
			}

			// The workflow Hibernate config inside the copied roi.ear is deleted and regenerated
			// from the installation's original with the datasource mapping. A failed delete aborts
			// rather than leaving the old file in place.
			if (Utils.exists(basePathUpdate + "jboss/server/default/deploy/roi.ear/lib/jbpm/config.jar/valdator/workflow/config/hibernate.cfg.xml")) {
				if (Utils.delete(basePathUpdate + "jboss/server/default/deploy/roi.ear/lib/jbpm/config.jar/valdator/workflow/config/hibernate.cfg.xml")) {
					Utils.applyTemplate(basePathUpdate + "jboss/server/default/deploy/roi.ear/lib/jbpm/config.jar/valdator/workflow/config/hibernate.cfg.xml",
							basePath + "jboss/server/default/deploy/roi.ear/lib/jbpm/config.jar/valdator/workflow/config/hibernate.cfg.xml", datasourceTransformation);
				} else {
					throw new UpdaterException("Error while updating the workflow configuration.");
				}
			}

			// checkPrereq treats a roi.ear without this version file as too old, so this marker is
			// what later runs look for once the tree is committed.
			Utils.writeFile(basePathUpdate + "jboss/server/default/deploy/roi.ear/version", "7.0.0");

		} catch (IOException e) {
			throw new UpdaterException("Error while updating the configuration.", e);
		}
	}

	/**
	 * The scripts folder is copied into the temp tree first so the platform-specific edits touch
	 * only the copy. FileNotFoundException is caught before IOException because it is a subclass,
	 * which yields the more specific message.
	 */
	public void updateScripts() throws UpdaterException {

		try {
			Utils.copy(basePath + "scripts", basePathUpdate + "scripts");
		} catch (IOException e) {
			throw new UpdaterException("Could not find scripts directory.");
		}

		try {
			if (Utils.isWindows()) {
				updateScriptsWindows();
			} else if (Utils.isUnix()) {
				updateScriptsUnix();
			}
		} catch (FileNotFoundException e) {
			throw new UpdaterException("Could not find startup script.");
		} catch (IOException e) {
			throw new UpdaterException("Error updating startup script.", e);
		}
	}

	/**
	 * On Windows the start script is replaced wholesale by the bundled one.
	 */
	public void updateScriptsWindows() throws UpdaterException, FileNotFoundException, IOException {
		Utils.copy(RESOURCES + "valdator-core-start.bat", basePathUpdate + "scripts/valdator-core-start.bat");
	}

	/**
	 * Patches the copied Unix service script so the poststart tool runs right after the server
	 * start command.
	 */
	public void updateScriptsUnix() throws UpdaterException, FileNotFoundException, IOException {

		File startupScript = new File(basePathUpdate + "scripts/roi_jboss");
		BufferedReader reader = new BufferedReader(new FileReader(startupScript));

		String out = "";
		String line;

		boolean snip = false;
		boolean replaced = false;

		// For example, lines "start)", "  run.sh &", "  sleep 5", "  ;;" become "start)", "
		// run.sh &", the poststart call, "  ;;". Lines between the run.sh line and the next ";;"
		// are dropped, and the ";;" line is kept because snip is already false when it is written.
		while (reader.ready()) {
			line = reader.readLine();
			if (!snip && line.matches(".*run\\.sh.*")) {
				out += line + "\n";
				out += "\t\t\"${INSTDIR}/scripts/tools/poststart.sh\"\n";
				snip = true;
			} else if (snip && line.matches(".*\\;\\;.*")) {
				snip = false;
				replaced = true;
			}
			if (!snip) {
				out += line + "\n";
			}
		}

		reader.close();

		// replaced becomes true only when a ";;" follows a run.sh line, so a script without that
		// block is never rewritten and the update aborts.
		if (!replaced) {
			throw new UpdaterException("Could not update startup script.");
		}

		// The file is rebuilt in memory and written back only after the check, so a failed match
		// never truncates the script.
		BufferedWriter writer = new BufferedWriter(new FileWriter(startupScript));
		writer.write(out);
		writer.close();

	}

	/**
	 * Commits in two phases: first the live java, jboss and scripts folders move into the backup
	 * folder, then the new ones move in from the temp tree. A failure in the first phase moves the
	 * already backed-up folders back in reverse order, and reports FATAL_COMMIT_ERROR if that undo
	 * also fails. A failure in the second phase is not undone and asks the user to finish by hand.
	 */
	public void finishInstallation() throws UpdaterException {

		Utils.mkdirs(basePathBackup);

		if (!Utils.rename(basePath + "java", basePathBackup + "java")) {
			throw new UpdaterException(COMMIT_ERROR);
		}

		if (!Utils.rename(basePath + "jboss", basePathBackup + "jboss")) {
			if (!Utils.rename(basePathBackup + "java", basePath + "java")) {
				throw new UpdaterException(FATAL_COMMIT_ERROR);
			} else {
				throw new UpdaterException(COMMIT_ERROR);
			}
		}

		if (!Utils.rename(basePath + "scripts", basePathBackup + "scripts")) {
			if (!Utils.rename(basePathBackup + "jboss", basePath + "jboss")) {
				throw new UpdaterException(FATAL_COMMIT_ERROR);
			} else if (!Utils.rename(basePathBackup + "java", basePath + "java")) {
				throw new UpdaterException(FATAL_COMMIT_ERROR);
			} else {
				throw new UpdaterException(COMMIT_ERROR);
			}
		}

		if (!Utils.rename(basePathUpdate + "java", basePath + "java")) {
			throw new UpdaterException(FINAL_COMMIT_ERROR);
		}

		if (!Utils.rename(basePathUpdate + "jboss", basePath + "jboss")) {
			throw new UpdaterException(FINAL_COMMIT_ERROR);
		}

		if (!Utils.rename(basePathUpdate + "scripts", basePath + "scripts")) {
			throw new UpdaterException(FINAL_COMMIT_ERROR);
		}

		// Reached only after all three new folders are in place.
		Utils.delete(basePathUpdate);

	}

	/**
	 * needsRollback is set just after the temp tree exists and cleared just before the commit. Any
	 * failure while building therefore deletes the temp tree, but a failed commit keeps it,
	 * because FINAL_COMMIT_ERROR asks the user to move its contents manually. Returns false once
	 * checkPrereq reports the already-upgraded layout.
	 */
	private boolean upgradeFrom655() throws UpdaterException {
		boolean needsRollback = false;
		try {
			if (!checkPrereq()) {
				return false;
			}

			System.out.println("Preparing the installation...");
			prepareInstallation();
			needsRollback = true;

			System.out.println("Installing Java...");
			installJava();

			System.out.println("Installing Application Server...");
			installJboss();

			System.out.println("Transferring configuration (this could take a while)...");
			copyConfiguration();

			System.out.println("Updating configuration...");
			updateConfiguration();

			System.out.println("Updating scripts...");
			updateScripts();

			needsRollback = false;
			System.out.println("Finalizing installation...");
			finishInstallation();
			return true;
		} finally {
			if (needsRollback) {
				rollback();
			}
		}
	}

	/**
	 * Acts only when a bundled JDK exists and its version output does not mention 1.8.
	 */
	private void upgradeToJava8() throws IOException, UpdaterException {

		File javaFile = new File(basePath + "java/bin/java" + (Utils.isWindows() ? ".exe" : ""));
		if (!javaFile.exists()) {
			return; // no bundled JDK, nothing to upgrade
		}

		// java -version prints to standard error, so merging the streams lets the loop read the
		// version text from standard output.
		Process process = new ProcessBuilder(javaFile.getAbsolutePath(), "-version").redirectErrorStream(true).start();

		boolean ok = false;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line = null;
			while ((line = reader.readLine()) != null) {
				// For example, the line java version "1.8.0_202" sets ok, while output from a 1.7
				// JDK does not.
				if (line.indexOf("version \"1.8.") >= 0) {
					ok = true;
				}
			}
		}

		if (ok) {
			return;
		}

		System.out.println("Upgrading bundled JDK");
		// The old JDK is kept beside the new one under a name suffixed with the current time in
		// milliseconds, so repeated runs get distinct names.
		String bakPath = basePath + "java.old." + new Date().getTime();
		try {
			if (!Utils.rename(basePath + "java", bakPath)) {
				throw new UpdaterException("Could not rename existing JVM");
			}

			if (Utils.isWindows()) {
				Utils.unzip(basePath, RESOURCES + "jdk.zip");
			} else if (Utils.isUnix()) {
				Utils.copy(RESOURCES + "java", basePath + "java");
			}
		} catch (Exception ex) {
			// Any failure, including a failed rename above, moves the backup back under the java
			// name before rethrowing.
			Utils.rename(bakPath, basePath + "java");
			throw new UpdaterException("Error while upgrading Java.", ex);
		}

	}

	public static void main(String[] args) throws IOException {

		// Exits with status 1 and no message unless exactly one argument, the installation
		// directory, is given.
		if (args == null || args.length != 1) {
			System.exit(1);
		} else {

			Updater updater = new Updater(args[0]);

			try {
				// false means the installation already has the new layout, so only the JDK is
				// checked.
				if (!updater.upgradeFrom655()) {
					updater.upgradeToJava8();
				}
			} catch (Exception e) {
				// Failed checks carry only a user-facing message, which is printed alone; wrapped
				// failures that have a cause get a full stack trace.
				if (e.getCause() != null) {
					e.printStackTrace();
				} else {
					System.err.println(e.getMessage());
				}
				System.err.println("Aborting...");
				System.exit(1);
			}

			System.exit(0);
		}
	}

}
