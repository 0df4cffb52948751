/*
 * Drives MainActivity and DownloadService together under Robolectric against an HTTP server on
 * loopback. The server serves two generated PNGs from memory, answers 404 to anything else and
 * records every path asked for. Each test adds links through the real views. It then either
 * inspects the rows or runs the service the activity asked to start and checks files in Pictures,
 * the progress text and the notification. Main-looper work only runs when settle or an explicit
 * idle moves it, so each UI step is followed by one.
 */
package com.solvirel.picdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Path to response body; concurrent because the server's handler thread reads it while the
     * test thread fills it.
     */
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /**
     * Every path the server received, 404s included; copy-on-write because the handler thread adds
     * while the test thread reads.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        images.put("/a.png", png(0xFFFF0000));
        images.put("/b.png", png(0xFF0000FF));
        // Port 0 lets the OS choose a free port, so base is built from the bound address below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every request path.
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] body = images.get(exchange.getRequestURI().getPath());
            // Length -1 sends no body; any path not in images gets 404, which is how /missing.png
            // fails.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Creates Picasso's provider as Android would at process start, before the activity that
        // loads thumbnails exists.
        Robolectric.setupContentProvider(PicassoProvider.class);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Delay 0 stops without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void startShowsTheScreenCreatesTheChannelAndAsksForStorage() {
        for (int id : new int[]{R.id.linkEditText, R.id.addLinkButton, R.id.startDownloadButton,
                R.id.progressBar, R.id.progressText, R.id.recyclerView}) {
            assertNotNull(activity.findViewById(id));
        }
        assertTrue(activity.getSupportActionBar().isShowing());
        // The channel must exist once onCreate ends, since the service posts on
        // MainActivity.CHANNEL_ID.
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("download_channel"));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void addedLinkBecomesARowWithItsThumbnail() throws InterruptedException {
        addLink(base + "/a.png");
        RecyclerView.ViewHolder row = row(0);
        assertEquals(base + "/a.png", ((TextView) row.itemView.findViewById(R.id.urlTextView)).getText().toString());
        // Adding a link clears the field.
        assertEquals("", ((EditText) activity.findViewById(R.id.linkEditText)).getText().toString());
        ImageView thumbnail = row.itemView.findViewById(R.id.imageView);
        // Picasso fetches on its own threads and delivers on the main looper once the clock moves.
        for (int i = 0; i < 200 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(50);
            settle();
        }
        // Polled for up to 200 × 50 ms, about 10 s.
        assertNotNull(thumbnail.getDrawable());
        // Proves the thumbnail came from the local server and not from a cache.
        assertTrue(requested.contains("/a.png"));
    }

    @Test
    public void emptyFieldAddsNothingAndTheSameLinkTwiceGivesTwoRows() {
        activity.findViewById(R.id.addLinkButton).performClick();
        settle();
        // An empty field adds no row.
        assertEquals(0, recyclerView().getAdapter().getItemCount());
        addLink(base + "/a.png");
        addLink(base + "/a.png");
        assertEquals(2, recyclerView().getAdapter().getItemCount());
        // Two laid-out child views show duplicates are kept as separate rows.
        assertEquals(2, recyclerView().getChildCount());
    }

    @Test
    public void startDownloadFetchesEveryLinkIntoPicturesAndFollowsTheCount() throws Exception {
        addLink(base + "/a.png");
        addLink(base + "/b.png");
        activity.findViewById(R.id.startDownloadButton).performClick();
        // Set at click time, before the service runs, with the total taken from the two links.
        assertEquals("0/2", progressText());
        runStartedService();
        assertArrayEquals(images.get("/a.png"), Files.readAllBytes(picture("a.png").toPath()));
        assertArrayEquals(images.get("/b.png"), Files.readAllBytes(picture("b.png").toPath()));
        // The bar holds a percentage: 2 of 2 gives 100.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("2/2", progressText());
    }

    @Test
    public void rowButtonDownloadsThatLinkAlone() throws Exception {
        addLink(base + "/a.png");
        addLink(base + "/b.png");
        // Row 1 holds b.png, so only that link goes into the batch.
        row(1).itemView.findViewById(R.id.downloadButton).performClick();
        runStartedService();
        assertTrue(picture("b.png").exists());
        assertFalse(picture("a.png").exists());
        // The batch total is 1, not the two links in the list.
        assertEquals("1/1", progressText());
    }

    @Test
    public void notificationFollowsTheBatchOnTheDownloadChannel() throws Exception {
        addLink(base + "/a.png");
        activity.findViewById(R.id.startDownloadButton).performClick();
        runStartedService();
        List<Notification> notifications =
                shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        // One entry, because every update used the same notification id.
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("download_channel", notification.getChannelId());
        assertEquals("1/1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Download finished", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The ongoing flag is cleared by the final update.
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void startDownloadWithNoLinksStartsNothing() {
        activity.findViewById(R.id.startDownloadButton).performClick();
        // No start request is recorded, and the text still shows 0/0.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals("0/0", progressText());
    }

    @Test
    public void linkThatCannotBeFetchedIsSkippedAndNotCounted() throws Exception {
        addLink(base + "/a.png");
        addLink(base + "/missing.png");
        addLink(base + "/b.png");
        activity.findViewById(R.id.startDownloadButton).performClick();
        runStartedService();
        assertTrue(picture("a.png").exists());
        assertTrue(picture("b.png").exists());
        // The 404 makes openStream throw before the file is opened, so no empty file appears.
        assertFalse(picture("missing.png").exists());
        // Total 3 counts the failed link; the count 2 does not.
        assertEquals("2/3", progressText());
    }

    private void addLink(String url) {
        ((EditText) activity.findViewById(R.id.linkEditText)).setText(url);
        activity.findViewById(R.id.addLinkButton).performClick();
        // Runs the adapter work the click posted.
        settle();
    }

    /** Runs the service that the activity asked for, as Android would, until its batch is done. */
    private void runStartedService() throws InterruptedException {
        // Robolectric records startService calls instead of running them; this takes the one the
        // click just made.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<DownloadService> service =
                Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // Waits up to about 10 s for the worker thread to reach stopSelf.
        for (int i = 0; i < 200 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Delivers the queued progress broadcasts to the activity so its progress text catches up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void settle() {
        // Moves the main-looper clock 100 ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private RecyclerView recyclerView() {
        return activity.findViewById(R.id.recyclerView);
    }

    private RecyclerView.ViewHolder row(int position) {
        // Returns null for a position that has no laid-out view holder.
        return recyclerView().findViewHolderForAdapterPosition(position);
    }

    private String progressText() {
        return ((TextView) activity.findViewById(R.id.progressText)).getText().toString();
    }

    private static File picture(String name) {
        // Same folder the service writes into.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
    }

    private static byte[] png(int color) throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        // A single coloured pixel on a transparent 4 × 4 image makes the two served files differ
        // byte for byte.
        image.setRGB(0, 0, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
