/*
 * Copies a ZIP pack from an HTTPS URL, a bundled demo resource or a local file, checks its SHA-256
 * hash, and unpacks it into a directory under the root named by that lowercase hex hash. The
 * private install streams the source into a temporary "pack-" directory, writing pack.zip and
 * hashing it in the same pass. It then unpacks into "files", writes ".installed" and moves the
 * whole directory into place. installed and verify later treat those two entries as the sign of a
 * complete pack, and verify re-checks both the archive hash and every extracted file. Imported
 * local ZIPs also get a "local-name" file, which localPacks reads back.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class GtaPacks {
    /**
     * Cap of 32 GiB on archive bytes, checked against the declared size and again against the
     * bytes actually read.
     */
    private static final long ARCHIVE_LIMIT = 32L * 1024L * 1024L * 1024L;
    /**
     * Cap of 64 GiB on the decompressed bytes written by one unpack call, summed across all
     * entries.
     */
    private static final long EXTRACT_LIMIT = 64L * 1024L * 1024L * 1024L;
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Accepts only https URIs with a host and no user-info part. URI.create throws
     * IllegalArgumentException rather than IOException for strings it cannot parse.
     */
    private static URI downloadUri(String value) throws IOException {
        URI uri = URI.create(value);
        if ("https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null) return uri;
        throw new IOException("Потрібне HTTPS-посилання на ZIP.");
    }

    /**
     * The project must supply exactly 64 lowercase hex digits, so a missing (empty) hash fails
     * here; GtaProject lowercases configured hashes beforehand.
     */
    static void install(String url, String expectedSha256, Path root, IntConsumer progress) throws IOException, InterruptedException {
        if (!expectedSha256.matches("[0-9a-f]{64}")) throw new IOException("Проєкт має вказати контрольну суму SHA-256.");
        install(url, null, expectedSha256, root, progress);
    }

    /**
     * The display name is the file name minus its four-character ".zip" suffix, with angle
     * brackets and control characters removed and then stripped. For example, "My <Pack>.zip"
     * becomes "My Pack", and a name that ends up blank becomes "ZIP".
     */
    static GtaProject.Pack importZip(Path source, Path root, IntConsumer progress) throws IOException, InterruptedException {
        String original = source.getFileName().toString();
        if (!original.toLowerCase(Locale.ROOT).endsWith(".zip") || !Files.isRegularFile(source))
            throw new IOException("Вибери ZIP-архів.");
        String name = original.substring(0, original.length() - 4).replaceAll("[<>\\p{Cntrl}]", "").strip();
        if (name.isEmpty()) name = "ZIP";
        // No expected hash is given, so the archive's own hash becomes the directory name, and
        // importing the same file again reuses that install.
        String sha = install(null, source, null, root, progress);
        Path marker = root.resolve(sha).resolve("local-name");
        // The name is written to a temp file in the pack directory and then moved over the marker,
        // so a reader never sees a half-written name. After a successful move, the finally block
        // finds nothing to delete.
        Path temporary = Files.createTempFile(marker.getParent(), "local-pack-", ".tmp");
        try {
            Files.writeString(temporary, name);
            Files.move(temporary, marker, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
        return localPack(name, sha);
    }

    /**
     * Returns packs in hash order, because directory names are hashes. A pack is listed only if it
     * is fully installed and has a local-name marker of at most 2048 bytes. A missing root or an
     * unreadable entry is skipped silently.
     */
    static List<GtaProject.Pack> localPacks(Path root) {
        List<GtaProject.Pack> result = new ArrayList<>();
        if (!Files.isDirectory(root)) return result;
        try (Stream<Path> stream = Files.list(root)) {
            for (Path directory : stream.sorted().toList()) {
                String sha = directory.getFileName().toString();
                Path marker = directory.resolve("local-name");
                try {
                    if (installed(root, sha) && Files.isRegularFile(marker) && Files.size(marker) <= 2048) {
                        result.add(localPack(Files.readString(marker), sha));
                    }
                } catch (IOException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return result;
    }

    /**
     * Local packs carry only a name, the type "ZIP" and the hash; version and source stay empty.
     */
    private static GtaProject.Pack localPack(String name, String sha) {
        return new GtaProject.Pack(name, "", "", "ZIP", "", "", sha);
    }

    /**
     * Exactly one of url or source is used, chosen by whether source is null; expectedSha is null
     * for local imports. Returns the hex hash that names the installed directory.
     */
    private static String install(String url, Path source, String expectedSha, Path root, IntConsumer progress)
            throws IOException, InterruptedException {
        Files.createDirectories(root);
        // An existing install of the expected hash is re-verified instead of downloaded again, so
        // an altered install fails here.
        if (expectedSha != null && installed(root, expectedSha)) {
            verify(root, expectedSha);
            progress.accept(100);
            return expectedSha;
        }
        // Created inside root so the final move into root.resolve(sha) stays within the same
        // directory tree.
        Path temp = Files.createTempDirectory(root, "pack-");
        try {
            Path zip = temp.resolve("pack.zip");
            Download download = source == null ? open(url) : openLocal(source);
            String sha;
            try (InputStream input = download.input()) {
                long total = download.size();
                // An unknown size arrives as -1 and passes this check; the running count below
                // still enforces the cap.
                if (total > ARCHIVE_LIMIT) throw new IOException("Архів перевищує ліміт розміру.");
                MessageDigest digest = digest();
                // ZIP local file header signature "PK\3\4"
                byte[] magic = input.readNBytes(4);
                if (magic.length != 4 || magic[0] != 'P' || magic[1] != 'K' || magic[2] != 3 || magic[3] != 4) {
                    throw new IOException("Замість ZIP джерело повернуло іншу відповідь. Перевір доступ до файлу та посилання.");
                }
                // The four magic bytes count toward the limit and are written and hashed first, so
                // pack.zip and its hash cover the whole file.
                long read = magic.length;
                // Starts at -2 so the first computed percent is always reported, even the -1 used
                // when the size is unknown.
                int last = -2;
                byte[] buffer = new byte[128 * 1024];
                try (OutputStream output = Files.newOutputStream(zip)) {
                    output.write(magic);
                    digest.update(magic);
                    int count;
                    while ((count = input.read(buffer)) >= 0) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                        read += count;
                        if (read > ARCHIVE_LIMIT) throw new IOException("Архів перевищує ліміт розміру.");
                        output.write(buffer, 0, count);
                        digest.update(buffer, 0, count);
                        // Download progress is scaled to 0–92, leaving 94 and 100 for the later
                        // steps. For example, 50 MiB read of 100 MiB gives 46. An unknown size
                        // reports -1 only once, and extra bytes beyond the declared size stay
                        // capped at 92.
                        int percent = total > 0 ? (int) Math.min(92, (92L * read / total)) : -1;
                        if (percent != last) {
                            last = percent;
                            progress.accept(percent);
                        }
                    }
                }
                sha = HexFormat.of().formatHex(digest.digest());
                // A mismatch throws before anything is unpacked, and the finally block removes the
                // temporary directory.
                if (expectedSha != null && !expectedSha.equals(sha)) {
                    throw new IOException("Контрольна сума ZIP не збігається.");
                }
            }
            progress.accept(94);
            // A pack with this hash may already be complete, for example a local import of an
            // already installed archive, so it is verified instead of unpacked twice.
            if (installed(root, sha)) {
                verify(root, sha);
            } else {
                unpack(zip, temp.resolve("files"));
                // Written only after unpacking succeeds, so a failed unpack never satisfies
                // installed(), which needs both this file and "files".
                Files.writeString(temp.resolve(".installed"), sha);
                Path target = root.resolve(sha);
                try {
                    try {
                        // The atomic move publishes the directory in one step; if the file system
                        // cannot do that, a plain move is used instead.
                        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException moveError) {
                        Files.move(temp, target);
                    }
                } catch (IOException moveError) {
                    // If the move fails but a complete install now exists at the target, that
                    // install is verified and used rather than reported as an error.
                    if (installed(root, sha)) verify(root, sha); else throw moveError;
                }
            }
            progress.accept(100);
            return sha;
        } finally {
            // After a successful move, temp no longer exists; otherwise, reverse path order
            // deletes children before their parent directories.
            if (Files.exists(temp)) {
                try (Stream<Path> stream = Files.walk(temp)) {
                    for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(path);
                    }
                }
            }
        }
    }

    /**
     * size is -1 when the length is unknown.
     */
    private record Download(InputStream input, long size) {
    }

    private static Download openLocal(Path source) throws IOException {
        long size = Files.size(source);
        return new Download(Files.newInputStream(source), size);
    }

    private static Download open(String url) throws IOException, InterruptedException {
        // This URL reads the bundled sample ZIP, whose size is unknown, instead of making a
        // network request.
        if ("demo:sample".equals(url)) {
            InputStream input = GtaPacks.class.getResourceAsStream("/gta-sample.zip");
            if (input == null) throw new IOException("Демонстраційний ZIP недоступний.");
            return new Download(input, -1);
        }
        // The request timeout of 30 minutes covers the whole request; the body is streamed rather
        // than buffered in memory.
        HttpRequest request = HttpRequest.newBuilder(downloadUri(url)).timeout(Duration.ofMinutes(30)).build();
        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Any status other than 200 closes the body stream before throwing.
        if (response.statusCode() != 200) {
            response.body().close();
            throw new IOException("Сервер файлів повернув HTTP " + response.statusCode() + ".");
        }
        return new Download(response.body(), response.headers().firstValueAsLong("Content-Length").orElse(-1));
    }

    /**
     * createDirectory throws if target already exists, so each unpack needs a fresh directory. The
     * archive must hold between 1 and 100000 entries.
     */
    static void unpack(Path archive, Path target) throws IOException, InterruptedException {
        Files.createDirectory(target);
        long extracted = 0;
        byte[] buffer = new byte[128 * 1024];
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            if (zip.size() == 0 || zip.size() > 100_000) {
                throw new IOException("Некоректна кількість файлів у ZIP.");
            }
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                Path output = target.resolve(name).normalize();
                // Rejects backslashes, colons, and names that escape target after normalization,
                // such as "../x" or "/x". It also rejects names that resolve to target itself,
                // such as "./".
                if (name.indexOf('\\') >= 0 || name.indexOf(':') >= 0 || !output.startsWith(target) || output.equals(target)) {
                    throw new IOException("ZIP містить недопустимий шлях.");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(output);
                    continue;
                }
                Files.createDirectories(output.getParent());
                try (InputStream input = zip.getInputStream(entry);
                     OutputStream file = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW)) {
                    int count;
                    while ((count = input.read(buffer)) >= 0) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                        extracted += count;
                        // The limit counts bytes actually decompressed, not the sizes the entries
                        // declare.
                        if (extracted > EXTRACT_LIMIT) throw new IOException("Розпаковані файли перевищують ліміт розміру.");
                        file.write(buffer, 0, count);
                    }
                }
            }
        }
    }

    /**
     * The name must first be 64 lowercase hex digits, so only hash-shaped names are ever resolved
     * under root.
     */
    static boolean installed(Path root, String sha256) {
        return sha256.matches("[0-9a-f]{64}") && Files.isRegularFile(root.resolve(sha256).resolve(".installed"))
                && Files.isDirectory(root.resolve(sha256).resolve("files"));
    }

    /**
     * Checks in two stages: the stored pack.zip must hash to the directory name, and then each
     * extracted file must match its entry.
     */
    static void verify(Path root, String sha256) throws IOException, InterruptedException {
        if (!installed(root, sha256)) throw new IOException("Спочатку встанови збірку.");
        Path directory = root.resolve(sha256);
        Path zip = directory.resolve("pack.zip");
        MessageDigest digest = digest();
        try (InputStream input = Files.newInputStream(zip)) {
            byte[] buffer = new byte[128 * 1024];
            int count;
            while ((count = input.read(buffer)) >= 0) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                digest.update(buffer, 0, count);
            }
        }
        if (!sha256.equals(HexFormat.of().formatHex(digest.digest()))) throw new IOException("Контрольна сума ZIP не збігається.");
        verifyFiles(zip, directory.resolve("files"));
    }

    /**
     * Each non-directory entry must exist as a regular file inside the files directory, with the
     * entry's declared size and CRC32.
     */
    private static void verifyFiles(Path archive, Path filesDirectory) throws IOException, InterruptedException {
        byte[] buffer = new byte[128 * 1024];
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                Path output = filesDirectory.resolve(entry.getName()).normalize();
                if (!output.startsWith(filesDirectory) || !Files.isRegularFile(output) || Files.size(output) != entry.getSize()) {
                    throw new IOException("Один із файлів збірки відсутній або змінений.");
                }
                CRC32 crc = new CRC32();
                try (InputStream input = Files.newInputStream(output)) {
                    for (int count; (count = input.read(buffer)) >= 0; ) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                        crc.update(buffer, 0, count);
                    }
                }
                if (crc.getValue() != entry.getCrc()) throw new IOException("Один із файлів збірки змінений.");
            }
        }
    }

    /**
     * Every Java platform must support SHA-256, so this conversion only fits the method's
     * IOException signature.
     */
    private static MessageDigest digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    /**
     * Static helpers only; the class is not instantiated.
     */
    private GtaPacks() {
    }
}
