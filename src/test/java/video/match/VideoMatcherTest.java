/*
 * Checks VideoMatcher's title normalising, season extraction, type and year compatibility, and
 * candidate filtering. It uses VideoTask pairs made of a target and a found entry, each with a
 * name, a year and a type.
 */
package video.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoMatcherTest {

    /**
     * Reorders arguments to name, year, type for readability; the constructor takes types first,
     * then years, then names, then three nulls. The empty braces create an anonymous subclass.
     */
    private static VideoTask task(String targetName, String findName, String targetYear, String findYear,
                                  String targetType, String findType) {
        return new VideoTask(targetType, findType, targetYear, findYear, targetName, findName, null, null, null) { };
    }

    private static MatchResult match(VideoTask t) {
        // Both flags are passed as true in every case here.
        return VideoMatcher.matchVideoTask(t, true, true).getMatcherResult();
    }

    @Test
    public void normalizeTitleDropsFullWidthFormsAndNoiseTags() {
        assertEquals("庆余年", VideoMatcher.normalizeTitle("庆余年【高清】（国语）"));
        // The full-width "ＨＤ" and the update-count tag are both dropped.
        assertEquals("庆余年", VideoMatcher.normalizeTitle("庆余年 ＨＤ 更新至12集"));
    }

    @Test
    public void sameNameMatchesUnlessYearOrTypeDisagree() {
        // "2019-11-26" agrees with 2019, the "HD" suffix is ignored, and "剧集" is accepted against
        // "国产剧".
        assertEquals(MatchResult.CORRECT, match(task("庆余年", "庆余年 HD", "2019", "2019-11-26", "剧集", "国产剧")));
        assertEquals(MatchResult.INCORRECT, match(task("庆余年", "庆余年", "2019", "2024", "剧集", "国产剧")));
        assertEquals(MatchResult.INCORRECT, match(task("庆余年", "庆余年", "2019", "2019", "剧集", "电影")));
    }

    @Test
    public void seasonsMustAgreeAndSeasonOneIsTheBareTitle() {
        // Chinese numerals come back as digits: "十二" becomes "12".
        assertEquals("12", VideoMatcher.extractSeasonNumber("庆余年第十二季"));
        assertEquals(MatchResult.INCORRECT, match(task("庆余年第二十一季", "庆余年第十一季", null, null, null, null)));
        // A bare title counts as season one.
        assertEquals(MatchResult.CORRECT, match(task("庆余年", "庆余年第一季", null, null, null, null)));
        assertEquals(MatchResult.INCORRECT, match(task("庆余年", "庆余年第二季", null, null, null, null)));
        // The Arabic 2 and the Chinese 二 name the same season.
        assertEquals(MatchResult.CORRECT, match(task("庆余年第2季", "庆余年第二季", null, null, null, null)));
        assertEquals(MatchResult.INCORRECT, match(task("庆余年第1季", "庆余年第二季", null, null, null, null)));
    }

    @Test
    public void typeAndYearCompatibility() {
        assertTrue(VideoMatcher.isTypeCompatible("剧集", "连续剧"));
        assertFalse(VideoMatcher.isTypeCompatible("剧集", "动作片"));
        assertTrue(VideoMatcher.isTypeCompatible("综艺", "真人秀"));
        assertTrue(VideoMatcher.isTypeCompatible("电影", "未知"));
        // A year of "0" agrees with any year.
        assertTrue(VideoMatcher.isYearCompatible("0", "2020"));
        assertFalse(VideoMatcher.isYearCompatible("2019", "2020年"));
    }

    @Test
    public void filterKeepsCorrectTasksThenTheBestCloseUnknown() {
        VideoTask right = task("庆余年", "庆余年", null, null, null, null);
        VideoTask wrong = task("庆余年", "庆余年第二季", null, null, null, null);
        VideoTask noName = task("庆余年", null, null, null, null, null);
        // Worked case: "wrong" is INCORRECT (season two against a bare title), "noName" has no
        // found name, and "right" is CORRECT. Only "right" is returned.
        ArrayList result = VideoMatcher.filterMatchedTasks(new ArrayList<>(Arrays.asList(wrong, noName, right)), true, true);
        assertEquals(Arrays.asList(right), result);
    }
}
