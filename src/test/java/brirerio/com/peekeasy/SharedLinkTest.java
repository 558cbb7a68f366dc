/*
 * Covers sharing a link: a text/plain ACTION_SEND intent opens NewContentActivity, whose crawler
 * reads the page, and picking a row opens AddModifyNewsActivity prefilled from the page's Open
 * Graph tags, with its picture downloaded. A local HttpServer serves the page and the image, so
 * the crawl and the download go over real HTTP. A ServerSocket that never answers, or one already
 * closed, drives the slow and the failed paths. Each test checks that the loading dialog ends up
 * closed, whether the answer comes on time, comes late or fails.
 */
package brirerio.com.peekeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import brirerio.com.peekeasy.model.CrawledData;

import javax.imageio.ImageIO;

public class SharedLinkTest extends EditorTestBase {

    /** A page on this machine, read by the crawler at the peekeasy.crawlerUrl setting. */
    private static HttpServer site() throws Exception {
        // A 4x4 RGB image gives the image request a real, valid PNG body.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // og:image is a relative path ending in .png, so the picture request comes back to this
        // same server and takes the image branch below.
        byte[] page = ("<html><head><meta property=\"og:title\" content=\"Sagra del tartufo\">"
                + "<meta property=\"og:description\" content=\"Tre giorni di festa\">"
                + "<meta property=\"og:image\" content=\"/tartufo.png\"></head></html>").getBytes(StandardCharsets.UTF_8);
        // Port 0 asks the system for a free port, which getAddress later reports for the link.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            // One handler serves every path: a path ending in .png gets the image, any other path
            // gets the page.
            boolean image = exchange.getRequestURI().getPath().endsWith(".png");
            byte[] body = image ? png.toByteArray() : page;
            exchange.getResponseHeaders().set("Content-Type", image ? "image/png" : "text/html");
            // The exact body length is declared, so the whole body is written before close ends
            // the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        return site;
    }

    @Test
    public void aSharedLinkPrefillsTheEditor() throws Exception {
        ParseUser user = loggedIn("Giorgia", false);
        HttpServer site = site();
        try {
            // The /sagra path doesn't end in .png, so the crawler receives the HTML page.
            String link = "http://127.0.0.1:" + site.getAddress().getPort() + "/sagra";
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
            NewContentActivity chooser = Robolectric.buildActivity(NewContentActivity.class, share).setup().get();
            // The toast marks the end of the crawl; only then does the chooser's list hold the row
            // that is picked.
            await(() -> chooser.getString(R.string.Sharing_content_acquired).equals(toast()));
            ((ListView) chooser.findViewById(R.id.publishedContentsListView)).performItemClick(null, 1, 1);

            // The editor is built from the intent the chooser started, so it carries the crawled
            // data.
            ActivityController<AddModifyNewsActivity> controller = Robolectric.buildActivity(AddModifyNewsActivity.class,
                    shadowOf(chooser).getNextStartedActivity()).setup();
            AddModifyNewsActivity editor = controller.get();
            assertEquals("Sagra del tartufo", ((EditText) editor.findViewById(R.id.nameTextField)).getText().toString());
            // The description is og:description followed by the shared link on a new line.
            assertEquals("Tre giorni di festa\n" + link, ((EditText) editor.findViewById(R.id.descriptionTextField)).getText().toString());
            await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the picture arrived

            typePlace(editor, "Piazza Grande, Alba", "Alba", 44.7, 8.03);
            type(editor, R.id.nameTextField, "Sagra di Alba"); // an edit outlives the hashtag screen
            pickHashtags(controller, "Vino");
            tap(editor, R.id.buttonSave);
            await(editor::isFinishing);
            // Reading the published article shows that both the edited name and the downloaded
            // picture reached the saved object.
            ParseObject news = published(user, "articles");
            assertEquals("Sagra di Alba", news.getString("name"));
            assertNotNull(news.getParseFile("picture"));
        } finally {
            // stop(0) shuts the server at once, even when an assert above failed.
            site.stop(0);
        }
    }

    /** Leaving the chooser while a link is read closes its loader; the late answer finds it closed. */
    @Test
    public void leavingWhileALinkIsReadClosesTheLoader() throws Exception {
        loggedIn("Bruno", false);
        // With a backlog of 1 and no accept, the connection is queued but never answered, so the
        // read is still in flight when the chooser is destroyed.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:" + silent.getLocalPort() + "/");
            ActivityController<NewContentActivity> controller = Robolectric.buildActivity(NewContentActivity.class, share).setup();
            // Right after setup, the latest dialog is the loader shown while the link is read.
            Dialog loader = ShadowDialog.getLatestDialog();
            controller.destroy();
            assertFalse(loader.isShowing());
        }
        // Leaving the try block closes the socket and ends the pending read; the toast shows that
        // its answer still ran after the activity was gone.
        await(() -> toast() != null);
    }

    /** A crawled picture that can't be downloaded (its server is gone) closes the editor's loader. */
    @Test
    public void aPictureThatCantBeDownloadedClosesTheLoader() throws Exception {
        loggedIn("Dario", false);
        CrawledData data = new CrawledData();
        // The socket is closed when the block ends, so the picture address points at a port
        // nothing listens on.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            data.setImage("http://127.0.0.1:" + gone.getLocalPort() + "/sagra.png");
        }
        // The crawled data goes in as an intent extra, skipping the chooser; setup starts the
        // picture download.
        Robolectric.buildActivity(AddModifyNewsActivity.class, new Intent().putExtra("crawledData", data)).setup();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
