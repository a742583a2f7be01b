package com.cyriro.hghkf.Widget.Danmu;

import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.util.DanmakuUtils;

/**
 * Parses Bilibili-style danmaku XML (what the danmaku server serves): each
 * {@code <d p="seconds,mode,size,rgb,...">text</d>} becomes one item at that time. A broken
 * document keeps the items read before the fault.
 */
public class DanmakuParser extends BaseDanmakuParser {

    @Override
    public Danmakus parse() {
        Danmakus danmakus = new Danmakus();
        if (mDataSource == null || mContext == null) {
            return danmakus;
        }
        // Same scale as DanmakuComponent's own items: size 25 at density 2.0 gives 35.
        float scale = Resources.getSystem().getDisplayMetrics().density - 0.6f;
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput((InputStream) mDataSource.data(), null);
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG || !"d".equals(xml.getName())) continue;
                String p = xml.getAttributeValue(null, "p");
                String text = xml.nextText();
                if (p == null) continue;
                String[] values = p.split(",");
                try {
                    BaseDanmaku item = mContext.mDanmakuFactory.createDanmaku(type(values.length > 1 ? values[1] : ""), mContext);
                    item.setTime((long) (Float.parseFloat(values[0]) * 1000));
                    DanmakuUtils.fillText(item, text);
                    item.textSize = (values.length > 2 ? Float.parseFloat(values[2]) : 25f) * scale;
                    // The colour is a decimal RGB value; black gets a white shadow, the rest a black one.
                    item.textColor = 0xFF000000 | (values.length > 3 ? (int) Long.parseLong(values[3].trim()) : 0xFFFFFF);
                    item.textShadowColor = item.textColor == 0xFF000000 ? 0xFFFFFFFF : 0xFF000000;
                    item.setTimer(mTimer);
                    item.flags = mContext.mGlobalFlagValues;
                    danmakus.add(item);
                } catch (NumberFormatException e) {
                    // 单条格式错误跳过
                }
            }
        } catch (Exception e) {
        }
        return danmakus;
    }

    // Bilibili modes: 4 bottom, 5 top, 6 reverse; 1-3 and the rest scroll right to left.
    private static int type(String mode) {
        switch (mode.trim()) {
            case "4":
                return BaseDanmaku.TYPE_FIX_BOTTOM;
            case "5":
                return BaseDanmaku.TYPE_FIX_TOP;
            case "6":
                return BaseDanmaku.TYPE_SCROLL_LR;
            default:
                return BaseDanmaku.TYPE_SCROLL_RL;
        }
    }
}
