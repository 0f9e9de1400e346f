/*
 * Stand-in for the youtubedl-android library that runs the system's yt-dlp, so Engine can run on
 * this machine; not the real library. One URL plus the options, kept in the order they were added.
 */
package com.yausername.youtubedl_android;

import java.util.ArrayList;
import java.util.List;

public class YoutubeDLRequest {
    private final String url;
    private final List<String> options = new ArrayList<>();

    public YoutubeDLRequest(String url) {
        this.url = url;
    }

    /** Adds a flag such as "-J". */
    public void addOption(String name) {
        options.add(name);
    }

    /** Adds an option with its value, e.g. "--socket-timeout", "15". */
    public void addOption(String name, String value) {
        options.add(name);
        options.add(value);
    }

    /** The arguments for yt-dlp: the options in order, then "--" and the URL. */
    List<String> arguments() {
        List<String> args = new ArrayList<>(options);
        args.add("--");
        args.add(url);
        return args;
    }
}
