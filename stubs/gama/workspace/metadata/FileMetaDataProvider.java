// Stand-in for the host platform: the metadata of workspace files, here only the details of
// playable model packages and project archives.
package gama.workspace.metadata;

import gama.export.ExportedModelInfo;
import gama.export.ProjectArchiveInfo;

import java.io.IOException;
import java.util.Locale;

import org.eclipse.core.resources.IFile;

public final class FileMetaDataProvider {

	private static final FileMetaDataProvider INSTANCE = new FileMetaDataProvider();

	public static FileMetaDataProvider getInstance() { return INSTANCE; }

	/** The details of a .gamx, .gamp or .zip file; null for another file or one that cannot be read. */
	public Object getMetaData(final IFile file, final boolean includeOutdated, final boolean immediately) {
		if (file == null || file.getLocation() == null || file.getFileExtension() == null) return null;
		final var path = file.getLocation().toFile().toPath();
		try {
			return switch (file.getFileExtension().toLowerCase(Locale.ROOT)) {
				case "gamx" -> ExportedModelInfo.read(path);
				case "gamp", "zip" -> ProjectArchiveInfo.read(path);
				default -> null;
			};
		} catch (final IOException | RuntimeException e) {
			return null;
		}
	}

	private FileMetaDataProvider() {}
}
