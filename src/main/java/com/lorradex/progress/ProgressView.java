/*
 * Parses string attributes into fields through setProperty, then applyProperties copies the text
 * and color fields onto the UGProgressBar that createView builds and binds to this object.
 * setProperty calls must come before applyProperties, or the bar gets the default zero colors and
 * null text.
 */
package com.lorradex.progress;

import android.content.Context;
import android.view.View;

import com.lorradex.widget.BaseView;
import com.lorradex.util.ColorParser;
import com.lorradex.util.DimensionParser;
import com.lorradex.util.FloatParser;
import com.lorradex.annotation.ViewInfo;

@ViewInfo(value = {0, 1, 100, 15})
public class ProgressView extends BaseView {
    // Color fields hold the int results of ColorParser.parse and stay 0 until their property is
    // set.
    public int progressBgColor;
    public int progressColor;
    public int textColor;
    public float textSize;
    public float progress;
    public String text;

    public ProgressView(Context context) {
        super(context);
    }

    public UGProgressBar createProgressBar() {
        UGProgressBar ugProgressBar = new UGProgressBar(context);
        ugProgressBar.bind(this);
        return ugProgressBar;
    }

    @Override
    public View createView() {
        return createProgressBar();
    }

    @Override
    public void applyProperties() {
        // The base class applies its properties first; the casts below rely on view being the
        // UGProgressBar returned by createView.
        super.applyProperties();
        ((UGProgressBar)view).setBackgroundColor(progressBgColor);
        ((UGProgressBar)view).setText(text);
        ((UGProgressBar)view).setProgressBgColor(progressBgColor);
        ((UGProgressBar)view).setProgressColor(progressColor);
        ((UGProgressBar)view).setTextColor(textColor);
    }

    @Override
    public void setProperty(String name, String value) {
        // The base class sees every name first; names matched by no case below leave these fields
        // unchanged.
        super.setProperty(name, value);
        switch (name) {
            case "progressBgColor":
                this.progressBgColor = ColorParser.parse(value);
                break;
            case "progressColor":
                this.progressColor = ColorParser.parse(value);
                break;
            case "textColor":
                this.textColor = ColorParser.parse(value);
                break;
            case "textSize":
                // Dimension strings need the context to be resolved into a float size.
                this.textSize = DimensionParser.parse(context, value);
                break;
            case "progress":
                this.progress = FloatParser.parse(value, 0);
                break;
            case "text":
                this.text= value;
                break;
        }
    }
}
