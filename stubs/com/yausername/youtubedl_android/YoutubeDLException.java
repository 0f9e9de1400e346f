/*
 * Stand-in for the youtubedl-android library that runs the system's yt-dlp, so Engine can run on
 * this machine; not the real library. The library's checked exception.
 */
package com.yausername.youtubedl_android;

public class YoutubeDLException extends Exception {
    private static final long serialVersionUID = 1L;

    public YoutubeDLException(String message) {
        super(message);
    }

    public YoutubeDLException(String message, Throwable cause) {
        super(message, cause);
    }
}
