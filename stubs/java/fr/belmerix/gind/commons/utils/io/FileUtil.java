// Stand-in for the maker's commons-utils library: file helpers.
package fr.belmerix.gind.commons.utils.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileUtil {

	/** Deletes the directory and all it holds; a missing directory is left as it is. */
	public static void deleteDirectory(File dir) throws IOException {
		if (!dir.exists()) {
			return;
		}
		try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
	}

	public static void setContents(File file, String contents) throws IOException {
		Files.writeString(file.toPath(), contents, StandardCharsets.UTF_8);
	}

	public static String getContents(File file) throws IOException {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}
}
