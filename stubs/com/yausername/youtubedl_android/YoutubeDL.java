/*
 * Stand-in for the youtubedl-android library that runs the system's yt-dlp, so Engine can run on
 * this machine; not the real library. It runs /usr/bin/yt-dlp and never touches the network itself.
 */
package com.yausername.youtubedl_android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class YoutubeDL {
    private static final String PROGRAM = "/usr/bin/yt-dlp";
    private static final YoutubeDL INSTANCE = new YoutubeDL();

    /** Where an update would come from; there are no updates here. */
    public enum UpdateChannel { _STABLE }

    /** The outcome of an update; the system's yt-dlp is never replaced. */
    public enum UpdateStatus { ALREADY_UP_TO_DATE }

    private volatile String version;

    private YoutubeDL() {}

    public static YoutubeDL getInstance() {
        return INSTANCE;
    }

    /** Checks that yt-dlp is installed. */
    public void init(Context context) throws YoutubeDLException {
        if (!new File(PROGRAM).canExecute()) {
            throw new YoutubeDLException(PROGRAM + " not found; install yt-dlp");
        }
    }

    /** The installed yt-dlp's version, or null if it cannot be run. */
    public String versionName(Context context) {
        if (version == null) {
            try {
                version = run(List.of("--version"), false).trim();
            } catch (YoutubeDLException | InterruptedException e) {
                return null;
            }
        }
        return version;
    }

    /** Does not download anything: the installed yt-dlp is what there is. */
    public UpdateStatus updateYoutubeDL(Context context, UpdateChannel channel)
            throws YoutubeDLException {
        if (versionName(context) == null) {
            throw new YoutubeDLException("cannot run " + PROGRAM);
        }
        return UpdateStatus.ALREADY_UP_TO_DATE;
    }

    /**
     * Runs yt-dlp for the request. A process id and a progress callback are not supported and must
     * be null. A non-zero exit throws, with what yt-dlp wrote to standard error as the message.
     */
    public YoutubeDLResponse execute(YoutubeDLRequest request, String processId,
            boolean redirectErrorStream, Object callback)
            throws YoutubeDLException, InterruptedException {
        if (processId != null || callback != null) {
            throw new UnsupportedOperationException("process ids and callbacks are not supported");
        }
        return new YoutubeDLResponse(run(request.arguments(), redirectErrorStream));
    }

    /** Runs yt-dlp with the arguments and returns its standard output. */
    private static String run(List<String> args, boolean mergeErrors)
            throws YoutubeDLException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(PROGRAM);
        command.addAll(args);
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(mergeErrors).start();
        } catch (IOException e) {
            throw new YoutubeDLException("cannot run " + PROGRAM + ": " + e.getMessage(), e);
        }
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errReader = new Thread(() -> copy(process.getErrorStream(), err));
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(process.getInputStream(), out);
            int exit = process.waitFor();
            errReader.join();
            if (exit != 0) {
                String stderr = err.toString(StandardCharsets.UTF_8).trim();
                throw new YoutubeDLException(stderr.isEmpty() ? "yt-dlp exited with " + exit : stderr);
            }
        } finally {
            process.destroy();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, ByteArrayOutputStream to) {
        byte[] buf = new byte[8192];
        try (InputStream s = in) {
            for (int n; (n = s.read(buf)) > 0; ) {
                to.write(buf, 0, n);
            }
        } catch (IOException ignored) {
            // the stream closes when the process ends or is destroyed
        }
    }
}
