/*
 * The rules of GtaProject.load that every job reads its data through.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProjectTest {
    @Test
    void projectFilesAllowGapsTrimValuesAndNeverPublish() throws Exception {
        // In a text block, trailing spaces are stripped unless written as \s, so server 1 keeps
        // its padding and the test can check trimming. Numbers 1 and 3 leave a gap, and 101 sits
        // past the highest index that is read.
        GtaProject project = Ui.project("""
                release.published=true
                server.1.name=Перший\s\s
                server.1.address=one.example:7777\s
                server.3.name=Третій
                server.101.name=Поза межею
                pack.2.name=Збірка
                pack.2.sha256=ABCDEF
                news.1.name=Новина
                news.1.title=Не цей ключ
                """);
        // Server 101 is dropped and the gap at 2 is skipped, so the list holds 1 then 3, with
        // their names trimmed.
        assertEquals(List.of("Перший", "Третій"), project.servers().stream().map(GtaProject.Server::name).toList());
        assertEquals("one.example:7777", project.servers().get(0).address());
        // A server with no address gets an empty string, not null.
        assertEquals("", project.servers().get(1).address());
        assertEquals("abcdef", project.packs().get(0).sha256());
        // The news title is taken from news.1.name, and news.1.title is ignored.
        assertEquals("Новина", project.news().get(0).title());
        // release.published=true in the file still leaves published() false, and a file-based
        // project is not the demo.
        assertFalse(project.published() || project.demo());
        assertEquals("GTA UA", project.title());
        assertEquals("play-game", project.accountMode());
        assertTrue(GtaProject.load(null).demo());
        // A file that does not exist raises IOException, unlike null, which loads the demo.
        assertThrows(IOException.class, () -> GtaProject.load(Path.of("missing.properties")));
    }
}
