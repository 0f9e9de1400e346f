/*
 * Stand-in for the youtubedl-android library that runs the system's yt-dlp, so Engine can run on
 * this machine; not the real library. Only the output is kept, as Engine reads nothing else.
 */
package com.yausername.youtubedl_android;

public class YoutubeDLResponse {
    private final String out;

    YoutubeDLResponse(String out) {
        this.out = out;
    }

    /** What yt-dlp wrote to standard output. */
    public String getOut() {
        return out;
    }
}
