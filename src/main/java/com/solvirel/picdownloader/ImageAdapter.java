/*
 * Shows each URL of a caller-supplied list as a row with a Picasso-loaded preview, the URL text
 * and a download button, and reports button clicks through OnDownloadClickListener. The adapter
 * keeps the caller's list itself, so the caller adds to that list and then notifies the adapter;
 * rows are inflated once and reused, with their views found once in ImageViewHolder.
 */
package com.solvirel.picdownloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    private Context context;
    private List<String> imageUrls;
    /**
     * May be null, in which case download clicks do nothing.
     */
    private OnDownloadClickListener downloadClickListener;

    public ImageAdapter(Context context, List<String> imageUrls, OnDownloadClickListener downloadClickListener) {
        this.context = context;
        this.imageUrls = imageUrls;
        this.downloadClickListener = downloadClickListener;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        final String url = imageUrls.get(position);

        Picasso.get().load(url).into(holder.imageView);
        holder.urlTextView.setText(url);

        // Set again on every bind because holders are recycled; the lambda captures this
        // position's url, so a reused row never downloads the URL it showed before.
        holder.downloadButton.setOnClickListener(v -> {
            if (downloadClickListener != null) {
                downloadClickListener.onDownloadClick(url);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the shared list each time, so added URLs appear once the owner calls
        // notifyDataSetChanged.
        return imageUrls.size();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView urlTextView;
        Button downloadButton;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            urlTextView = itemView.findViewById(R.id.urlTextView);
            downloadButton = itemView.findViewById(R.id.downloadButton);
        }
    }

    public interface OnDownloadClickListener {
        void onDownloadClick(String url);
    }
}
