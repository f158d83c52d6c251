/*
 * Stand-in for the crash-report SDK's log entry: a tag and its content, given as JSON.
 */
package com.testin.agent.c;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class m {
    private String tag;
    private String content;

    public void a(String tag) {
        this.tag = tag;
    }

    public void b(String content) {
        this.content = content;
    }

    public JSONObject a() {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("tag", tag);
        entry.put("content", content);
        return new JSONObject(entry);
    }
}
