/*
 * Decides whether a found video listing refers to a target title, and which listings to keep.
 * filterMatchedTasks runs matchVideoTask on each task. matchVideoTask cleans both names with
 * normalizeTitle, stripLongNumbers where it applies, and uppercasing. It then stores a cosine
 * similarity of the names with their season part removed by removeSeasonWord. Next it walks an
 * ordered chain of name rules that call isYearCompatible, isTypeCompatible and
 * extractSeasonNumber, and writes a MatchResult back onto the task. The filter keeps every CORRECT
 * task plus at most one UNKNOWN task, and all state lives in the task objects it changes.
 */
package video.match;

import app.ads.TextNormalizer;
import app.ads.ChineseNumberConverter;
import app.ads.CosineSimilarity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoMatcher {
    /**
     * With matches() this tests whether a whole name ends in three or more digits;
     * stripLongNumbers uses it with replaceAll instead.
     */
    public static final Pattern NUMBER_SUFFIX_PATTERN = Pattern.compile(".*\\d{3,}");
    /**
     * Because "第" and the suffix are both optional, this matches any single-line name that
     * contains at least one digit or listed numeral, not only names with a season word.
     */
    public static final Pattern SEASON_PATTERN = Pattern.compile(".*第?[0-9一二三四五六七八九十ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]+[部季期]?.*");
    /**
     * Runs of Arabic, Roman or Chinese numerals; the "之" branches of matchVideoTask delete every
     * such run from the other name before comparing.
     */
    public static final Pattern CHINESE_NUMBER_PATTERN = Pattern.compile("[0-9一二三四五六七八九十ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ]+");
    /**
     * The leading ".*" is greedy, so group 1 captures only the last numeral character;
     * extractSeasonNumber walks backwards to rebuild the full number.
     */
    public static final Pattern SEASON_NUMBER_PATTERN = Pattern.compile(".*[0-9ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ一二三四五六七八九十]?.*第?([0-9ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ一二三四五六七八九十]+)[部季期]?.*");
    /**
     * With a "第" present, group 1 starts at that "第" and takes its whole numeral run and optional
     * suffix, as in "ABC第二季" giving "第二季"; without one the greedy prefix leaves only the final
     * numeral, so "AB12" gives "2".
     */
    public static final Pattern TITLE_TAIL_PATTERN = Pattern.compile("[^第]*[0-9ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ一二三四五六七八九十]?[^第]*(第?[0-9ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ一二三四五六七八九十]+[部季期]?).*");
    /**
     * Used with find(), so it takes the first four-digit run; "12345" yields "1234".
     */
    public static final Pattern YEAR_PATTERN = Pattern.compile("(\\d{4})");

    /**
     * Every alternative is optional and the outer group repeats, so the pattern can match empty
     * text at any position, and replaceAll removes each run of whitespace, ASCII or listed
     * full-width punctuation and listed tags wherever it occurs. The bracket and quote
     * alternatives use greedy ".*", so "【a】b【c】" loses everything from the first "【" to the last
     * "】".
     */
    public static final Pattern NOISE_PATTERN = Pattern.compile("([\\s：·！—。，；\\p{Punct}]*" +
            "(电视剧)?" +
            "(电视)?" +
            "(综艺)?" +
            "(动漫)?" +
            "(电影)?" +
            "(国音双语)?" +
            "(韩版)?" +
            "(真人)?" +
            "(DVD)?" +
            "(大结局)?" +
            "(英语)?" +
            "(日语)?" +
            "(原声)?" +
            "(配音)?" +
            "(粤语)?" +
            "(国语)?" +
            "(中国版)?" +
            "(泰语版)?" +
            "(未删减)?" +
            "(剧版)?" +
            "(合击篇)?" +
            "(未删减)?" +
            "(中字)?" +
            "(韩字)?" +
            "(原版)?" +
            "(泄露版)?" +
            "(枪版)?" +
            "(已完结)?" +
            "(完结篇)?" +
            "(完结)?" +
            "(超清)?" +
            "(高清)?" +
            "(清晰)?" +
            "(【.*】)?" +
            "(“.*”)?" +
            "(‘.*’)?" +
            "(（.*）)?" +
            "(BD)?" +
            "(TS)?" +
            "(HD)?" +
            "(TC)?" +
            "(ZHD)?" +
            "(HC)?" +
            "版?" +
            "(1024)?" +
            "(1280)?" +
            "(720p)?" +
            "(720P)?" +
            "(1080p)?" +
            "(1080P)?" +
            "(更新至\\d+[集期话])?" +
            "(更至\\d+[集期话])?" +
            "(连载至\\d+[集期话])?" +
            "(连载\\d+[集期话])?" +
            "(更新至\\d+)?" +
            "(第\\d+集)?" +
            "(共\\d+集)?" +
            "(全\\d+集)?" +
            "(\\d+集全)?" +
            "(\\d+全集)?" +
            "(\\d+集)?" +
            "(集数)?" +
            ")*");

    /**
     * 去除最后一段三位及以上数字及其之前的内容
     */
    public static String stripLongNumbers(String input) {
        // Example: "ab12345cd" matches up to the "5" and leaves "cd"; a name with no run of three
        // or more digits is only trimmed.
        Matcher matcher = NUMBER_SUFFIX_PATTERN.matcher(input);
        return matcher.replaceAll("").trim();
    }

    /**
     * 规范化视频名称
     */
    public static String normalizeTitle(String input) {
        String s = TextNormalizer.normalize(input);
        Matcher matcher = NOISE_PATTERN.matcher(s);
        // Runs on the text returned by TextNormalizer.normalize and trims both ends, so a title
        // made only of tags and punctuation becomes empty.
        return matcher.replaceAll("").trim();
    }

    /**
     * An empty or blank, "null" or missing type on either side counts as unknown and is
     * compatible. A findType with none of the listed category keywords is also accepted. A
     * targetType other than the four handled values is rejected.
     */
    public static boolean isTypeCompatible(String targetType,
                                           String findType) {
        if (targetType == null || targetType.trim().isEmpty() || targetType.equals("null")) {
            return true;
        }
        if (findType == null || findType.trim().isEmpty() || findType.equals("null")) {
            return true;
        }
        if (!(findType.contains("片") || findType.contains("综艺") || findType.contains("动")
                || findType.contains("剧") || findType.contains("作") || findType.contains("连续") ||
                findType.contains("真人秀") || findType.contains("记录") || findType.contains("电影"))){
            return true;
        }
        targetType = targetType.trim();
        findType = findType.trim();
        // The tests below are substring checks, and within each case the early returns win before
        // the keyword exclusions are applied.
        switch (targetType) {
            // Series: a label containing 连续 is accepted at once; otherwise any 电影, 片, 综艺 or 动
            // rejects, so 动画片 is rejected.
            case "剧集":
                if (findType.contains("连续")) return true;
                return !findType.contains("电影") && !findType.contains("片")
                        && !findType.contains("综艺") && !findType.contains("动");
            // Variety: 综艺, 真人秀 or 纪录 is accepted early, so 纪录片 passes despite its 片; otherwise 电影,
            // 剧, 片 or 动 rejects.
            case "综艺":
                if (findType.contains("综艺")) return true;
                if (findType.contains("真人秀")) return true;
                if (findType.contains("纪录")) return true;
                return !findType.contains("电影") && !findType.contains("剧")
                        && !findType.contains("片") && !findType.contains("动");
            // Anime: after the 动漫 and 番 checks, a label must contain 动 and none of 剧, 作 or 综艺, so
            // 动画片 passes and 动作片 fails.
            case "动漫":
                if (findType.contains("动漫")) return true;
                if (findType.contains("动漫剧")) return true;
                if (findType.contains("番")) return true;
                return !findType.contains("剧") && findType.contains("动")
                        && !findType.contains("作") && !findType.contains("综艺");
            // Film: 电影 is accepted, a 剧 label without 片 is rejected, and anything else passes
            // unless it mentions 综艺, so 动画片 passes and 电视剧 fails.
            case "电影":
                if (findType.contains("电影")) return true;
                if (findType.contains("剧") && !findType.contains("片"))
                    return false;
                return !findType.contains("综艺");
        }
        // Reached only when the trimmed targetType is none of the four cases.
        return false;
    }

    /**
     * Empty or blank, "null" or "0" on either side counts as unknown and matches. The first
     * four-digit run of findYear is compared exactly with the trimmed targetYear, so "2019-05-01"
     * matches "2019".
     */
    public static boolean isYearCompatible(String targetYear, String findYear) {
        if (targetYear == null || targetYear.trim().isEmpty() || targetYear.equals("null") || targetYear.equals("0")) {
            return true;
        }
        if (findYear == null || findYear.trim().isEmpty() || findYear.equals("null") || findYear.equals("0")) {
            return true;
        }
        targetYear = targetYear.trim();
        findYear = findYear.trim();
        Matcher matcher = YEAR_PATTERN.matcher(findYear);
        // Without any four-digit run, the whole trimmed findYear is compared, so "19" does not
        // equal "2019".
        String _findYear = matcher.find() ? matcher.group(1) : findYear;
        return TextUtils.equals(_findYear, targetYear);
    }


    /**
     * The branches are tried in order and the first that applies decides. A branch that sets
     * nothing leaves UNKNOWN.
     */
    public static VideoTask matchVideoTask(VideoTask videoTask,
                                           boolean checkYear, boolean checkType) {
        // filterMatchedTasks skips tasks whose find name is null before calling this.
        String _upperFindName = normalizeTitle(videoTask.getFindName());
        String _upperTargetName = normalizeTitle(videoTask.getTargetName());
        MatchResult matcherResult = MatchResult.UNKNOWN;

        // Long trailing numbers are stripped unless both names end in three or more digits or the
        // find name contains the target year. For example, find "ABC2019" with target year "2019"
        // keeps its digits, so the name-plus-year branch below can still compare it.
        if (!(NUMBER_SUFFIX_PATTERN.matcher(_upperFindName).matches() && NUMBER_SUFFIX_PATTERN.matcher(_upperTargetName).matches())
                && !(videoTask.getTargetYear() != null && _upperFindName.contains(videoTask.getTargetYear()))) {
            _upperFindName = stripLongNumbers(_upperFindName);
            _upperTargetName = stripLongNumbers(_upperTargetName);
        }
        // Uppercasing makes Latin letters compare case-insensitively in every later equals,
        // endsWith and contains.
        final String upperFindName = _upperFindName.toUpperCase();
        final String upperTargetName = _upperTargetName.toUpperCase();

        final String upperFindNameNoSeason = removeSeasonWord(upperFindName);
        final String upperTargetNameNoSeason = removeSeasonWord(upperTargetName);

        // The similarity uses the names without their season part. It is stored before any branch
        // runs, so filterMatchedTasks can rank UNKNOWN tasks by it, and the season branches below
        // test the same value.
        CosineSimilarity cosineSimilarity = new CosineSimilarity(upperTargetNameNoSeason, upperFindNameNoSeason);
        videoTask.setSimilarity(cosineSimilarity.cosineSimilarity());
        // 与否词相同，直接跳过
        if (videoTask.getMinusWord() != null
                && upperFindName.equals(videoTask.getMinusWord())) {
            // The minus word is compared with the normalized, uppercased find name exactly as it
            // is stored, so it only matches when given in that form.
            matcherResult = MatchResult.INCORRECT;
            // 完全相同，匹配
        } else if (upperFindName.equals(upperTargetName)) {
            // 找日期
            if (checkYear && !isYearCompatible(videoTask.getTargetYear(), videoTask.getFindYear())) {
                // Exact name match: the year is checked before the type, and either failing makes
                // the pair INCORRECT even though the names agree.
                matcherResult = MatchResult.INCORRECT;
                // 找类型
            } else if (checkType && !isTypeCompatible(videoTask.getTargetType(), videoTask.getFindType())) {
                matcherResult = MatchResult.INCORRECT;
            } else {
                matcherResult = MatchResult.CORRECT;
            }
        } else if (upperFindName.equals(upperTargetName + videoTask.getTargetYear()) ) {
            // 找类型
            if (checkType && !isTypeCompatible(videoTask.getTargetType(), videoTask.getFindType())) {
                // Reached when the find name is the target name followed by the target year, as
                // "ABC" plus "2019" equals "ABC2019"; the name already carries the year, so only
                // the type is checked.
                matcherResult = MatchResult.INCORRECT;
            } else {
                matcherResult = MatchResult.CORRECT;
            }
            // 影视名称后缀相同
        } else if (upperFindName.endsWith(upperTargetName)
                || upperTargetName.endsWith(upperFindName) ) {
            // 找日期
            if (checkYear && !isYearCompatible(videoTask.getTargetYear(), videoTask.getFindYear()) ) {
                // Suffix match in either direction, such as find "XABC" and target "ABC". An empty
                // name is a suffix of every string, so a name that normalization or stripping has
                // emptied lands here.
                matcherResult = MatchResult.INCORRECT;
                // 找类型
            } else if (checkType && !isTypeCompatible(videoTask.getTargetType(), videoTask.getFindType())) {
                matcherResult = MatchResult.INCORRECT;
            } else {
                matcherResult = MatchResult.CORRECT;
            }
            // 都含有季号
        } else if (SEASON_PATTERN.matcher(upperFindName).matches()
                && SEASON_PATTERN.matcher(upperTargetName).matches()) {
            // Both names contain a numeral. If either gives no season number, the result stays
            // UNKNOWN; equal numbers still need similarity above 0.8 and the year and type checks,
            // and different numbers are INCORRECT.
            String findSeasonStr = extractSeasonNumber(upperFindName);
            String targetSeasonStr = extractSeasonNumber(upperTargetName);
            if (targetSeasonStr != null && findSeasonStr != null) {
                // Replacing 一十 with 十 lets both spellings of ten compare equal.
                if ( findSeasonStr.replace("一十", "十").equals(targetSeasonStr.replace("一十", "十"))) {
                    // Equal seasons at 0.8 or less stay UNKNOWN, and filterMatchedTasks keeps
                    // UNKNOWN only at 0.85 or more, so such a pair is dropped.
                    if (cosineSimilarity.cosineSimilarity() > 0.8) {
                        if (checkYear && !isYearCompatible(videoTask.getTargetYear(), videoTask.getFindYear()) ) {
                            matcherResult = MatchResult.INCORRECT;
                        } else if (checkType && !isTypeCompatible(videoTask.getTargetType(), videoTask.getFindType())) {
                            matcherResult = MatchResult.INCORRECT;
                        } else {
                            matcherResult = MatchResult.CORRECT;
                        }
                    }
                } else {
                    matcherResult = MatchResult.INCORRECT;
                }
            }
            // 只有一个含有季号
        } else if (SEASON_PATTERN.matcher(upperTargetName).matches()) {
            // Only the target has a numeral here; a null season number leaves UNKNOWN.
            String seasonNumStr = extractSeasonNumber(upperTargetName);
            if (seasonNumStr != null) {
                // Season 1 (extractSeasonNumber gives Arabic digits) plus containment is taken as an alias of the bare title, but only
                // above 0.8 similarity.
                if (seasonNumStr.equals("1") && upperTargetName.contains(upperFindName) ) {
                    // 特殊处理别名
                    if (cosineSimilarity.cosineSimilarity() > 0.8) {
                        matcherResult = MatchResult.CORRECT;
                    }
                } else if (upperFindName.contains("之")) {
                    // 海贼王之类型
                    Matcher matcher = CHINESE_NUMBER_PATTERN.matcher(upperTargetName);
                    // Example: find "AB之C" and target "ABC2" both reduce to "ABC" and match; a
                    // mismatch leaves UNKNOWN, not INCORRECT.
                    if (upperFindName.replace("之", "").equals(matcher.replaceAll("").trim())) {
                        matcherResult = MatchResult.CORRECT;
                    }
                } else {
                    // Reached when the find name has no 之 and the season-one test failed, whether
                    // from the number or from containment.
                    matcherResult = MatchResult.INCORRECT;
                }
            }
        } else if (SEASON_PATTERN.matcher(upperFindName).matches()) {
            // Mirror of the branch above, with the roles of the find and target names swapped.
            String seasonNumStr = extractSeasonNumber(upperFindName);
            if (seasonNumStr != null) {
                if (seasonNumStr.equals("1") && upperFindName.contains(upperTargetName)) {
                    // 特殊处理别名
                    if (cosineSimilarity.cosineSimilarity() > 0.8) {
                        matcherResult = MatchResult.CORRECT;
                    }
                } else if (upperTargetName.contains("之")) {
                    // 海贼王之类型
                    Matcher matcher = CHINESE_NUMBER_PATTERN.matcher(upperFindName);
                    if (upperTargetName.replace("之", "").equals(matcher.replaceAll("").trim())) {
                        matcherResult = MatchResult.CORRECT;
                    }
                } else {
                    matcherResult = MatchResult.INCORRECT;
                }
            }
        }
        // The result is written onto the same object that is returned, so callers see it through
        // either reference.
        videoTask.setMatcherResult(matcherResult);
        return videoTask;
    }

    /**
     * Runs matchVideoTask on each task with a non-null find name and keeps all CORRECT tasks in
     * input order. It appends at most one UNKNOWN task, the one with the highest similarity at or
     * above 0.85, and drops INCORRECT tasks. Skipped tasks keep whatever result and similarity
     * they had before.
     */
    public static ArrayList filterMatchedTasks(ArrayList<VideoTask> videoTasks,
                                               boolean checkYear, boolean checkType) {
        ArrayList<VideoTask> correctTasks = new ArrayList<>();
        VideoTask foundTargetUnknown = null;
        for (VideoTask videoTask : videoTasks) {
            if (videoTask.getFindName() == null) {
                continue;
            }
            videoTask = matchVideoTask(videoTask, checkYear, checkType);
            MatchResult mr = videoTask.getMatcherResult();
            if (mr == MatchResult.CORRECT) {
                correctTasks.add(videoTask);
            } else if (mr == MatchResult.UNKNOWN) {
                Double similarity = videoTask.getSimilarity();
                if (similarity >= 0.85) {
                    if (foundTargetUnknown == null) {
                        foundTargetUnknown = videoTask;
                    } else if (foundTargetUnknown.getSimilarity() < similarity) {
                        foundTargetUnknown = videoTask;
                    }
                }
            }

        }
        // The single UNKNOWN pick always goes after every CORRECT task.
        if (foundTargetUnknown != null) {
            correctTasks.add(foundTargetUnknown);
        }
        return correctTasks;
    }

    /**
     * Returns the converted numeral run nearest the end of the name, or null when the name has no
     * numeral.
     */
    public static String extractSeasonNumber(String input) {
        if (SEASON_NUMBER_PATTERN.matcher(input).matches()) {
            Matcher matcher = SEASON_NUMBER_PATTERN.matcher(input);
            if (matcher.find()) {
                // Because of the greedy prefix this is only the last numeral character, for
                // example "二" in "第十二季".
                String numberPart = matcher.group(1);
                // A numeral that opens the name and occurs nowhere else, as in "2ABC", is taken as
                // part of the title, so no season is returned.
                if (input.startsWith(numberPart) && input.indexOf(numberPart) == input.lastIndexOf(numberPart)) {
                    return null;
                }
                int index = input.lastIndexOf(numberPart);
                int start = index;
                // Walks left over adjacent numerals only and stops at "第" or any other character,
                // so in "ABC第十二季" the run starts at "十".
                while (start > 0 && input.substring(start - 1, start).matches("[0-9ⅠⅡⅢⅣⅤⅥⅦⅧⅨⅩⅪⅫ一二三四五六七八九十]")) {
                    start--;
                }
                String beforePart = input.substring(start, index);
                if (!beforePart.isEmpty()) {
                    // Every directly preceding numeral is joined back: "二" becomes "十二" or "二十一".
                    numberPart = beforePart + numberPart;
                }
                // Converts the rebuilt run, such as "十二", with ChineseNumberConverter.
                return ChineseNumberConverter.convert(numberPart);
            }
        }
        return null;
    }

    /**
     * Strips the part that TITLE_TAIL_PATTERN finds so that similarity compares bare titles, as
     * "ABC第二季" becomes "ABC"; a name with no numeral is returned unchanged.
     */
    public static String removeSeasonWord(String input) {
        if (TITLE_TAIL_PATTERN.matcher(input).matches()) {
            Matcher matcher = TITLE_TAIL_PATTERN.matcher(input);
            if (matcher.find()) {
                String numberPart = matcher.group(1);
                // String.replace removes every occurrence, not only the tail, so "A2B2" becomes
                // "AB".
                return input.replace(numberPart, "");
            }
        }
        return input;
    }
}
