/*
 * Runs image downloads off the main thread: each start command queues its array of links on a
 * single-worker executor, and the worker fetches every link with URL.openStream and writes it into
 * the public Pictures folder. After each successful file it reports the running count twice, as a
 * DOWNLOAD_PROGRESS broadcast and as an update to one notification. When the batch ends the
 * notification is marked finished and the service stops itself for that start id. onDestroy then
 * shuts the executor down.
 */
package com.solvirel.picdownloader;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the links of each start into the public Pictures folder. Every start is its own batch;
 * one worker thread runs the batches one after another.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    /**
     * One id for every batch, so each update and each new batch replaces the same notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read on the main thread and captured by the task, which uses it later on the worker.
        String[] imageUrls = intent.getStringArrayExtra("imageUrls");
        executor.execute(() -> {
            downloadAll(imageUrls);
            // Stops only when no later start is waiting.
            stopSelf(startId);
        });
        // If the process is killed, the system does not restart the service to redeliver this
        // batch.
        return START_NOT_STICKY;
    }

    private void downloadAll(String[] imageUrls) {
        // Counts every link, failed ones included, so three links with one failure end at 2/3.
        int totalFiles = imageUrls.length;
        int downloadedCount = 0;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MainActivity.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloading images")
                .setContentText("0/" + totalFiles)
                .setProgress(totalFiles, 0, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());

        // The result of mkdirs is ignored; if the folder is missing, each FileOutputStream throws
        // and every link is skipped.
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        directory.mkdirs();
        for (String imageUrl : imageUrls) {
            try {
                // With no Content-Disposition or MIME type, the name comes from the URL path, so
                // ".../a.png" becomes a.png; a later link with the same name truncates and
                // overwrites it.
                download(imageUrl, new File(directory, URLUtil.guessFileName(imageUrl, null, null)));
            } catch (IOException e) {
                // A link that can't be fetched is skipped and not counted.
                Log.e(TAG, "Could not download " + imageUrl, e);
                continue;
            }
            // Reached only after a complete write, so the broadcasts carry counts 1, 2, … up to
            // the number of successes.
            downloadedCount++;
            Intent progress = new Intent(MainActivity.DOWNLOAD_PROGRESS);
            progress.putExtra("downloadedCount", downloadedCount);
            progress.putExtra("totalFiles", totalFiles);
            sendBroadcast(progress);
            builder.setContentText(downloadedCount + "/" + totalFiles)
                    .setProgress(totalFiles, downloadedCount, false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }

        // Progress (0, 0) removes the bar and non-ongoing makes it dismissable; the text keeps the
        // last count.
        builder.setContentTitle("Download finished")
                .setProgress(0, 0, false)
                .setOngoing(false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void download(String imageUrl, File file) throws IOException {
        // The link is opened before the file, so a link that fails leaves no empty file behind.
        try (InputStream in = new URL(imageUrl).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream and may fill only part of the buffer, so only
            // `read` bytes are written.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Already queued batches still run; no new ones are accepted.
        executor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
