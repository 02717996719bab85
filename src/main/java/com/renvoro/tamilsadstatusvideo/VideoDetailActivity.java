/*
 * Plays one video passed in through intent extras, shows its title, category, view and like
 * counts, and lists the other videos of the same category from the Firebase Realtime Database.
 * Opening the screen adds one view to the video's database record, and each tap on the like image
 * adds one like. The download button starts a DownloadManager job, and the broadcast receiver
 * saves the finished file's path both in the field downloadFilePath and in the "DOWNLOADED"
 * SharedPreferences, keyed by video URL. The share buttons and the related-list adapter read that
 * path, and the share buttons refuse to act until it is set. Tapping a related row reopens this
 * activity for that video and finishes the current one.
 */
package com.renvoro.tamilsadstatusvideo;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements OnPreparedListener so the player calls back into onPrepared when the stream is ready.
 */
public class VideoDetailActivity extends AppCompatActivity implements
        OnPreparedListener {
    private EMVideoView emVideoView;
    TextView titleTxt;
    TextView categTxt;
    TextView videoViewsTxt;
    TextView downloadTxt;
    TextView likeCount;

    ImageView likeImg;
    ImageView whatsappImg;
    ImageView fbImg;
    ImageView instaImg;
    ImageView twImg;

    /**
     * Filled from intent extras in onCreate; videoUrl also serves as the SharedPreferences key and
     * as the value matched against "videoURL" in database queries.
     */
    String videoUrl, songtitle, category, videoViews, videoLikes;

    /**
     * Empty string means no local copy is known; set from preferences in onCreate or by onComplete
     * when a download succeeds.
     */
    String downloadFilePath;
    private RequestPermissionHandler mRequestPermissionHandler;
    SharedPreferences pref;

    StorageReference videoRef;
    ProgressDialog mProgressDialog;
    /**
     * Becomes true once onComplete is registered, so onDestroy unregisters it only when a download
     * was started.
     */
    boolean receiverReg = false;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    DatabaseReference myRef;
    /**
     * Kept so onDestroy can detach the related-videos listener.
     */
    ValueEventListener relatedListener;

    private RecyclerView recyclerView;
    /**
     * The adapter is given this same list instance, so clearing and refilling it here and then
     * notifying the adapter updates the rows.
     */
    private List<VideoObj> itemsList;
    private StoreAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);

        emVideoView = findViewById(R.id.video_view);
        titleTxt = findViewById(R.id.title_txt);
        categTxt = findViewById(R.id.category_txt);
        videoViewsTxt = findViewById(R.id.views_txt);
        downloadTxt = findViewById(R.id.download_txt);
        likeImg = findViewById(R.id.like_img);
        likeCount = findViewById(R.id.like_count);

        recyclerView = findViewById(R.id.recycler_view);

        whatsappImg = findViewById(R.id.whatsapp_img);
        fbImg = findViewById(R.id.fb_img);
        twImg = findViewById(R.id.twitter_img);
        instaImg = findViewById(R.id.insta_img);

        mRequestPermissionHandler = new RequestPermissionHandler();
        mAdView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        myRef = FirebaseDatabase.getInstance().getReference();

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());


        // The interstitial was only just requested, so it is shown here only if it already reports
        // loaded; otherwise the miss is just logged.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }

        // These keys match the extras put by the related-row click handler, which is how this
        // screen reopens itself for another video.
        videoUrl = getIntent().getStringExtra("VIDEO_URI");
        songtitle = getIntent().getStringExtra("SONG_TITLE");
        category = getIntent().getStringExtra("CATEGORY");
        videoViews = getIntent().getStringExtra("VIEWS");
        videoLikes = getIntent().getStringExtra("LIKES");

        titleTxt.setText(songtitle);
        categTxt.setText(category);
        videoViewsTxt.setText(videoViews + " views");
        // The LIKES extra must be present, since toString is called on it.
        likeCount.setText(videoLikes.toString());
        // Runs once per creation of this activity, so every opening, including reopening from a
        // related row, counts one view.
        viewCounter(videoViews);

        setupVideoView(videoUrl);

        // Preferences map a video URL to the local path saved by onComplete; the default "" marks
        // a video not yet downloaded.
        pref = getSharedPreferences("DOWNLOADED", MODE_PRIVATE);
        downloadFilePath = pref.getString(videoUrl, "");
        if (downloadFilePath != "") {
            downloadTxt.setText("Downloaded");
            downloadTxt.setBackgroundColor(getResources().getColor(R.color.darkGray));
        }

        mProgressDialog = new ProgressDialog(VideoDetailActivity.this);
        mProgressDialog.setMessage("A message");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);

        downloadTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for both storage permissions with request code 123; the result comes back
                // through onRequestPermissionsResult to the handler, which starts the download on
                // success and does nothing on failure.
                mRequestPermissionHandler.requestPermission(VideoDetailActivity.this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 123, new RequestPermissionHandler.RequestPermissionListener() {
                    @Override
                    public void onSuccess() {
                        downloadManager(videoUrl);

                    }

                    @Override
                    public void onFailed() {

                    }
                });
            }
        });

        likeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast below shows at once, before the database read and write in likeCounter
                // finish.
                likeCounter(videoLikes);

                Toast.makeText(VideoDetailActivity.this, "liked", Toast.LENGTH_SHORT).show();

            }
        });

        whatsappImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four share buttons follow this pattern and differ only in the share key
                // passed to shareVideo.
                if (downloadFilePath != "") {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                    }
                    shareVideo("song",downloadFilePath,"whatsapp");

                } else {
                    Toast.makeText(VideoDetailActivity.this, "Download video first", Toast.LENGTH_SHORT).show();

                }
            }
        });

        fbImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (downloadFilePath != "") {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                    }
                    shareVideo("song",downloadFilePath,"fb");

                } else {
                    Toast.makeText(VideoDetailActivity.this, "Download video first", Toast.LENGTH_SHORT).show();

                }

            }
        });

        instaImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (downloadFilePath != "") {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                    }
                    shareVideo("song",downloadFilePath,"insta");

                } else {
                    Toast.makeText(VideoDetailActivity.this, "Download video first", Toast.LENGTH_SHORT).show();

                }
            }
        });

        twImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (downloadFilePath != "") {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                    }
                    shareVideo("song",downloadFilePath,"tw");

                } else {
                    Toast.makeText(VideoDetailActivity.this, "Download video first", Toast.LENGTH_SHORT).show();

                }
            }
        });

        itemsList = new ArrayList<>();
        mAdapter = new StoreAdapter(getApplicationContext(), itemsList);
        // A span count of 1 makes the grid a single-column list.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 1);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // Nested scrolling is turned off so the list scrolls together with the rest of the screen
        // rather than on its own.
        recyclerView.setNestedScrollingEnabled(false);

        // This listener stays attached until onDestroy and fires again on every change under
        // "videos", so the list is cleared before refilling to avoid duplicate rows. The current
        // video has the same category, so it appears in its own list too.
        relatedListener = myRef.child("videos").orderByChild("videoCateg").equalTo(category).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                itemsList.clear();
                for (DataSnapshot singleSnapshot : dataSnapshot.getChildren()) {
                    itemsList.add(singleSnapshot.getValue(VideoObj.class));
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * Reads the video's record once, found by URL, and writes back its view count plus one. If
     * several records match, the key and count of the last one are used. If none match, views
     * falls back to the count passed in from the intent.
     */
    private void viewCounter(final String videoViews) {
        myRef.child("videos").orderByChild("videoURL").equalTo(videoUrl).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String keyFinal = null;
                String views = videoViews;
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    keyFinal = postSnapshot.getKey();
                    views = postSnapshot.getValue(VideoObj.class).getVideoViews();

                }

                Map newPost = new HashMap();
                // The new count is the record's current one plus one, e.g. "41" writes "42". The
                // count is kept as a string, so it must hold digits only.
                newPost.put("videoViews", String.valueOf(Integer.parseInt(views)+1));
                // updateChildren replaces only the videoViews field and leaves the record's other
                // fields as they are.
                myRef.child("videos").child(keyFinal).updateChildren(newPost);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Works like viewCounter but on videoLikes, and also shows the new count. The parameter is
     * only a fallback for when no record matches the URL.
     */
    private void likeCounter(final String like) {
            myRef.child("videos").orderByChild("videoURL").equalTo(videoUrl).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String keyFinal = null;
                String likes = like;
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    keyFinal = postSnapshot.getKey();
                    likes = postSnapshot.getValue(VideoObj.class).getVideoLikes();

                }

                Map newPost = new HashMap();
                // Same derivation as views: the record's like count plus one, written back as a
                // string and shown, e.g. "7" becomes "8".
                likes = String.valueOf(Integer.parseInt(likes)+1);
                newPost.put("videoLikes", likes);
                myRef.child("videos").child(keyFinal).updateChildren(newPost);
                // The like count on screen changes only after the record has been read, so it
                // reflects the stored value plus one rather than the intent's value.
                likeCount.setText(likes);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }


    /**
     * Queues the video URL as a system download titled with the song title and saved into the
     * public Downloads folder. The receiver is registered before enqueue so the completion
     * broadcast arrives at onComplete.
     */
    private void downloadManager(String videoUrl) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(videoUrl));
        request.setDescription("download");
        request.setTitle("" + songtitle);
        // Media scanning and the completion notification are set only on API 11 and above, where
        // these request options exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // A random UUID file name keeps repeated downloads from overwriting each other, e.g.
        // "<uuid>.mp4" in Downloads.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, UUID.randomUUID() + ".mp4");

