/*
 * Scroll view that forwards every scroll position change to one optional listener after the
 * default handling has run. Setting a new listener replaces the old one, and null stops the
 * callbacks.
 */
package com.cyriro.hghkf.Widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

/*可监听滚动的ScrollView*/

public class NormalScrollView extends NestedScrollView {
    /**
     * Public, so assigning the field directly has the same effect as setOnScrollChanged.
     */
    public ScrollChangeListener scrollChangeListener;

    public NormalScrollView(@NonNull Context context) {
        super(context);
    }

    public NormalScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NormalScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The parent runs first, so the view has already updated its scroll state when the
        // listener is called.
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a listener, scrolling behaves exactly like the plain NestedScrollView.
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrolled(l, t, oldl, oldt);
        }
    }

    /**
     * 添加滚动监听器
     * @param listener 滚动变化监听器
     */
    public void setOnScrollChanged(ScrollChangeListener listener) {
        this.scrollChangeListener = listener;
    }

    /**
     * 滚动变化监听器接口
     */
    public interface ScrollChangeListener {
        /**
         * 当滚动视图滚动时调用
         * @param l 当前水平滚动位置
         * @param t 当前垂直滚动位置
         * @param oldl 之前的水平滚动位置
         * @param oldt 之前的垂直滚动位置
         */
        void onScrolled(int l, int t, int oldl, int oldt);
    }
}
