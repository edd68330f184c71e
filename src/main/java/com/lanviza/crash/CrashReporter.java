/*
 * Sends crash reports to the server and keeps each one on disk through a ReportStore, so stored
 * files can be sent again later by sendStoredReports. sendCrash saves a new report and posts it at
 * once, while sendStoredReports walks the stored files and posts each one. A report with a session
 * token is sent as a JSON string with that token, and one without is sent anonymously as request
 * parameters built from its entries. Every send gets a ReportCallback holding the stored file's
 * path.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.util.FileUtils;
import com.lanviza.util.ReportStore;
import com.lanviza.util.StringUtils;
import com.lanviza.network.client.HttpClient;
import com.lanviza.network.client.ReportCallback;
import com.lanviza.network.request.RequestParams;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CrashReporter {

    private final HttpClient client;
    private ReportStore store;

    public CrashReporter(HttpClient client, String dataDirectoryName) {
        this.client = client;
        store = new ReportStore(dataDirectoryName);
    }

    /**
     * A file that cannot be read or parsed is logged and skipped by the catch below, so one bad
     * file does not stop the others from being sent.
     */
    public void sendStoredReports() {
        File[] files = store.listReports();

        // A null listing means there is nothing to send.
        if (files == null) {
            return;
        }

        for (File file : files) {
            try {
                Log.v(Constants.TAG, "Sending " + file.getName());

                String fileData = FileUtils.readFile(file);
                Log.d(Constants.TAG, "Read " + fileData.length() + " characters from file");

                // The stored JSON is expected to hold a "data" member and, for session reports, a
                // "sessionToken" member; a missing "data" throws and lands in the catch.
                JSONObject crashTrace = new JSONObject(fileData);

                if (!crashTrace.has("sessionToken")) {
                    Log.d(Constants.TAG, "Sending anonymous crash report from " + StringUtils.sanitize(file.getName()));
                    JSONObject data = crashTrace.getJSONObject("data");

                    Iterator<String> it = data.keys();
                    RequestParams requestParams = new RequestParams();

                    // Each key of data becomes one request parameter of the same name.
                    while (it.hasNext()) {
                        String key = it.next();
                        requestParams.put(key, data.getString(key));
                    }

                    client.sendAnonymousCrash(requestParams, new ReportCallback(file.getAbsolutePath()));
                } else {
                    Log.d(Constants.TAG, "Sending crash report with its sessionToken");
                    // Here "data" is read as a string and passed on unchanged with the token.
                    client.sendCrash(crashTrace.getString("data"), crashTrace.getString("sessionToken"), new ReportCallback(file.getAbsolutePath()));
                }

            } catch (Exception e) {
                Log.d(Constants.TAG, "Could not read stack trace data from " + file, e);
            }
        }
    }

    /**
     * The report is saved before sending, so the ReportCallback has a path; a null sessionToken
     * selects the anonymous path with the map's entries as parameters.
     */
    public void sendCrash(String sessionToken, Map<String, String> crashTrace) {
        JSONObject jsonCrashTrace = new JSONObject(crashTrace);
        String path = store.save(sessionToken, jsonCrashTrace);

        Log.i(Constants.TAG, "Sending crash " + jsonCrashTrace.toString());

        if (sessionToken != null) {
            // The callback deletes the stored copy once the server has it, as for stored files.
            client.sendCrash(jsonCrashTrace.toString(), sessionToken, new ReportCallback(path));
        } else {
            client.sendAnonymousCrash(new RequestParams(crashTrace), new ReportCallback(path));

        }
    }
}
