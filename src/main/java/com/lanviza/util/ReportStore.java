package com.lanviza.util;

import android.util.Log;

import com.lanviza.Constants;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Keeps each crash report in its own file in one directory until it has been sent.
 */
public class ReportStore {
    private final File directory;

    public ReportStore(String directory) {
        this.directory = new File(directory);
    }

    public File[] listReports() {
        return directory.listFiles();
    }

    /**
     * Writes {"sessionToken": token (left out when null), "data": crash} and returns the file's
     * absolute path, or null when it could not be written.
     */
    public String save(String sessionToken, JSONObject crash) {
        try {
            JSONObject report = new JSONObject();
            report.put("sessionToken", sessionToken);
            report.put("data", crash);
            directory.mkdirs();
            File file = File.createTempFile("crash-", ".json", directory);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(report.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.w(Constants.TAG, "Could not store the crash report", e);
            return null;
        }
    }
}
