/*
 * Wraps java.util.regex so callers get a value instead of an exception. The two-argument find and
 * findAll delegate to their group-taking forms with group 0, which is the whole match. matches
 * tests for a match anywhere in the string, and replace applies String.replaceAll.
 */
package com.github.ralmelia.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex {

    public static String find(String str, String regex) {
        return find(str, regex, 0);
    }

    public static List<String> findAll(String str, String regex) {
        return findAll(str, regex, 0);
    }

    /**
     * Uses find rather than Matcher.matches, so a partial match counts; an invalid pattern yields
     * false.
     */
    public static boolean matches(String str, String regex) {
        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(str);
            return matcher.find();
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * On an invalid pattern or a bad replacement reference, the input string is returned
     * unchanged.
     */
    public static String replace(String str, String regex, String replacement) {
        try {
            str = str.replaceAll(regex, replacement);
        } catch (Exception ignored) {
        }
        return str;
    }

    public static String find(String str, String regex, int group) {
        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(str);
            // Only the first match is read; no match, or a group index beyond the pattern's
            // groups, gives "".
            if (matcher.find()) return matcher.group(group);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static List<String> findAll(String str, String regex, int group) {
        List<String> list = new ArrayList<>();
        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(str);
            while (matcher.find()) list.add(matcher.group(group));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
