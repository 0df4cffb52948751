/*
 * Collects image URLs typed by the user into a list shown by ImageAdapter, and starts
 * DownloadService with either all of them or a single row's URL as a String array under the
 * "imageUrls" extra. Progress comes back as DOWNLOAD_PROGRESS broadcasts carrying
 * "downloadedCount" and "totalFiles", which update the bar and the "done/total" text. The receiver
 * is registered only between onResume and onPause, so progress reaches the screen only while the
 * activity is in the foreground.
 */
package com.solvirel.picdownloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private Button startDownloadButton, addLinkButton;
    private ProgressBar progressBar;
    private TextView progressText;
    private EditText linkEditText;
    private RecyclerView recyclerView;
    private ImageAdapter imageAdapter;
    private List<String> imageUrls;
    private int downloadedCount = 0;

    public static final String DOWNLOAD_PROGRESS = "com.example.downloadimageservice.DOWNLOAD_PROGRESS";
    static final String CHANNEL_ID = "download_channel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0 );

        startDownloadButton = findViewById(R.id.startDownloadButton);
        addLinkButton = findViewById(R.id.addLinkButton);
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressText);
        linkEditText = findViewById(R.id.linkEditText);
        recyclerView = findViewById(R.id.recyclerView);

        imageUrls = new ArrayList<>();
        // The adapter gets this same list, and each row's button starts a one-URL download.
        imageAdapter = new ImageAdapter(this, imageUrls, this::startSingleDownload);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(imageAdapter);

        createNotificationChannel();

        addLinkButton.setOnClickListener(v -> {
            String url = linkEditText.getText().toString();
            // Only empty input is skipped; a repeated URL becomes another row.
            if (!TextUtils.isEmpty(url)) {
                imageUrls.add(url);
                // Required because the adapter reads the same list and would not otherwise redraw.
                imageAdapter.notifyDataSetChanged();
                linkEditText.setText("");
            }
        });

        startDownloadButton.setOnClickListener(v -> startDownload());
        progressBar.setMax(100);
    }

    private void startDownload() {
        // With no URLs nothing is reset and no service is started.
        if (imageUrls.isEmpty()) return;
        progressBar.setProgress(0);
        downloadedCount = 0;
        // Shows the fresh counter against the list size, e.g. "0/3" for three URLs.
        updateProgressText();
        Intent serviceIntent = new Intent(this, DownloadService.class);
        // The array is a snapshot, so URLs added later are not part of this batch.
        serviceIntent.putExtra("imageUrls", imageUrls.toArray(new String[0]));
        startService(serviceIntent);
    }

    /**
     * Unlike startDownload, this resets neither the counter nor the bar; any change on screen
     * comes from the broadcasts.
     */
    private void startSingleDownload(String imageUrl) {
        Intent serviceIntent = new Intent(this, DownloadService.class);
        serviceIntent.putExtra("imageUrls", new String[]{imageUrl});
        startService(serviceIntent);
    }

    private void updateProgressText() {
        progressText.setText(downloadedCount + "/" + imageUrls.size());
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions there is nothing to
        // create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Download Channel";
            String description = "Channel for download notifications";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private final BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keys must match the ones the broadcast sender uses; a missing extra reads as 0.
            int downloaded = intent.getIntExtra("downloadedCount", 0);
            int total = intent.getIntExtra("totalFiles", 0); // تعداد کل تصاویر
            downloadedCount = downloaded;
            // Float division keeps the fraction before scaling, e.g. 3 of 4 gives 0.75 * 100 = 75.
            progressBar.setProgress((int) ((float) downloaded / total * 100));
            progressText.setText(downloaded + "/" + total);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(downloadProgressReceiver, new IntentFilter(DOWNLOAD_PROGRESS));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so every unregister matches an earlier
        // register.
        unregisterReceiver(downloadProgressReceiver);
    }
}
