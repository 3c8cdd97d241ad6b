/*
 * Wraps the result of ProjectArchive.inspect so that a Properties page can show the archive's
 * description, its projects and its required plugins.
 */
package gama.export;

import java.io.IOException;
import java.nio.file.Path;

/** The details of a project archive, as its Properties page shows them. */
public record ProjectArchiveInfo(ProjectArchive.Info info) {

	public static ProjectArchiveInfo read(final Path archive) throws IOException {
		return new ProjectArchiveInfo(ProjectArchive.inspect(archive));
	}

	public String getDescription() { return info.description(); }
}