// get download service and enqueue file
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        this.registerReceiver(this.onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        receiverReg = true;
        manager.enqueue(request);
    }

    BroadcastReceiver onComplete = new BroadcastReceiver() {
        // Handles completion broadcasts: looks up the finished download by id and, on success,
        // records its local path, updates the button, and persists the path for later visits.
        public void onReceive(Context ctxt, Intent intent) {
            // The toast shows for every broadcast received, before the download's status is
            // checked.
            Toast.makeText(ctxt, "download completed", Toast.LENGTH_SHORT).show();

            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                DownloadManager.Query query = new DownloadManager.Query();

                // Falls back to id 0 if the extra is missing, so the query then simply finds no
                // matching row.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                query.setFilterById(downloadId);
                DownloadManager manager = (DownloadManager) ctxt
                        .getSystemService(DOWNLOAD_SERVICE);
                Cursor c = manager.query(query);
                if (c.moveToFirst()) {

                    if (c.getCount() > 0) {
                        int status = c.getInt(c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Only the successful case acts; paused, pending, running and failed rows
                        // leave the state unchanged.
                        switch (status) {
                            case DownloadManager.STATUS_PAUSED:
                                break;
                            case DownloadManager.STATUS_PENDING:
                                break;
                            case DownloadManager.STATUS_RUNNING:
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                downloadFilePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).replace("file://", "");

                                downloadTxt.setText("Downloaded");
                                downloadTxt.setBackgroundColor(getResources().getColor(R.color.darkGray));

                                SharedPreferences pref = getSharedPreferences("DOWNLOADED", MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                // Keyed by this activity's videoUrl, so the next visit to the same
                                // video finds the path in onCreate and marks it as downloaded.
                                editor.putString(videoUrl, downloadFilePath);
                                // commit writes synchronously, so the saved path is stored before
                                // this handler returns.
                                editor.commit();
                                break;
                            case DownloadManager.STATUS_FAILED:
                                int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                                break;
                        }
                    }
                }
                // The cursor is closed whether or not a row was found.
                c.close();
            }
        }
    };


    private void setupVideoView(String videoUrl) {
        // Listen for when the video is ready to play
        emVideoView.setOnPreparedListener(this);
        // Preparation starts after the listener is set, so onPrepared fires once the video is
        // ready.
        emVideoView.setVideoURI(Uri.parse(videoUrl));

    }


    @Override
    public void onPrepared() {
        // Starts playback automatically as soon as the video is prepared, with no user action.
        emVideoView.start();

    }

    /**
     * Scans the file first so the media scanner supplies a content Uri, then sends it with
     * ACTION_SEND. The share key picks a target package for one of four known apps; any other key
     * leaves the package unset, so the chooser may list every app that accepts video.
     */
    public void shareVideo(final String name, String filePath, final String shareTo) {
        MediaScannerConnection.scanFile(this, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_SUBJECT, name);
                intent.putExtra(Intent.EXTRA_TITLE, name);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Clears the launched share activity from this task when the task is reset, so
                // returning to the app lands back on this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                if (shareTo.equalsIgnoreCase("whatsapp")) {
                    intent.setPackage("com.whatsapp");
                } else if (shareTo.equalsIgnoreCase("fb")) {
                    intent.setPackage("com.facebook.katana");
                } else if (shareTo.equalsIgnoreCase("tw")) {
                    intent.setPackage("com.twitter.android");
                } else if (shareTo.equalsIgnoreCase("insta")) {
                    intent.setPackage("com.instagram.android");
                }

                // The chooser is started from the scan callback because the Uri exists only once
                // scanning has finished.
                startActivity(Intent.createChooser(intent, "share video"));
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that was never registered would throw, hence the guard flag.
        if (receiverReg) {
            this.unregisterReceiver(this.onComplete);
        }
        // Builds the same category query again to detach relatedListener, so the list stops
        // receiving updates after this screen is gone.
        myRef.child("videos").orderByChild("videoCateg").equalTo(category).removeEventListener(relatedListener);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result on so the handler can call back the onSuccess or onFailed listener
        // given at the download click.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mRequestPermissionHandler.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }

    /**
     * Inner class, so binding and clicks can read the activity's downloadFilePath, videoUrl and
     * interstitial ad directly.
     */
    class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.MyViewHolder> {


        private Context context;
        private List<VideoObj> videoObjList;


        /**
         * Holds the title, category, thumbnail and card views of one row.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView name, category, views, language;
            public ImageView thumbnail;


            CardView cardItem;

            public MyViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.title);
                category = view.findViewById(R.id.category_txt);
                thumbnail = view.findViewById(R.id.thumbnail);
                cardItem = view.findViewById(R.id.card_view);

            }
        }


        public StoreAdapter(Context context, List<VideoObj> videoObjList) {
            this.context = context;
            // Keeps the list by reference, so the activity's clear and refill are what the adapter
            // shows after notifyDataSetChanged.
            this.videoObjList = videoObjList;


        }

        @Override
        public StoreAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because the RecyclerView attaches row views itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.video_item_row_small, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(StoreAdapter.MyViewHolder holder, int position) {
            final VideoObj videoObj = videoObjList.get(position);
            holder.name.setText(videoObj.getVideoTitle());
            holder.category.setText(videoObj.getVideoCateg());

            // Rows whose record has no URL skip the thumbnail load.
            if (videoObj.getVideoURL() != null) {
                // Only the current video's own row has a local file to show.
                if (downloadFilePath != "" && videoObj.getVideoURL().equals(videoUrl)) {
                    // Glide decodes a still frame from the local file, which avoids fetching the
                    // remote video just to build a thumbnail.
                    Glide.with(context)
                            .asBitmap()
                            .load(downloadFilePath)
                            .into(holder.thumbnail);
                } else {
                    Glide.with(context)
                            .asBitmap()
                            .load(Uri.parse(videoObj.getVideoURL()))
                            .into(holder.thumbnail);
                }
            }

            // Each tap opens the detail screen for that row's video and finishes this one, so
            // repeated hops through related videos do not stack activities.
            holder.cardItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                    }
                    Intent intent = new Intent(getApplicationContext(), VideoDetailActivity.class);
                    // Assumes the row's URL is not null, since toString is called on it.
                    intent.putExtra("VIDEO_URI", videoObj.getVideoURL().toString());
                    intent.putExtra("SONG_TITLE", videoObj.getVideoTitle());
                    intent.putExtra("CATEGORY", videoObj.getVideoCateg());
                    intent.putExtra("VIEWS", videoObj.getVideoViews());
                    intent.putExtra("LIKES", videoObj.getVideoLikes());

                    startActivity(intent);
                    finish();

                }
            });

        }

        @Override
        public int getItemCount() {
            // The row count follows the shared list, which is empty until the category query first
            // returns.
            return videoObjList.size();

        }
    }






}
