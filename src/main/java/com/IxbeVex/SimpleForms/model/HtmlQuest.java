package com.IxbeVex.SimpleForms.model;

import java.util.Map;

/**
 * Html view of a question: the local path of its downloaded page and, for the files the page
 * loads, a map from attachment URL to local path.
 */
public class HtmlQuest {
    private String localPath;
    private Map<String, String> mapToLocalPath;

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Map<String, String> getMapToLocalPath() {
        return mapToLocalPath;
    }

    public void setMapToLocalPath(Map<String, String> mapToLocalPath) {
        this.mapToLocalPath = mapToLocalPath;
    }
}
