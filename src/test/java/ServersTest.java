/*
 * Jobs 5 to 7: the servers page with its search, client chips and rows, the sponsored listings
 * from the stand-in feed, and connecting through each client.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServersTest {

    @AfterEach
    void close() throws Exception {
        // Each test opens its own window, so all windows are disposed before the next one starts.
        Ui.closeAll();
    }



    @Test
    void searchChipsRowsCopyAndConnect() throws Exception {
        Ui.show(GtaProject.load(null));
        Ui.click("Сервери");
        Ui.waitForText("Lviv Drift Club");
        // The query's case differs from the server's, so only a case-insensitive match keeps Lviv
        // Drift Club in the list.
        Ui.search("LVIV.gta");
        Ui.waitForNo("Odesa Los Santos RP");
        assertTrue(Ui.text().contains("Lviv Drift Club"));
        // Once the list is filtered down to Lviv Drift Club, the first showing progress bar with a
        // value above zero is its load gauge. The demo data is expected to put it at 45.
        assertEquals(45, (int) Ui.edt(() -> Ui.components().stream().filter(item -> item instanceof JProgressBar bar && bar.getValue() > 0 && bar.isShowing())
                .map(item -> ((JProgressBar) item).getValue()).findFirst().orElseThrow()));
        Ui.search("");
        // The GTA V chip keeps only that client's servers, so the Lviv row goes and the two GTA V
        // servers stay.
        Ui.click("GTA V");
        Ui.waitForNo("Lviv Drift Club");
        assertTrue(Ui.text().contains("Odesa Los Santos RP") && Ui.text().contains("Kharkiv GangWar"));
        // Clicking the address is expected to copy it to the system clipboard and show a short
        // confirmation.
        Ui.click("odesa.gta-ua.example:30120");
        Ui.waitForText("IP скопійовано");
        assertEquals("odesa.gta-ua.example:30120", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        Ui.click("Підключитися");
        // In the demo, connecting only explains that the servers are examples.
        assertEquals("У демоверсії використано приклади серверів. Додай адресу свого сервера у файл проєкту.", Ui.note());
    }

    @Test
    void searchMatchesAddressesAnyCaseAndChipsGroupClientsAndGaugesClamp() throws Exception {
        Ui.show(Ui.project(Ui.CLIENTS));
        Ui.click("Сервери");
        // This query matches Old SA only through its address, which is written in mixed case. Open
        // RP's address does not contain the query, so it must disappear.
        Ui.search("sa.example");
        Ui.waitForText("Old SA");
        assertFalse(Ui.text().contains("Open RP"));
        Ui.search("");
        // One chip covers both SA-MP and open.mp, so Open RP and Old SA stay and the MTA server's
        // address goes.
        Ui.click("SA-MP / open.mp");
        Ui.waitForNo("mta.example:22003");
        assertTrue(Ui.text().contains("Open RP") && Ui.text().contains("Old SA"));
        List<Integer> gauges = Ui.edt(() -> Ui.components().stream().filter(item -> item instanceof JProgressBar && item.isShowing())
                .map(item -> ((JProgressBar) item).getValue()).toList());
        // The first two gauges belong to Open RP (load 120/0) and Old SA (load 1/2/3). The test
        // expects the first to be clamped to 100 and the malformed one to show 0.
        assertEquals(List.of(100, 0), gauges.subList(0, 2));
        Ui.search("no such server");
        Ui.waitForText("Серверів не знайдено");
    }

    @Test
    void sponsoredRowsComeFirstReplaceTheSameServerAndAreCountedOnce() throws Exception {
        Ui.show(GtaProject.load(null));
        // StubServer.start returns the instance already running, so this reads its counter as it
        // stands before the page is opened.
        int before = StubServer.start().impressions.getOrDefault("imp-kyiv-rp", 0);
        Ui.click("Сервери");
        Ui.waitForText("Реклама · Kyiv RP · Нова карта");
        String shown = Ui.text();
        // The sponsored listing must come before the regular rows.
        assertTrue(shown.indexOf("Реклама · Dnipro Freeroam") < shown.indexOf("Lviv Drift Club"));
        // The expired placement is not shown, and the regular listing of a server that has a
        // sponsored row is replaced by that row.
        assertFalse(shown.contains("Old Summer Event"));
        assertFalse(shown.contains("UA Kyiv RolePlay"));
        // Opening the page counts exactly one impression for the sponsored Kyiv row.
        Ui.waitUntil(() -> StubServer.start().impressions.getOrDefault("imp-kyiv-rp", 0) == before + 1);
        Ui.search("kyiv");
        Ui.search("");
        Ui.click("▧  Новини");
        Ui.click("▤  Сервери");
        Ui.waitForText("Реклама · Kyiv RP · Нова карта");
        // Searching and switching pages shows the row again. The pause gives a repeated report
        // time to arrive before checking that the count is still one more than at the start.
        Thread.sleep(1000);
        assertEquals(before + 1, StubServer.start().impressions.get("imp-kyiv-rp"));
        Ui.click("Переглянути тарифи");
        // The pricing button opens the promotion offer through xdg-open.
        Ui.waitUntil(() -> Ui.log().contains("xdg-open https://studio.example/launcher-builder/?services=1&offer=promotion"));
    }

    @Test
    void openMpAsksForTheGameTheClientAndTheNicknameThenStartsIt() throws Exception {
        Ui.show(Ui.project(Ui.CLIENTS));
        Path game = Files.createTempDirectory("gta-sa");
        // With nothing set up, one press asks in turn for the game folder, the open.mp launcher
        // and the nickname.
        Ui.click("Грати · Підключитися");
        Ui.choose(game.toFile());
        Ui.choose(new File("stubs/bin/omp-launcher.exe").getAbsoluteFile());
        Ui.answer(Ui.dialog(), "Taras_UA");
        // The launcher in stubs/bin logs its arguments. The address is split into -h host and -p
        // port, and the game folder follows -g.
        Ui.waitUntil(() -> Ui.log().contains("omp-launcher.exe -h samp.example -p 7777 -n Taras_UA -g " + game));
        Ui.click("Грати · Підключитися");
        // A second press starts the client again without asking anything, so the log reaches
        // exactly two lines.
        Ui.waitUntil(() -> Ui.log().size() == 2);
    }

    @Test
    void eachClientConnectsItsOwnWayAndBadAddressesGetANote() throws Exception {
        Ui.show(Ui.project(Ui.CLIENTS));
        // Index 2 is Drift, an MTA server, which is opened through an mtasa: link.
        Ui.selectServer(2);
        Ui.click("Грати · Підключитися");
        Ui.waitUntil(() -> Ui.log().contains("xdg-open mtasa://mta.example:22003"));
        Ui.selectServer(3);
        Ui.click("Грати · Підключитися");
        Ui.waitUntil(() -> Ui.log().contains("xdg-open fivem://connect/five.example:30120"));
        // Index 4 is Rage: RAGE:MP gets no link; the address is copied and a note explains this.
        Ui.selectServer(4);
        Ui.click("Грати · Підключитися");
        assertEquals("Адресу скопійовано. Встав її у клієнті RAGE:MP.", Ui.note());
        // Index 5 is Broken, whose address has no host:port form.
        Ui.selectServer(5);
        Ui.click("Грати · Підключитися");
        assertEquals("Укажи адресу сервера у форматі host:port.", Ui.note());
        // Index 6 is Far, whose port 70000 is above 65535.
        Ui.selectServer(6);
        Ui.click("Грати · Підключитися");
        assertEquals("Порт сервера поза діапазоном.", Ui.note());
    }
}
