/*
 * Groups the ZIP and file tree steps that the exporters and importers share. writeZip streams
 * caller-supplied Content into a temporary file beside the target, and moves it over the target
 * only after the stream has closed without error. add copies one file per entry and ticks the
 * monitor. inside and extract unpack a ZIP, refusing entries that would land outside the
 * destination folder, and delete removes a tree bottom-up. A cancel surfaces as
 * OperationCanceledException while writing and as InterruptedIOException while extracting.
 */
package gama.export;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/** The ZIP and file tree operations that the archives, packages and the player share. */
public final class Archives {

	/** What goes into a ZIP. */
	public interface Content {
		/**
		 * Called once with the open stream; the entry it leaves open is closed when the stream
		 * closes. Any checked exception it throws, other than IOException, reaches writeZip's
		 * callers wrapped in an IOException.
		 */
		void write(ZipOutputStream zip) throws Exception;
	}

	/** Writes a ZIP beside the target and moves it into place only once it is complete. */
	public static void writeZip(final Path target, final Content content) throws IOException {
		final var parent = target.toAbsolutePath().getParent();
		Files.createDirectories(parent);
		// The dot-prefixed name with a random UUID keeps concurrent exports to one target apart
		// and keeps the move within one folder: for out/a.zip it is out/.a.zip., then the UUID,
		// then .part.
		final var temporary = parent.resolve("." + target.getFileName() + "." + UUID.randomUUID() + ".part");
		try {
			// The stream is closed before the move, so the ZIP's central directory is on disk when
			// the file takes the target's name.
			try (var zip = new ZipOutputStream(Files.newOutputStream(temporary))) {
				content.write(zip);
			}
			// With ATOMIC_MOVE, readers see either the old target or the complete new one; a file
			// system that cannot move atomically makes Files.move throw an IOException and leaves
			// the target untouched.
			Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException | RuntimeException e) {
			// IOException and unchecked exceptions pass through unchanged; the finally below still
			// removes the temporary file.
			throw e;
		} catch (final Exception e) {
			// Other checked exceptions from Content.write are wrapped so that callers only have to
			// handle IOException, and the cause is kept.
			throw new IOException(e.getMessage(), e);
		} finally {
			// After a successful move there is nothing left to delete; after any failure this
			// removes the partial ZIP.
			Files.deleteIfExists(temporary);
		}
	}

	/**
	 * A null monitor counts as not cancelled.
	 */
	static void checkCanceled(final IProgressMonitor monitor) {
		if (monitor != null && monitor.isCanceled()) throw new OperationCanceledException();
	}

	/** Adds the file to the ZIP under the entry name; a cancel through the monitor throws OperationCanceledException. */
	public static void add(final ZipOutputStream zip, final String entry, final Path file, final IProgressMonitor monitor)
			throws IOException {
		checkCanceled(monitor);
		// The entry is given no size or CRC, so the stream deflates the data and computes them; a
		// repeated entry name makes putNextEntry throw a ZipException.
		zip.putNextEntry(new ZipEntry(entry));
		Files.copy(file, zip);
		zip.closeEntry();
		// One unit of work per added file, whatever the file's size.
		monitor.worked(1);
	}

	/** The entry's path below the folder, refusing entries that climb out of it or are absolute. */
	static Path inside(final Path folder, final String entry) throws IOException {
		// normalize folds ../ away before the prefix test: with folder /x and entry a/../../b the
		// target is /b, which is refused. Path.startsWith compares whole name elements, so /xy
		// does not count as inside /x. Only target is normalized, so folder must already be in
		// normal form.
		final var target = folder.resolve(entry).normalize();
		// Entries starting with a slash or backslash are refused whatever resolve makes of them.
		if (entry.startsWith("/") || entry.startsWith("\\") || !target.startsWith(folder))
			throw new IOException("The archive holds an entry outside its folder: " + entry);
		return target;
	}

	/** Extracts every entry of the ZIP into the folder. */
	static void extract(final Path archive, final Path folder, final BooleanSupplier cancelled) throws IOException {
		try (var zip = new ZipFile(archive.toFile())) {
			// Each entry's path is checked by inside before anything is written for it.
			for (final var entry : zip.stream().toList()) {
				// The check runs between entries, so a cancel leaves the files already extracted
				// on disk for the caller to delete.
				if (cancelled.getAsBoolean()) throw new InterruptedIOException("Extraction cancelled");
				final var target = inside(folder, entry.getName());
				if (entry.isDirectory()) Files.createDirectories(target);
				else {
					// A ZIP need not hold directory entries, so each file's parent folders are
					// created here.
					Files.createDirectories(target.getParent());
					try (var input = zip.getInputStream(entry)) {
						// Without REPLACE_EXISTING, a repeated entry or an existing file makes
						// Files.copy throw FileAlreadyExistsException.
						Files.copy(input, target);
					}
				}
			}
		}
	}

	/** Deletes a file or a folder tree, without following links; nothing to delete is fine. */
	static void delete(final Path path) throws IOException {
		// NOFOLLOW_LINKS lets a dangling link be found and deleted as a link; the walk below does
		// not follow links either.
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
		Files.walkFileTree(path, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult visitFile(final Path file, final BasicFileAttributes attributes) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(final Path directory, final IOException error) throws IOException {
				// A folder that could not be listed fails the whole delete instead of being
				// removed while it may still hold files.
				if (error != null) throw error;
				Files.delete(directory);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private Archives() {}
}
