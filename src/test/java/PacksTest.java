/*
 * Job 10: modpacks through the window (install with its check, verify, open the folder, a pack
 * without a source, importing a ZIP, the search and the footer's selector and file button), then
 * the rules of GtaPacks that installs rest on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PacksTest {
    /**
     * The folder name that holds the installed demo pack; packs are kept in folders named by their
     * sha256, as the import test resolves them.
     */
    private static final String SAMPLE = "713d45250134d2db7eb5f55bdda81c874f99c1fcbba7476947d437368012e4b2";
    /**
     * The checksum both served packs declare; the download from the HTTPS server is expected to
     * install under it.
     */
    private static final String SERVED = "29c50457ebe0bd6171be1ef391debed73ea16e72ef8ac150e1be68720227f93d";
    @TempDir
    Path temp;

    @AfterEach
    void close() throws Exception {
        Ui.closeAll();
    }

    /**
     * Each entry's content is "file " followed by its name, so every file is small and differs
     * from the others.
     */
    private Path zip(String name, String... entries) throws IOException {
        Path file = temp.resolve(name);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(("file " + entry).getBytes());
            }
        }
        return file;
    }

    /** The footer's second selector, the pack's. */
    private static JComboBox<?> packSelector() {
        // Skips the first combo box; the pack's selector is the second.
        return (JComboBox<?>) Ui.components().stream().filter(item -> item instanceof JComboBox).skip(1).findFirst().orElseThrow();
    }

    @Test
    void demoPackInstallsVerifiesOpensAndImportsAreListed() throws Exception {
        Ui.show(GtaProject.load(null));
        Ui.click("Модпаки");
        Ui.click("Встановити");
        Ui.waitForText("Збірку встановлено");
        Path files = Ui.PACKS.resolve(SAMPLE).resolve("files");
        assertTrue(Files.isRegularFile(files.resolve("modloader/ua-city-signs/signs.txt")));
        Ui.click("Відкрити папку");
        Ui.waitUntil(() -> Ui.log().contains("xdg-open " + files));
        Ui.click("Перевірити файли");
        Ui.waitForText("SHA-256 підтверджено");
        // Changing one file makes the next verification fail.
        Files.writeString(files.resolve("readme.txt"), "changed");
        Ui.click("Перевірити файли");
        Ui.waitForText("Один із файлів збірки відсутній або змінений.");
        Ui.click("Завантажити");
        // The demo pack has no ZIP source, so downloading is refused with a note.
        assertEquals("Для цієї збірки ще не налаштовано джерело ZIP.", Ui.note());
        Ui.click("＋ Додати свою збірку");
        // The file name "Street <Mods>.zip" becomes the pack name "Street Mods": the angle
        // brackets and the extension are dropped.
        Ui.choose(zip("Street <Mods>.zip", "street/readme.txt").toFile());
        Ui.waitForText("Збірку імпортовано");
        assertTrue(Ui.text().contains("Street Mods"));
        assertEquals("Перевірити файли", Ui.edt(() -> Ui.button("Перевірити файли").getText()));
        // After the import, the footer's pack selector lists three packs.
        assertEquals(3, (int) Ui.edt(() -> packSelector().getItemCount()));
        // The search "mta" hides the imported pack but keeps "Lviv Drift Handling".
        Ui.search("mta");
        Ui.waitForNo("Street Mods");
        assertTrue(Ui.text().contains("Lviv Drift Handling"));
    }

    @Test
    void footerButtonInstallsAPackFromAnHttpsServer() throws Exception {
        // Pack 1 gives its checksum in upper case and still installs under the lower-case SERVED,
        // so case doesn't matter in the comparison.
        Ui.show(Ui.project("pack.1.name=Served\npack.1.url=https://studio.example/files/gta-stub-pack.zip\npack.1.sha256=" + SERVED.toUpperCase()
                + "\npack.2.name=Offline\npack.2.url=https://offline.example/pack.zip\npack.2.sha256=" + SERVED + "\n"));
        // An unreachable host throws without a message; the status still tells of the failure.
        Ui.edt(() -> {
            // Index 1 is the Offline pack.
            packSelector().setSelectedIndex(1);
            return null;
        });
        Ui.click("Оновити файли");
        Ui.waitForText("Не вдалося підготувати збірку");
        Ui.edt(() -> {
            // Index 0 is the Served pack, fetched from the HTTPS server.
            packSelector().setSelectedIndex(0);
            return null;
        });
        Ui.click("Оновити файли");
        Ui.waitForText("Збірку встановлено");
        assertTrue(GtaPacks.installed(Ui.PACKS, SERVED));
    }

    @Test
    void downloadsNeedHttpsAZipAndTheProjectsChecksum() throws Exception {
        Path root = temp.resolve("packs");
        String zero = "0".repeat(64);
        // The refusals come in the order of their checks: an empty checksum, an http link, an HTTP
        // error status, a body that is not a ZIP, and a checksum mismatch.
        assertEquals("Проєкт має вказати контрольну суму SHA-256.", assertThrows(IOException.class,
                () -> GtaPacks.install("demo:sample", "", root, value -> { })).getMessage());
        assertEquals("Потрібне HTTPS-посилання на ZIP.", assertThrows(IOException.class,
                () -> GtaPacks.install("http://studio.example/files/gta-stub-pack.zip", zero, root, value -> { })).getMessage());
        StubServer.start();
        assertEquals("Сервер файлів повернув HTTP 404.", assertThrows(IOException.class,
                () -> GtaPacks.install("https://studio.example/files/missing.zip", zero, root, value -> { })).getMessage());
        assertTrue(assertThrows(IOException.class, () -> GtaPacks.install("https://studio.example/launcher-builder/?sponsored=1", zero, root, value -> { }))
                .getMessage().startsWith("Замість ZIP"));
        assertEquals("Контрольна сума ZIP не збігається.", assertThrows(IOException.class,
                () -> GtaPacks.install("demo:sample", zero, root, value -> { })).getMessage());
        // None of the refused installs leaves anything behind in the packs root.
        try (var left = Files.list(root)) {
            assertEquals(List.of(), left.toList());
        }
    }

    @Test
    void unpackAndVerifyCatchEscapingPathsAndChangedFiles() throws Exception {
        Path root = temp.resolve("packs");
        assertEquals("ZIP містить недопустимий шлях.", assertThrows(IOException.class,
                () -> GtaPacks.importZip(zip("escape.zip", "ok.txt", "../evil.txt"), root, value -> { })).getMessage());
        // Nothing was written outside the packs root.
        assertFalse(Files.exists(temp.resolve("evil.txt")));
        assertEquals("Вибери ZIP-архів.", assertThrows(IOException.class,
                () -> GtaPacks.importZip(Files.writeString(temp.resolve("pack.rar"), "x"), root, value -> { })).getMessage());
        // "<>.zip" leaves no usable name, so the pack is called "ZIP".
        GtaProject.Pack imported = GtaPacks.importZip(zip("<>.zip", "a.txt"), root, value -> { });
        assertEquals("ZIP", imported.name());
        // The imported pack is listed from disk alone.
        assertEquals(List.of(imported), GtaPacks.localPacks(root));
        try (OutputStream file = Files.newOutputStream(root.resolve(imported.sha256()).resolve("files/a.txt"))) {
            // The new content has the same length as before, "file a.txt" against "file a.tXt", so
            // verification must compare content, not size.
            file.write("file a.tXt".getBytes());
        }
        assertEquals("Один із файлів збірки змінений.", assertThrows(IOException.class, () -> GtaPacks.verify(root, imported.sha256())).getMessage());
    }
}
