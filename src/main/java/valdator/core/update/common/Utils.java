package valdator.core.update.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File and platform helpers of the updater. Paths are used as given, relative ones against the
 * working directory.
 */
public class Utils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static String osName() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
	}

	public static boolean isWindows() {
		return osName().startsWith("windows");
	}

	public static boolean isUnix() {
		String os = osName();
		return os.indexOf("nux") >= 0 || os.indexOf("nix") >= 0 || os.indexOf("aix") >= 0 || os.indexOf("hp-ux") >= 0 || os.indexOf("sunos") >= 0 || os.indexOf("bsd") >= 0
				|| os.indexOf("mac") >= 0;
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	public static void mkdirs(String path) {
		new File(path).mkdirs();
	}

	/**
	 * Deletes a file, or a folder with all it holds. Returns true when nothing is left.
	 */
	public static boolean delete(String path) {
		delete(new File(path));
		return !exists(path);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Moves a file or folder. Fails rather than merge into a folder that is not empty.
	 */
	public static boolean rename(String from, String to) {
		return new File(from).renameTo(new File(to));
	}

	/**
	 * Copies a file, or a folder with all it holds. Permissions are kept, so that a copied JDK and
	 * copied scripts can still be run. A missing source throws.
	 */
	public static void copy(String from, String to) throws IOException {
		copy(new File(from), new File(to));
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File child : from.listFiles()) {
				copy(child, new File(to, child.getName()));
			}
		} else {
			to.getAbsoluteFile().getParentFile().mkdirs();
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		}
	}

	/**
	 * Extracts every entry of zipFile below toFolder.
	 */
	public static void unzip(String toFolder, String zipFile) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(toFolder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getAbsoluteFile().getParentFile().mkdirs();
					Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * Writes the file template to the file to, with every occurrence of each key of values replaced
	 * by its value. A missing template throws.
	 */
	public static void applyTemplate(String to, String template, Map<String, String> values) throws IOException {
		String content = new String(Files.readAllBytes(new File(template).toPath()), UTF8);
		for (Map.Entry<String, String> value : values.entrySet()) {
			content = content.replace(value.getKey(), value.getValue());
		}
		writeFile(to, content);
	}

	public static void writeFile(String path, String content) throws IOException {
		File file = new File(path);
		file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(UTF8));
	}
}
