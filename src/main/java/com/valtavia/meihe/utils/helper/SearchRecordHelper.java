/*
 * Keeps search history for each caller-chosen key, stored through SPUtils as one JSON array
 * string. addSearchRecord reads the list with getResordList, moves or appends the item to the end,
 * and writes the whole array back. clearSearchRecords removes the key. The newest entry is always
 * last.
 */
package com.valtavia.meihe.utils.helper;

import com.valtavia.library.utils.SPUtils;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @description: 搜索历史记录
 */
public class SearchRecordHelper {
    private static class Holder {
        private static SearchRecordHelper INSTANCE = new SearchRecordHelper();
    }

    public static SearchRecordHelper getInstance() {
        return SearchRecordHelper.Holder.INSTANCE;
    }

    /**
     * Re-adding an existing item moves it to the end: with [a, b, c], adding a gives [b, c, a].
     * The list has no size limit.
     */
    public void addSearchRecord(String keValue, String recordItem) {
        boolean hasSameItem = false;
        int itemIndex = -1;
        LinkedList<String> recordList = getResordList(keValue);
        for (int i = 0; i < recordList.size(); i++) {
            if (recordList.get(i).equals(recordItem)) {
                hasSameItem = true;
                itemIndex = i;
            }
        }
        //存在就删除旧的
        if (hasSameItem) {
            recordList.remove(itemIndex);
        }

        recordList.add(recordItem);
        JSONArray jsonArray = new JSONArray();
        for (String item : recordList) {
            jsonArray.put(item);
        }
        SPUtils.put(keValue, jsonArray.toString());
    }

    public void clearSearchRecords(String keValue) {
        SPUtils.remove(keValue);
    }

    public LinkedList<String> getResordList(String keyValue) {
        LinkedList<String> list = new LinkedList<>();
        // A missing key yields "" and so an empty list. If the string is malformed, the error is
        // printed and the items read before it are returned.
        String jsonStr = (String) SPUtils.get(keyValue, "");
        if (jsonStr.isEmpty()) {
            return list;
        }
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
