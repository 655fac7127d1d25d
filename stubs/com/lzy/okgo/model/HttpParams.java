/*
 * Stand-in for OkGo's com.lzy.okgo.model.HttpParams (OkGo is not served here): the files of a
 * multipart upload, each list under its form field name.
 */
package com.lzy.okgo.model;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpParams {
    public final Map<String, List<File>> fileParams = new LinkedHashMap<>();

    public void putFileParams(String key, List<File> files) {
        List<File> list = fileParams.get(key);
        if (list == null) {
            list = new ArrayList<>();
            fileParams.put(key, list);
        }
        list.addAll(files);
    }
}
