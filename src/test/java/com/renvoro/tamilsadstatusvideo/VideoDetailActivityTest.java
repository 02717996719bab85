/*
 * Drives VideoDetailActivity under Robolectric against the in-memory database, which putVideos
 * empties and seeds with three videos before each test. open starts the screen for v1, and the
 * helpers read its views, stored records and queued downloads. Permission answers and download
 * completion are given by calling onRequestPermissionsResult and sending ACTION_DOWNLOAD_COMPLETE
 * directly, and a saved download is set up by writing the "DOWNLOADED" preferences before a screen
 * opens. CompletingScanner, installed only in the share test, records the scanned path in
 * scannedPath.
 */
package com.renvoro.tamilsadstatusvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailActivityTest {
    /**
     * Passed in this order to onRequestPermissionsResult, so the first entry of each grantResults
     * array answers the write permission.
     */
    static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Static because the shadow's static scanFile has no instance to write to; it holds the first
     * path of the latest scan.
     */
    static String scannedPath;

    /** The device's media scanner: it completes each scan with a content Uri. */
    @Implements(MediaScannerConnection.class)
    public static class CompletingScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            scannedPath = paths[0];
            callback.onScanCompleted(paths[0], Uri.parse("content://media/external/video/media/1"));
        }
    }

    @Before
    public void putVideos() throws Exception {
        // Clears the stub's private static singleton so getInstance builds a fresh tree with no
        // attached listeners, keeping counts raised and videos added by an earlier test out of the
        // next one.
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // v1 and v2 share the "sad" category and v3 does not, so a screen for v1 lists v1 and v2
        // only.
        putVideo("v1", "Song One", "sad", "41", "7");
        putVideo("v2", "Song Two", "sad", "5", "1");
        putVideo("v3", "Song Three", "love", "9", "2");
    }

    /**
     * Uses the property names VideoObj declares, so getValue fills every field, and builds the URL
     * from the key, which stored relies on to find the record again. Because the stub's
     * updateChildren calls every attached listener, adding a video while a screen is open
     * refreshes it.
     */
    static void putVideo(String key, String title, String category, String views, String likes) {
        Map<String, Object> video = new HashMap<>();
        video.put("videoTitle", title);
        video.put("videoCateg", category);
        video.put("videoURL", "http://localhost/" + key + ".mp4");
        video.put("videoViews", views);
        video.put("videoLikes", likes);
        videos().child(key).updateChildren(video);
    }

    static DatabaseReference videos() {
        return FirebaseDatabase.getInstance().getReference().child("videos");
    }

    /**
     * Returns the record right after the add call, which works only because the stub delivers the
     * snapshot synchronously; the one-element array lets the anonymous listener hand it out. A key
     * with no record makes next() throw NoSuchElementException.
     */
    static VideoObj stored(String key) {
        final VideoObj[] video = new VideoObj[1];
        videos().orderByChild("videoURL").equalTo("http://localhost/" + key + ".mp4")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        video[0] = dataSnapshot.getChildren().iterator().next().getValue(VideoObj.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
        return video[0];
    }

    /** Opens the screen for v1 with the extras that StoreAdapter's click handler puts. */
    static VideoDetailActivity open() {
        // The extra values equal v1's seeded record.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra("VIDEO_URI", "http://localhost/v1.mp4").putExtra("SONG_TITLE", "Song One")
                .putExtra("CATEGORY", "sad").putExtra("VIEWS", "41").putExtra("LIKES", "7");
        VideoDetailActivity activity = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so a pending layout after an adapter change is done; only attached child views
     * are read.
     */
    static List<String> rowTitles(Activity activity) {
        idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static DownloadManager downloads() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void opensWithTheExtras() {
        VideoDetailActivity activity = open();
        assertEquals("Song One", text(activity, R.id.title_txt));
        assertEquals("sad", text(activity, R.id.category_txt));
        assertEquals("41 views", text(activity, R.id.views_txt));
        assertEquals("7", text(activity, R.id.like_count));
        assertEquals("Download", text(activity, R.id.download_txt));
    }

    @Test
    public void playsTheVideoOncePrepared() {
        ShadowVideoView player = shadowOf((android.widget.VideoView) open().findViewById(R.id.video_view));
        assertEquals("http://localhost/v1.mp4", player.getVideoURIString());
        assertTrue(player.getCurrentVideoState() != ShadowVideoView.START);
        // Fires the prepared callback by hand with a null player, which the EMVideoView stub
        // ignores; only then does playback start.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void openingCountsAViewOnItsOwnRecord() {
        open();
        assertEquals("42", stored("v1").getVideoViews());
        // A second visit with the same extras, as from a list that did not refresh, counts on.
        open();
        // The VIEWS extra still says 41, so 43 rather than 42 again shows the increment starts
        // from the stored count; v2 staying at 5 shows only the record with this URL changes.
        assertEquals("43", stored("v1").getVideoViews());
        assertEquals("5", stored("v2").getVideoViews());
    }

    @Test
    public void likeWritesLikesPlusOne() {
        VideoDetailActivity activity = open();
        activity.findViewById(R.id.like_img).performClick();
        // 7 from the extras plus one; the second tap gives 9, and the counter on screen follows.
        assertEquals("8", stored("v1").getVideoLikes());
        assertEquals("liked", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.like_img).performClick();
        assertEquals("9", stored("v1").getVideoLikes());
        assertEquals("9", text(activity, R.id.like_count));
    }

    @Test
    public void downloadAsksForStorageAndQueuesOnlyWhenGranted() {
        VideoDetailActivity activity = open();
        activity.findViewById(R.id.download_txt).performClick();
        // The result passed below must carry this same code, or the handler ignores it.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        // One denial among the two results fails the all-granted check, so nothing is queued.
        activity.onRequestPermissionsResult(123, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(0, shadowOf(downloads()).getRequestCount());

        activity.findViewById(R.id.download_txt).performClick();
        activity.onRequestPermissionsResult(123, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
        assertEquals("http://localhost/v1.mp4", shadowOf(request).getUri().toString());
        assertEquals("Song One", shadowOf(request).getTitle());
        // The file sits in a Download folder and is named by 36 hex digits and dashes, the length
        // of a UUID's text form, plus .mp4.
        assertTrue(shadowOf(request).getDestination().getPath().matches(".*/Download/[-0-9a-f]{36}\\.mp4"));

        // Once granted, a tap downloads without asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.findViewById(R.id.download_txt).performClick();
        assertEquals(2, shadowOf(downloads()).getRequestCount());
    }

    @Test
    public void onlyASuccessfulDownloadIsKeptAndShown() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        VideoDetailActivity activity = open();
        activity.findViewById(R.id.download_txt).performClick();
        DownloadManager.Request request = shadowOf(downloads()).getRequest(0);
        // The broadcast names download id 0, the id the test expects for this first queued
        // request.
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);

        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(complete);
        idle();
        assertEquals("Download", text(activity, R.id.download_txt));

        // A successful status relabels and grays the button and saves the local path in the
        // "DOWNLOADED" preferences under the video URL.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(complete);
        idle();
        assertEquals("Downloaded", text(activity, R.id.download_txt));
        assertEquals(activity.getResources().getColor(R.color.darkGray),
                ((ColorDrawable) activity.findViewById(R.id.download_txt).getBackground()).getColor());
        assertEquals(shadowOf(request).getDestination().getPath(), activity
                .getSharedPreferences("DOWNLOADED", Context.MODE_PRIVATE).getString("http://localhost/v1.mp4", null));

        // A newly opened screen for the same URL also shows Downloaded.
        assertEquals("Downloaded", text(open(), R.id.download_txt));
    }

    @Test
    @Config(shadows = CompletingScanner.class)
    public void sharesOnlyADownloadedVideoToTheTappedApp() {
        VideoDetailActivity activity = open();
        // With nothing saved for this URL, a share tap only shows a toast and starts nothing.
        activity.findViewById(R.id.whatsapp_img).performClick();
        assertEquals("Download video first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // commit writes synchronously, so the path is in place before the screen is opened again.
        RuntimeEnvironment.getApplication().getSharedPreferences("DOWNLOADED", Context.MODE_PRIVATE).edit()
                .putString("http://localhost/v1.mp4", "/sdcard/Download/v1.mp4").commit();
        activity = open();
        // The two arrays pair by index: each share image with the package its send intent must be
        // limited to.
        int[] images = {R.id.whatsapp_img, R.id.fb_img, R.id.twitter_img, R.id.insta_img};
        String[] packages = {"com.whatsapp", "com.facebook.katana", "com.twitter.android", "com.instagram.android"};
        for (int i = 0; i < images.length; i++) {
            activity.findViewById(images[i]).performClick();
            assertEquals("/sdcard/Download/v1.mp4", scannedPath);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // chooser started by its own tap.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("video/*", send.getType());
            assertEquals("content://media/external/video/media/1",
                    send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
            assertEquals(packages[i], send.getPackage());
        }
    }

    @Test
    public void listsTheSameCategoryAndRefreshesOnChange() throws Exception {
        VideoDetailActivity activity = open();
        // Only the "sad" videos, v1 itself included, in key order because the stub's query sorts
        // by key.
        assertEquals(List.of("Song One", "Song Two"), rowTitles(activity));
        // The stub calls the screen's listener inside this write, so the open list already holds
        // v4 once rowTitles idles.
        putVideo("v4", "Song Four", "sad", "0", "0");
        assertEquals(List.of("Song One", "Song Two", "Song Four"), rowTitles(activity));

        // Once this video is downloaded, its row shows the local file and every other row its own.
        RuntimeEnvironment.getApplication().getSharedPreferences("DOWNLOADED", Context.MODE_PRIVATE).edit()
                .putString("http://localhost/v1.mp4", "/sdcard/Download/v1.mp4").commit();
        // Row 0 is v1, whose thumbnail now loads from the saved file; row 1, v2, still loads from
        // its URL.
        RecyclerView list = open().findViewById(R.id.recycler_view);
        assertEquals("/sdcard/Download/v1.mp4", thumbnailModel(list, 0).toString());
        assertEquals("http://localhost/v2.mp4", thumbnailModel(list, 1).toString());
    }

    /** What Glide was asked to load into a row's thumbnail. */
    static Object thumbnailModel(RecyclerView list, int row) throws Exception {
        Object request = list.getChildAt(row).findViewById(R.id.thumbnail).getTag();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    @Test
    public void tappingARowOpensThatVideoInstead() {
        VideoDetailActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.getChildAt(1).findViewById(R.id.card_view).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://localhost/v2.mp4", next.getStringExtra("VIDEO_URI"));
        assertEquals("Song Two", next.getStringExtra("SONG_TITLE"));
        assertEquals("sad", next.getStringExtra("CATEGORY"));
        assertEquals("5", next.getStringExtra("VIEWS"));
        assertEquals("1", next.getStringExtra("LIKES"));
        // The current screen finishes as the new one starts.
        assertTrue(activity.isFinishing());
    }
}
