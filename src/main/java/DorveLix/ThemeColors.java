/*
 * Keeps a table of seven color themes, each row holding a name, a primary color int, a lighter
 * color int and a "primary--light" gradient text. getTheme returns a row by index and falls back
 * to the first row when the index is out of range.
 */
package DorveLix;

import android.graphics.Color;

public class ThemeColors {

    /**
     * The parsed colors are stored boxed as Integer, so callers must cast row[1] and row[2] before
     * use.
     */
    public static Object[][] themes = new Object[][]{
        // { 名称, 主色, 亮色, 渐变描述 }
        { "默认绿", Color.parseColor("#10c3a6"), Color.parseColor("#2ad7bb"), "#10c3a6--#2ad7bb"},
        { "天空蓝", Color.parseColor("#00a8f3"), Color.parseColor("#3bc1fc"), "#00a8f3--#3bc1fc"},
        { "水墨黑", Color.parseColor("#454545"), Color.parseColor("#676767"), "#454545--#676767"},
        { "经典橘", Color.parseColor("#ff7f27"), Color.parseColor("#ff9349"), "#ff7f27--#ff9349" },
        { "柠檬黄", Color.parseColor("#fcc71c"), Color.parseColor("#fbd558"), "#fcc71c--#fbd558"},
        { "珊瑚红", Color.parseColor("#ff5c4d"), Color.parseColor("#fc766a"), "#ff5c4d--#fc766a"},
        { "少女粉", Color.parseColor("#e874e5"), Color.parseColor("#ff9bfc"), "#e874e5--#ff9bfc" }
    };

    public static Object[] getTheme(int index) {
        // For example, -1 and 7 both return the first row.
        if (index < 0 || index >= themes.length) index = 0;
        return themes[index];
    }
}
