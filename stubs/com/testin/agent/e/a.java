/*
 * Stand-in for the crash-report SDK's report store and formats: a(Context, report) keeps a report
 * that was not sent in the app's files, under testin/; a(report) and b(report) give the content of
 * a submitted report and of a crash, which carry the same fields.
 */
package com.testin.agent.e;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class a {
    public static void a(Context context, com.testin.agent.b.a report) {
        File folder = new File(context.getFilesDir(), "testin");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(File.createTempFile("report", ".json", folder))) {
            out.write(a(report).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("testin", "the report could not be kept", e);
        }
    }

    public static String a(com.testin.agent.b.a report) {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("type", report.type);
        content.put("moment", report.moment);
        content.put("time", report.time);
        content.put("activity", report.activityName);
        content.put("et", report.exception);
        return new JSONObject(content).toString();
    }

    public static String b(com.testin.agent.b.a report) {
        return a(report);
    }
}
