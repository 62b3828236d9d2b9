/*
 * Gives a JDBC connection to an H2 database file through a driver jar loaded in its own class
 * loader. open first makes sure a jar with the expected digest is in libFolder, downloading it
 * from the source URI when the jar is absent or does not match. It then copies the database file
 * into a new temporary folder and connects to that copy. The returned Opened pairs the connection
 * with a cleanup that closes the loader and deletes the copy, and callers must run that cleanup
 * when they are done.
 */
package com.cylanor.warrant.importer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.stream.Stream;

/**
 * Opens LiteBans' H2 data through an isolated H2 1.4.199 driver. The jar is fetched only for an
 * import, checked against its SHA-256, and never enters the server classpath.
 */
public final class LegacyH2 {
    /**
     * Public defaults that can be passed as the constructor's source and sha256.
     */
    public static final URI MAVEN_CENTRAL =
            URI.create("https://repo1.maven.org/maven2/com/h2database/h2/1.4.199/h2-1.4.199.jar");
    public static final String SHA256 = "3125a16743bc6b4cfbb61abba783203f1fb68230aa0fdc97898f796f99a5d42e";

    private static final String JAR_NAME = "h2-1.4.199.jar";
    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int READ_TIMEOUT_MILLIS = 60_000;

    private final Path libFolder;
    private final URI source;
    private final String sha256;

    /**
     * Closing only the connection leaves the class loader open and the copied database on disk;
     * cleanup handles both.
     */
    public record Opened(Connection connection, Closeable cleanup) {
    }

    public LegacyH2(final Path libFolder, final URI source, final String sha256) {
        this.libFolder = libFolder;
        this.source = source;
        this.sha256 = sha256;
    }

    /** Opens a copy of the database file in a temporary folder that is deleted on cleanup. */
    public Opened open(final Path databaseFile, final String user, final String password) throws IOException, SQLException {
        final Path jar = ensureJar();
        // createTempDirectory makes a uniquely named folder, so each call works on its own
        // snapshot.
        final Path snapshotFolder = Files.createTempDirectory("litebans-import");
        URLClassLoader loader = null;
        try {
            // Only the named file is copied, keeping its name. The driver connects to this copy
            // and never to the live file.
            Files.copy(databaseFile, snapshotFolder.resolve(databaseFile.getFileName()));
            // Delegating to the platform parent keeps the JDBC interfaces shared while the legacy driver stays
            // invisible outside this isolated snapshot connection.
            loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
            // The first Driver service in the jar is used. If none is found, the catch below
            // closes the loader and removes the snapshot.
            final Driver driver = ServiceLoader.load(Driver.class, loader)
                    .findFirst()
                    .orElseThrow(() -> new SQLException(JAR_NAME + " contains no JDBC driver"));
            final Properties credentials = new Properties();
            credentials.setProperty("user", user);
            credentials.setProperty("password", password);
            final Connection connection = driver.connect(url(snapshotFolder, databaseFile), credentials);
            if (connection == null) {
                throw new SQLException("H2 driver rejected the LiteBans data URL");
            }
            // An effectively final copy is needed for the lambda to capture, because loader is
            // reassigned.
            final URLClassLoader opened = loader;
            return new Opened(connection, () -> {
                opened.close();
                deleteRecursively(snapshotFolder);
            });
        } catch (final IOException | SQLException | RuntimeException exception) {
            if (loader != null) {
                loader.close();
            }
            deleteRecursively(snapshotFolder);
            throw exception;
        }
    }

    /**
     * The name is cut at its first dot, so litebans.mv.db in folder /tmp/x gives
     * jdbc:h2:/tmp/x/litebans.
     */
    private static String url(final Path snapshotFolder, final Path databaseFile) {
        final String fileName = databaseFile.getFileName().toString();
        // H2 URLs name the database without its file extensions.
        return "jdbc:h2:" + snapshotFolder.resolve(fileName.substring(0, fileName.indexOf('.')));
    }

    private Path ensureJar() throws IOException {
        final Path jar = libFolder.resolve(JAR_NAME);
        // An existing jar is reused only when its digest matches; otherwise a new copy is
        // downloaded and replaces it.
        if (Files.exists(jar) && sha256Of(jar).equals(sha256)) {
            return jar;
        }

        Files.createDirectories(libFolder);
        // The download goes to a uniquely named .part file in the same folder. This lets the final
        // move be atomic, so a partial download never appears under the jar name.
        final Path download = Files.createTempFile(libFolder, JAR_NAME, ".part");
        try {
            final URLConnection connection = source.toURL().openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, download, StandardCopyOption.REPLACE_EXISTING);
            }
            // The digest is checked before the move, so a mismatched download is removed by the
            // finally block and never installed.
            if (!sha256Of(download).equals(sha256)) {
                throw new IOException("Downloaded " + JAR_NAME + " does not match the expected SHA-256");
            }
            return Files.move(
                    download,
                    jar,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing.
            // After any failure it removes the partial file.
            Files.deleteIfExists(download);
        }
    }

    /**
     * Reads the whole file into memory and returns a lowercase hex digest. The comparison with the
     * expected value is case-sensitive.
     */
    private static String sha256Of(final Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes()));
        } catch (final NoSuchAlgorithmException exception) {
            // Every Java SE implementation must support SHA-256.
            throw new IllegalStateException(exception);
        }
    }

    private static void deleteRecursively(final Path folder) throws IOException {
        try (Stream<Path> paths = Files.walk(folder)) {
            // Reverse path order visits children before their parents, so each directory is
            // already empty when it is deleted.
            for (final Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
