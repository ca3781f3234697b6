/*
 * Jobs 11 to 13 against the stand-in: forum sign-in, nickname change and sign-out; the project
 * account with a linked character; the store's catalog and a purchase. Then the rules that
 * sign-in, the account API and the catalog rest on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AccountTest {
    /**
     * Both the account API and the store catalog sit on store.example;
     * signInRequestsAndTheApiRefuseWhatTheyMust contrasts this with a catalog paired with an API
     * on another host.
     */
    private static final String PROJECT = "title=Test\naccount.api=https://store.example/api\nstore.catalog=https://store.example/catalog\n";
    /**
     * This client plays the user's browser: it fetches the site's page and posts the approval,
     * apart from the launcher's own client.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @AfterEach
    void close() throws Exception {
        Ui.closeAll();
    }

    /**
     * Returns the body whatever the status code is.
     */
    private static String get(String url) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Does what the user does on the site's page: compares the code, then confirms as name. */
    private static void confirm(String button, String site, String name) throws Exception {
        // Only log lines written after this click are searched, so a link left by an earlier
        // sign-in can't be picked up.
        int seen = Ui.log().size();
        Ui.click(button);
        JDialog dialog = Ui.dialog();
        // The launcher's message must hold the code the page shows, so it is read before the
        // dialog is answered.
        String message = Ui.edt(() -> (String) Ui.find(dialog, JOptionPane.class).getMessage());
        Ui.answer(dialog, null);
        // Opened links reach the log as "xdg-open" lines; this waits for the first connect link
        // for this site after the click.
        String link = Ui.waitFor(() -> Ui.log().stream().skip(seen).filter(line -> line.startsWith("xdg-open " + site + "/connect?")).findFirst().orElse(null));
        String page = get(link.substring("xdg-open ".length()));
        // The greedy pattern keeps the last bold word on the page: a page holding <b>A1B2C3</b>
        // requires "A1B2C3" in the dialog message, as displayCode makes it. A page without one
        // stays whole and the assertion fails.
        assertTrue(message.contains(page.replaceAll("(?s).*<b>(\\w+)</b>.*", "$1")), message);
        // The value runs to the next "&"; base64url text holds no "&", so the whole challenge is
        // taken.
        String challenge = link.replaceAll(".*challenge=([^&]+).*", "$1");
        // Posting the challenge with a name is the site's confirmation; the launcher, polling with
        // its proof, then gets the session under that name.
        HTTP.send(HttpRequest.newBuilder(URI.create(site + "/approve")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("challenge=" + challenge + "&name=" + URLEncoder.encode(name, StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.discarding());
    }

    private static void forumSignIn(String name) throws Exception {
        Ui.click("Профіль гравця");
        confirm("Увійти на Play-Game", "https://studio.example/forum", name);
        Ui.waitForText("Підтверджено · Play-Game");
    }

    /**
     * The character link needs both sign-ins first: the forum, then the project account on
     * PROJECT's account.api base.
     */
    private static void signIn(String forumName, String projectName, String code) throws Exception {
        forumSignIn(forumName);
        confirm("Під’єднати ігровий акаунт", "https://store.example/api", projectName);
        Ui.waitForText("Акаунт підтверджено проєктом");
        Ui.click("Прив’язати персонажа");
        Ui.answer(Ui.dialog(), code);
    }

    @Test
    void forumSignInShowsTheNameThenChangesItAndSignsOut() throws Exception {
        Ui.show(Ui.project("title=Test\n"));
        forumSignIn("Forum_Reader");
        assertTrue(Ui.text().contains("Forum_Reader"));
        Ui.click("Змінити нік");
        Ui.answer(Ui.dialog(), "Forum_Writer");
        Ui.waitForText("Forum_Writer");
        // After moving to another view, the changed name still shows there, so the new identity
        // has replaced the old one.
        Ui.click("Огляд");
        assertTrue(Ui.text().contains("Forum_Writer"));
        Ui.click("Forum_Writer");
        Ui.click("Змінити нік");
        // The forum refuses this name with a 409; changeError passes a Refusal's text through
        // unchanged, so the note is the forum's own reason.
        Ui.answer(Ui.dialog(), "Admin");
        assertEquals("Нік «Admin» уже зайнятий на форумі.", Ui.note());
        Ui.click("Вийти з Play-Game");
        // Sign-out returns the profile to the guest state without waiting for the forum.
        Ui.waitForText("Гість");
        assertFalse(Ui.text().contains("Forum_Writer"));
    }

    @Test
    void projectAccountLinksACharacterShowsItsStatsAndLogsOut() throws Exception {
        Ui.show(Ui.project(PROJECT));
        signIn("Forum_Linker", "Project_Linker", "KYIV-2026");
        Ui.waitForText("Taras_Kovalenko");
        assertTrue(Ui.text().contains("Поліція · Сержант"));
        Ui.click("Прив’язати персонажа");
        // A malformed linking code is refused with a note and leaves the linked character in
        // place.
        Ui.answer(Ui.dialog(), "x");
        assertEquals("Перевір код прив’язки персонажа.", Ui.note());
        Ui.click("Вийти з акаунта проєкту");
        Ui.waitForText("Під’єднати ігровий акаунт");
        assertFalse(Ui.text().contains("Taras_Kovalenko"));
    }

    @Test
    void storeLoadsTheCatalogAndBuysForALinkedCharacter() throws Exception {
        Ui.show(Ui.project(PROJECT));
        Ui.click("Профіль гравця");
        // The store and its rules open without any sign-in; only buying needs one.
        Ui.click("Відкрити магазин");
        Ui.waitForText("Правила магазину");
        Ui.click("Переглянути");
        // The rules link is opened under the account API base.
        Ui.waitUntil(() -> Ui.log().contains("xdg-open https://store.example/api/rules"));
        Ui.click("Купити");
        // Buying is refused until the user is signed in and has linked a character.
        assertEquals("Для покупки увійди й прив’яжи персонажа.", Ui.note());
        signIn("Forum_Buyer", "Project_Buyer", "LVIV-7731");
        Ui.waitForText("Oksana_Melnyk");
        Ui.click("Відкрити магазин");
        Ui.click("Купити");
        Ui.answer(Ui.dialog(), null);
        // Confirming the purchase opens a payment link under the API's /pay/ path.
        Ui.waitUntil(() -> Ui.log().stream().anyMatch(line -> line.startsWith("xdg-open https://store.example/api/pay/")));
        Ui.waitForText("Сезонна перепустка · Oksana_Melnyk");
        // The order is listed as awaiting payment once the link is opened.
        assertTrue(Ui.text().contains("Очікує оплати"));
    }

    @Test
    void signInRequestsAndTheApiRefuseWhatTheyMust() throws Exception {
        ForumIdentity.Request request = ForumIdentity.request();
        // The challenge must be the unpadded base64url SHA-256 of the proof's ASCII bytes, which
        // is what the site checks.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(request.proof().getBytes(StandardCharsets.US_ASCII))), request.challenge());
        // Each request draws 32 fresh random bytes, so two proofs differ.
        assertNotEquals(request.proof(), ForumIdentity.request().proof());
        // A base with a trailing slash is accepted, and connect with true asks for registration.
        assertTrue(new GtaAccountApi("https://store.example/api/").connect(request, true).toString().endsWith("&action=register"));
        // Each base is refused: plain http, user info in the authority, and a query.
        for (String base : List.of("http://store.example/api", "https://user@store.example/api", "https://store.example/api?x=1")) {
            assertThrows(IllegalArgumentException.class, () -> new GtaAccountApi(base));
        }
        StubServer.start();
        assertThrows(IOException.class, () -> GtaAccountApi.catalog("https://studio.example/catalog", "https://store.example/api"));
        // With the account API on another host, no product keeps a sku.
        assertTrue(GtaAccountApi.catalog("https://store.example/catalog", "https://other.example/api").stream().allMatch(product -> product.sku().isEmpty()));
        // changeError unwraps an ExecutionException; a cause that is not a Refusal gives the
        // generic text.
        assertEquals("Не вдалося змінити нік.", ForumIdentity.changeError(new ExecutionException(new IOException("HTTP 500")), LauncherLanguage.UK));
        // The same generic text, taken from the English table.
        assertEquals("The nickname could not be changed.", ForumIdentity.changeError(new IOException("HTTP 500"), LauncherLanguage.EN));
    }
}
