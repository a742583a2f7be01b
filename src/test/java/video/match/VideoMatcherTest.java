package video.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.source.PageItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoMatcherTest {

    /** A found title checked against the target 庆余年, a 2019 series. */
    private static VideoTask found(String name, String type, String year) {
        return new PageItem("剧集", type, "2019", year, "庆余年", name, null, null, null, null, null);
    }

    private static ArrayList<VideoTask> list(VideoTask... tasks) {
        return new ArrayList<>(Arrays.asList(tasks));
    }

    @Test
    public void yearAndTypeSwitchesRejectOnlyWhenOn() {
        VideoTask same = found("庆余年", "国产剧", "2019-11-26");
        VideoTask otherYear = found("庆余年", "国产剧", "2010");
        VideoTask film = found("庆余年", "电影", "2019");
        ArrayList<?> strict = VideoMatcher.filterMatchedTasks(list(same, otherYear, film), true, true);
        assertEquals(Arrays.asList(same), strict);
        assertEquals(MatchResult.INCORRECT, otherYear.getMatcherResult());
        assertEquals(MatchResult.INCORRECT, film.getMatcherResult());

        ArrayList<?> loose = VideoMatcher.filterMatchedTasks(list(found("庆余年", "国产剧", "2010"), found("庆余年", "电影", "2019")), false, false);
        assertEquals(2, loose.size());
    }

    @Test
    public void noiseAndUnknownValuesDoNotBlockAMatch() {
        VideoTask noisy = found("【高清】庆余年 国语 更新至46集", "", "0");
        VideoTask other = found("琅琊榜", "国产剧", "2019");
        ArrayList<?> result = VideoMatcher.filterMatchedTasks(list(other, noisy), true, true);
        assertEquals(1, result.size());
        assertSame(noisy, result.get(0));
    }

    @Test
    public void seasonNumbersCompareAcrossNumerals() {
        assertEquals("2", VideoMatcher.extractSeasonNumber("庆余年第二季"));
        assertEquals("12", VideoMatcher.extractSeasonNumber("海贼王第十二季"));
        assertEquals("庆余年", VideoMatcher.removeSeasonWord("庆余年第2季"));

        VideoTask second = new PageItem("剧集", "剧", "2019", "2024", "庆余年第二季", "庆余年 第2季", null, null, null, null, null);
        VideoTask third = new PageItem("剧集", "剧", "2019", "2024", "庆余年第二季", "庆余年第3季", null, null, null, null, null);
        ArrayList<?> result = VideoMatcher.filterMatchedTasks(list(second, third), false, true);
        assertEquals(Arrays.asList(second), result);
        assertEquals(MatchResult.INCORRECT, third.getMatcherResult());
    }

    @Test
    public void typeTableOfTheFourTargetKinds() {
        assertTrue(VideoMatcher.isTypeCompatible("剧集", "连续剧"));
        assertTrue(!VideoMatcher.isTypeCompatible("剧集", "动作片"));
        assertTrue(VideoMatcher.isTypeCompatible("综艺", "真人秀"));
        assertTrue(!VideoMatcher.isTypeCompatible("综艺", "电视剧"));
        assertTrue(VideoMatcher.isTypeCompatible("动漫", "国产动漫"));
        assertTrue(!VideoMatcher.isTypeCompatible("电影", "国产剧"));
        assertTrue(VideoMatcher.isTypeCompatible("电影", "其他"));
        assertTrue(!VideoMatcher.isTypeCompatible("纪录片", "动作片"));
    }
}
