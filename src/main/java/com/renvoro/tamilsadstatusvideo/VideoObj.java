package com.renvoro.tamilsadstatusvideo;

/**
 * One video record under "videos" in the database. The fields keep the record's property names,
 * so a snapshot fills them by name.
 */
public class VideoObj {
    private String videoTitle;
    private String videoCateg;
    private String videoURL;
    private String videoViews;
    private String videoLikes;

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoCateg() {
        return videoCateg;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public String getVideoViews() {
        return videoViews;
    }

    public String getVideoLikes() {
        return videoLikes;
    }
}
