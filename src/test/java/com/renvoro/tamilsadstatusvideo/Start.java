package com.renvoro.tamilsadstatusvideo;

import static com.renvoro.tamilsadstatusvideo.VideoDetailActivityTest.text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: puts three videos into the database, opens the screen for the first one with the
 * extras that StoreAdapter's click puts, and prints what it shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void openVideoDetail() throws Exception {
        new VideoDetailActivityTest().putVideos();
        VideoDetailActivity activity = VideoDetailActivityTest.open();
        System.out.println("title: " + text(activity, R.id.title_txt));
        System.out.println("category: " + text(activity, R.id.category_txt));
        System.out.println(text(activity, R.id.views_txt) + ", likes: " + text(activity, R.id.like_count));
        System.out.println("button: " + text(activity, R.id.download_txt));
        System.out.println("related: " + VideoDetailActivityTest.rowTitles(activity));
    }
}
