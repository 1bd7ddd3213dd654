/*
 * Previews one recorded video whose path arrives in the filePath extra, showing a Glide thumbnail
 * with play, share and delete actions. All three actions turn the path into a content URI through
 * the same FileProvider authority, and getUriForFile throws if the file lies outside the paths
 * that provider exposes. onCreate must read the path before initViews, since Glide loads it there.
 * Play and a successful delete both finish the activity, while share leaves it open.
 */
package com.branonia.easytouch;

import app.dialog.ButtonDialog;
import app.dialog.DialogListener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import java.io.File;

public class VideoPreviewActivity extends Activity {
    private String tag = VideoPreviewActivity.class.getSimpleName() + "-";
    private ImageView closeButton;
    private ImageView thumbnailView;
    private String filePath;

    private FrameLayout shareButton, deleteButton;
    /**
     * Deletes through the content resolver on the provider URI rather than through File.delete. A
     * positive row count counts as success and leads to a toast and finish. If no rows are
     * removed, nothing is shown and the activity stays open.
     */
    private void deleteFile() {
        File file = new File(filePath);

        Uri fileUri = FileProvider.getUriForFile(this, "cleanerstudio.easytouch.virtualhomebutton.provider", file);
        int rowsDeleted = getContentResolver().delete(fileUri, null, null);

        if (rowsDeleted > 0) {
            // File deleted successfully
            Toast.makeText(this, getResources().getString(R.string.delete_success_record_screen), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * filePath stays null when the intent carries no extras.
     */
    private void readFilePath() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            filePath = bundle.getString("filePath");
        }
    }

    private void initViews() {
        closeButton = findViewById(R.id.ivClose);
        thumbnailView = findViewById(R.id.ivVideo);


        closeButton.setOnClickListener(this::onCloseClicked);

        // DiskCacheStrategy.ALL caches both the decoded source and the center-cropped result; if
        // the frame cannot be loaded, the gradient drawable is shown instead.
        Glide
                .with(this)
                .load(filePath) // Pass the file path as a string
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
                .centerCrop()
                .error(R.drawable.rect_gradient_splash)
                .into(thumbnailView);

        shareButton = findViewById(R.id.video_share_ll);
        deleteButton = findViewById(R.id.video_delete_ll);

        thumbnailView.setOnClickListener(this::onPlayClicked);
        shareButton.setOnClickListener(this::onShareClicked);
        deleteButton.setOnClickListener(this::onDeleteClicked);
    }
    private void onCloseClicked(View v) {
        finish();
    }

    private void onPlayClicked(View v) {
        playVideo();
    }

    private void onShareClicked(View v) {
        shareVideo();
    }

    private void onDeleteClicked(View v) {
        confirmDelete();
    }
    /**
     * Grants the receiving player read access to the URI. If no app can play video, the exception
     * is swallowed, and the activity finishes in either case.
     */
    private void playVideo() {
        File file = new File(filePath);
        Uri fileUri = FileProvider.getUriForFile(this, "cleanerstudio.easytouch.virtualhomebutton.provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
        // setDataAndType sets the MIME type together with the URI; calling setType alone would
        // clear the data the constructor set.
        intent.setDataAndType(fileUri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // Video player not found
        }
        finish();
    }

    /**
     * Sends the URI as EXTRA_STREAM typed video/mp4 with a read grant. The intent is started
     * without a chooser, so the system resolves the target app.
     */
    private void shareVideo() {
        File file = new File(filePath);
        Uri fileUri = FileProvider.getUriForFile(this, "cleanerstudio.easytouch.virtualhomebutton.provider", file);

        Intent shareIntent = new Intent()
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, fileUri)
                .setType("video/mp4").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(shareIntent);
    }

    /**
     * The file is deleted only from onConfirm; cancelling leaves both the file and the screen
     * unchanged.
     */
    private void confirmDelete() {
        ButtonDialog dialog = new ButtonDialog(this);
        dialog.setCancelable(true);
        dialog.setTitleVisible(false);
        dialog.setMessage(getResources().getString(R.string.delete_dialog_video_message_text));
        dialog.setListener(new DialogListener() {
            @Override
            public void onConfirm() {
                deleteFile();
            }

            @Override
            public void onCancel() {
                // Cancel deletion
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * readFilePath must run before initViews, because the thumbnail load and every button action
     * use filePath.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        readFilePath();
        initViews();
    }
}
