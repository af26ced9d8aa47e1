package com.bralatro.mcc.api.tools;

import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One log file on external storage, at root/directory/filename. Lines are buffered and appended
 * to the file in batches; append returns true when a batch reached the file, flush writes out
 * whatever is buffered.
 */
public class LogFile {

    /**
     * A batch is written once this many lines are buffered ...
     */
    private static final int MAX_BUFFERED_LINES = 50;
    /**
     * ... or once the oldest buffered line is this old (milliseconds).
     */
    private static final long MAX_BUFFER_AGE = 5 * 1000L;

    private final String mFullFilename;
    private final long mCreationTime;
    private final ArrayList<String> mBuffer = new ArrayList<String>();
    private long mBufferStartTime = 0;

    /**
     * @param directory    directory below the external storage root, e.g. "BralatroLogger/"; null
     *                     means the root itself
     * @param filename     name of the file in that directory
     * @param creationTime wall-clock time the file stands for, used to rotate it
     */
    public LogFile(String directory, String filename, long creationTime) {
        File root = Environment.getExternalStorageDirectory();
        File dir = (directory == null || directory.length() == 0) ? root : new File(root, directory);
        mFullFilename = new File(dir, filename).getAbsolutePath();
        mCreationTime = creationTime;
    }

    public String getFullFilename() {
        return mFullFilename;
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    /**
     * Buffers one line. Levels: 0 debug, 1 error, 2 info, 3 warning; -1 writes the message raw,
     * without time stamp or tag.
     *
     * @return true when buffered lines were written to the file by this call
     */
    public synchronized boolean append(String tag, String message, int level) {
        bufferLine(tag, message, level);
        return writeIfDue();
    }

    /**
     * Buffers several lines with the same tag and level, see append(String, String, int).
     */
    public synchronized boolean append(String tag, List<String> messages, int level) {
        if (messages != null) {
            for (String message : messages) {
                bufferLine(tag, message, level);
            }
        }
        return writeIfDue();
    }

    /**
     * Writes all buffered lines to the file.
     */
    public synchronized void flush() {
        write();
    }

    /**
     * The whole file, buffered lines included, or "" when it cannot be read.
     */
    public synchronized String load() {
        write();
        File file = new File(mFullFilename);
        if (!file.exists()) {
            return "";
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                return new String(FileTools.readFully(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
    }

    private void bufferLine(String tag, String message, int level) {
        if (message == null) {
            message = "null";
        }
        if (mBuffer.isEmpty()) {
            mBufferStartTime = SystemClock.elapsedRealtime();
        }
        if (level == -1) {
            mBuffer.add(message);
        } else {
            mBuffer.add(BralatroTools.utcToTimestamp(BralatroTools.currentTimeMillis()) + " "
                    + levelLetter(level) + "/" + tag + ": " + message);
        }
    }

    private static String levelLetter(int level) {
        switch (level) {
            case 1:
                return "E";
            case 2:
                return "I";
            case 3:
                return "W";
            default:
                return "D";
        }
    }

    private boolean writeIfDue() {
        if (mBuffer.size() >= MAX_BUFFERED_LINES
                || SystemClock.elapsedRealtime() - mBufferStartTime >= MAX_BUFFER_AGE) {
            return write();
        }
        return false;
    }

    /**
     * Appends the buffered lines to the file. On failure they are dropped, so an unwritable
     * file does not grow the buffer without end.
     */
    private boolean write() {
        if (mBuffer.isEmpty()) {
            return false;
        }
        try {
            File file = new File(mFullFilename);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            try {
                for (String line : mBuffer) {
                    writer.write(line);
                    writer.write("\n");
                }
            } finally {
                writer.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            mBuffer.clear();
        }
    }
}
