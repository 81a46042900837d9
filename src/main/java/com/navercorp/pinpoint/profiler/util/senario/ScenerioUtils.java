/*
 * Selects tag map entries as TScenerioTagInfo lists, and escapes or restores the three scenario
 * separators. getTScenerioTagInfo keeps keys that appear in UserDataKeys.SCENARIO_KS. getGray
 * keeps keys whose hash code is present in AnnotationKeyUtils.cache. Both return null for a null
 * or empty map, but return an empty list when no entry matches. cleanData replaces "~", "#" and
 * "^" with their tokens so text can be embedded in strings that use those separators, and
 * restoreData reverses it.
 */
package com.navercorp.pinpoint.profiler.util.senario;

import com.alibaba.middleware.common.context.UserDataKeys;
import com.navercorp.pinpoint.common.util.AnnotationKeyUtils;
import com.navercorp.pinpoint.thrift.dto.TScenerioTagInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ScenerioUtils {

    /**
     * Each separator is paired with a replacement token below; the tokens contain none of the
     * separators, so the order of replacements does not matter.
     */
    public static final String SPLITER_OF_SCENARIO_KEY = "~";
    public static final String SPLITER_OF_SCENARIO_KV = "#";
    public static final String SPLITER_OF_SCENARIO_KV_ENTRY = "^";
    public static final String REPLACE_OF_SCENARIO_KEY = "!_!";
    public static final String REPLACE_OF_SCENARIO_KV = "$_$";
    public static final String REPLACE_OF_SCENARIO_KV_ENTRY = "%_%";

    public static List<TScenerioTagInfo> getTScenerioTagInfo(Map<String,String> tags){
        // A null result means there were no tags, while an empty list means tags existed but none
        // qualified.
        if(tags == null || tags.size() ==0){
            return null;
        }
        List<TScenerioTagInfo> infos = new ArrayList<TScenerioTagInfo>();

        for (Iterator<Map.Entry<String, String>> iterator = tags.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> entry = iterator.next();
            // Entries with a null or empty key are skipped; values, even null ones, are copied
            // unchanged.
            if(entry == null || entry.getKey() == null || entry.getKey().isEmpty()){
                continue;
            }
            String key = entry.getKey();
            if(!isScenarioKey(key)){
                continue;
            }
            TScenerioTagInfo tagInfo = new TScenerioTagInfo();
            tagInfo.setTagKey(key);
            tagInfo.setTagValue(entry.getValue());
            infos.add(tagInfo);
        }
        return infos;
    }

    public static List<TScenerioTagInfo> getGray(Map<String,String> tags){
        if(tags == null || tags.size() ==0){
            return null;
        }

        List<TScenerioTagInfo> infos = new ArrayList<TScenerioTagInfo>();

        for (Iterator<Map.Entry<String, String>> iterator = tags.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> entry = iterator.next();
            if(entry == null || entry.getKey() == null || entry.getKey().isEmpty()){
                continue;
            }
            String key = entry.getKey();
            if(!isAnnotationKey(key)){
                continue;
            }
            TScenerioTagInfo tagInfo = new TScenerioTagInfo();
            tagInfo.setTagKey(key);
            tagInfo.setTagValue(entry.getValue());
            infos.add(tagInfo);
        }
        return infos;
    }

    private static boolean isScenarioKey(final String key) {
        // Exact, case-sensitive linear scan of the configured scenario keys.
        for (int i = 0; i < UserDataKeys.SCENARIO_KS.length; i++) {
            if (UserDataKeys.SCENARIO_KS[i].equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAnnotationKey(final String key) {
        // Matching uses only the key's hashCode, so any string whose hash equals a cached entry's
        // hash is accepted.
        return AnnotationKeyUtils.cache.containsKey(key.hashCode());
    }

    public static String cleanData(String data) {
        // Example: "a~b#c^d" becomes "a!_!b$_$c%_%d"; a null input stays null.
        return StringUtils.replace(StringUtils.replace(StringUtils.replace(data, SPLITER_OF_SCENARIO_KEY, REPLACE_OF_SCENARIO_KEY), SPLITER_OF_SCENARIO_KV, REPLACE_OF_SCENARIO_KV), SPLITER_OF_SCENARIO_KV_ENTRY, REPLACE_OF_SCENARIO_KV_ENTRY);
    }

    public static String restoreData(String data) {
        // Input that already contained a token such as "!_!" before cleaning comes back as the
        // separator, so the round trip is exact only for text without tokens.
        return StringUtils.replace(StringUtils.replace(StringUtils.replace(data, REPLACE_OF_SCENARIO_KEY, SPLITER_OF_SCENARIO_KEY), REPLACE_OF_SCENARIO_KV, SPLITER_OF_SCENARIO_KV), REPLACE_OF_SCENARIO_KV_ENTRY, SPLITER_OF_SCENARIO_KV_ENTRY);
    }

    public static Map<String, String> cleanData(Map<String, String> map) {
        // If two keys clean to the same string, only one of the entries survives in the result.
        Map<String, String> target = new HashMap<String, String>(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            target.put(cleanData(entry.getKey()), cleanData(entry.getValue()));
        }
        return target;
    }
}
