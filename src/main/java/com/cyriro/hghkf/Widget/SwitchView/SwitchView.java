/*
 * Draws a two-option toggle: a full rounded-rectangle background, a rounded thumb covering one
 * half, and a text label centered in each half, with a click switching between the halves. The
 * constructor reads XML attributes and then builds paints and animators from them, so
 * initAttributes must run before initPaints. onMeasure stores the size and calls calculateLayout,
 * which derives every coordinate that onDraw uses. A change in setChecked runs startAnimation,
 * whose thumb update listener moves clickPath and whose three ObjectAnimators recolor the thumb
 * and labels through the String setters named by property.
 */
package com.cyriro.hghkf.Widget.SwitchView;

import com.wbtrans.usapp.omni.R.styleable;

import evaluator.ColorEvaluator;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Acts as its own click listener, registered in the constructor, so every tap goes through onClick
 * and then setChecked.
 */
public class SwitchView extends View implements View.OnClickListener
{

    /**
     * 整体宽度
     */
    public float viewWidth;

    /**
     * 整体高度
     */
    public float viewHeight;

    /**
     * 圆角矩形画笔
     */
    public Paint backgroundPaint;

    /**
     * 点击区域画笔
     */
    public Paint clickPaint;

    /**
     * 左边文字画笔
     */
    public Paint leftTextPaint;

    /**
     * 右边文字画笔
     */
    public Paint rightTextPaint;

    /**
     * 内边距
     */
    public float padding;

    /**
     * 点击区域宽度
     */
    public float thumbRadius;

    /**
     * 点击区域偏移
     */
    public float thumbOffset;

    /**
     * 点击区域最大偏移
     */
    public float thumbMaxOffset;

    /**
     * 背景圆角矩形
     */
    public Path backgroundPath;

    /**
     * 点击区域
     */
    public Path clickPath;

    /**
     * 左边文字
     */
    public String leftText;

    /**
     * 右边文字
     */
    public String rightText;

    /**
     * 左边文字x坐标
     */
    public float leftTextX;

    /**
     * 右边文字x坐标
     */
    public float rightTextX;

    /**
     * 左边文字y坐标
     */
    public float leftTextY;

    /**
     * 右边文字y坐标
     */
    public float rightTextY;

    /**
     * 控制圆角矩形起始位置
     */
    public RectF rect;

    /**
     * 当前点击状态
     */
    public boolean checked;

    /**
     * 动画过度时间
     */
    public int animationDuration;

    /**
     * Created once in initPaints; startAnimation only resets their values and evaluator before
     * each run.
     */
    public ValueAnimator thumbAnimator;
    public ObjectAnimator leftColorAnimator;
    public ObjectAnimator rightColorAnimator;
    public ObjectAnimator clickColorAnimator;
    public AnimatorSet animatorSet;

    /**
     * White fallback for the background and the two unchecked-side label colors; field
     * initializers run before the constructor body, so it is set when initAttributes reads it.
     */
    public int defaultColor = Color.rgb(255, 255, 255);

    // 背景颜色
public int backgroundColor;
    // 点击区域颜色
public String clickColor;
    // 左边文字颜色
public String textLeftColor;
    // 右边文字颜色
public String textRightColor;

    // 左边文字颜色
public String uncheckedLeftColor;

    // 右边文字颜色
public String uncheckedRightColor;
    // 点击区域颜色
public String onClickColor;

/**
 * Thumb color while unchecked, held like the other color fields as a decimal int string that
 * startAnimation and updateClickColor parse back.
 */
public String offClickColor;
    
    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(attrs);
        initPaints();
        
        setOnClickListener(this);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 4dp at density 2.625 gives
     * 10.5 + 0.5 = 11.
     */
    public final int dpToPx(float dp) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * The left argument is both the horizontal start and the vertical inset, right is the width,
     * and the offset shifts the whole rect sideways; for the thumb with padding 10, thumbRadius 90
     * and offset 90 the rect is (100, 10, 190, viewHeight - 10). Corners always use half of
     * viewHeight.
     */
    public final void buildRoundRectPath(Path path, float left, float right, float thumbMaxOffset) {
        rect.set(left + 0 + thumbMaxOffset, left + 0, right + left + thumbMaxOffset, viewHeight - left);
        // rewind empties the path first, so repeated calls on each animation frame replace the
        // shape instead of stacking rectangles.
        path.rewind();
        path.addRoundRect(rect, viewHeight / 2.0f, viewHeight / 2.0f, Path.Direction.CW);
    }

    /**
     * getColor, getBoolean and the other getters here read by index, so each number must match the
     * attribute's position in R.styleable.SwitchView. Colours are stored as String.valueOf(int)
     * and read back with Integer.parseInt.
     */
    public final void initAttributes(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, styleable.SwitchView);
        backgroundColor = attributes.getColor(0, defaultColor);
        offClickColor = String.valueOf(attributes.getColor(1, Color.rgb(34, 139, 34)));
        onClickColor = String.valueOf(attributes.getColor(3, Color.rgb(34, 139, 34)));

        textLeftColor = String.valueOf(attributes.getColor(7, Color.rgb(0, 0, 0)));
        textRightColor = String.valueOf(attributes.getColor(10, Color.rgb(0, 0, 0)));

        uncheckedLeftColor = String.valueOf(attributes.getColor(6, defaultColor));
        uncheckedRightColor = String.valueOf(attributes.getColor(9, defaultColor));

        checked = attributes.getBoolean(4, false);
        leftText = attributes.getString(5);
        rightText = attributes.getString(8);
        padding = attributes.getDimension(2, dpToPx(4));
        // Padding falls back to 4dp in pixels and the animation to 300 ms when those attributes
        // are absent.
        animationDuration = attributes.getInteger(11, 300);
        // Recycled only after every read; the TypedArray must not be touched afterwards.
        attributes.recycle();
    }

    public final void startAnimation() {
        // Cancelling a running set leaves thumbOffset and thumbMaxOffset at the last animated
        // value, so the new run starts from that point instead of jumping.
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        animatorSet = new AnimatorSet();
        // Checked: the thumb goes from thumbOffset (0 after a finished run) to thumbRadius, i.e.
        // left half to right half, while the left label goes to textLeftColor, the right label to
        // uncheckedRightColor and the thumb to onClickColor.
        if (isChecked()) {
            thumbAnimator.setFloatValues(thumbOffset, thumbRadius);

            setupColorAnimator(leftColorAnimator, colorToHex(Integer.parseInt(uncheckedLeftColor)),
                    colorToHex(Integer.parseInt(textLeftColor)));
            setupColorAnimator(rightColorAnimator, colorToHex(Integer.parseInt(textRightColor)),
                    colorToHex(Integer.parseInt(uncheckedRightColor)));
            setupColorAnimator(clickColorAnimator, colorToHex(Integer.parseInt(offClickColor)),
                    colorToHex(Integer.parseInt(onClickColor)));
        } else {
            // Unchecked mirrors it: from thumbMaxOffset (thumbRadius after a finished run) back to
            // 0, with each color animated in the opposite direction.
            thumbAnimator.setFloatValues(thumbMaxOffset, 0);

            setupColorAnimator(leftColorAnimator, colorToHex(Integer.parseInt(textLeftColor)),
                    colorToHex(Integer.parseInt(uncheckedLeftColor)));
            setupColorAnimator(rightColorAnimator, colorToHex(Integer.parseInt(uncheckedRightColor)),
                    colorToHex(Integer.parseInt(textRightColor)));
            setupColorAnimator(clickColorAnimator, colorToHex(Integer.parseInt(onClickColor)),
                    colorToHex(Integer.parseInt(offClickColor)));

        }
        // The same ValueAnimator is reused, so old listeners are cleared to keep a single listener
        // per run.
        thumbAnimator.removeAllUpdateListeners();
        thumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Intermediate values go into both offsets so an interrupted run resumes from
                // there; at either end (0 or thumbRadius) the pair is reset to 0 and thumbRadius,
                // the start values the next run reads for its direction.
                if ((float) animation.getAnimatedValue() != 0
                        && ((float) animation.getAnimatedValue() != SwitchView.getThumbRadius(SwitchView.this))) {
                    SwitchView.setThumbOffset(SwitchView.this, (float) animation.getAnimatedValue());
                    SwitchView.setThumbMaxOffset(SwitchView.this, (float) animation.getAnimatedValue());
                } else {
                    SwitchView.setThumbOffset(SwitchView.this, 0);
                    SwitchView.setThumbMaxOffset(SwitchView.this, SwitchView.getThumbRadius(SwitchView.this));
                }
                // Moves clickPath to the animated x; invalidate then requests onDraw with the new
                // path.
                SwitchView.setBackgroundProgress(SwitchView.this, (float) animation.getAnimatedValue());
                SwitchView.this.invalidate();
            }
        });

        // All four animators share animationDuration and start together.
        animatorSet.play(thumbAnimator).with(leftColorAnimator).with(rightColorAnimator).with(clickColorAnimator);
        animatorSet.setDuration(animationDuration);
        animatorSet.start();
    }

    /**
     * Relies on backgroundColor and the color strings already read by initAttributes; label colors
     * match the state startAnimation ends in: unchecked gives uncheckedLeftColor and
     * textRightColor, checked gives textLeftColor and uncheckedRightColor.
     */
    public final void initPaints() {

        animatorSet = new AnimatorSet();
        thumbAnimator = new ValueAnimator();
        leftColorAnimator = new ObjectAnimator();
        // The property names make ObjectAnimator call setTextLeftColor, setTextRightColor and
        // setClickColor; the String overloads match the hex string values startAnimation supplies.
        leftColorAnimator.setTarget(this);
        leftColorAnimator.setPropertyName("textLeftColor");
        rightColorAnimator = new ObjectAnimator();
        rightColorAnimator.setTarget(this);
        rightColorAnimator.setPropertyName("textRightColor");
        clickColorAnimator = new ObjectAnimator();
        clickColorAnimator.setTarget(this);
        clickColorAnimator.setPropertyName("clickColor");
        rect = new RectF();
        clickPath = new Path();
        backgroundPath = new Path();

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);
        clickPaint = new Paint();
        updateClickColor();
        clickPaint.setAntiAlias(true);

        leftTextPaint = new Paint();
        // Both labels use 14sp converted through spToPx, so they follow the font scale.
        leftTextPaint.setTextSize(spToPx(14f));
        leftTextPaint.setAntiAlias(true);

        rightTextPaint = new Paint();
        rightTextPaint.setTextSize(spToPx(14f));
        rightTextPaint.setAntiAlias(true);

        if (!isChecked()) {
            leftTextPaint.setColor(Integer.parseInt(uncheckedLeftColor));
            rightTextPaint.setColor(Integer.parseInt(textRightColor));
        } else {
            rightTextPaint.setColor(Integer.parseInt(uncheckedRightColor));
            leftTextPaint.setColor(Integer.parseInt(textLeftColor));

        }
    }

    public final void calculateLayout() {
        // Half the inner width: with viewWidth 200 and padding 10 it is 90, so the thumb spans x
        // 10..100 unchecked and 100..190 checked.
        thumbRadius = (viewWidth - padding * 2) / 2;
        if (!isChecked()) {
            updateBackgroundPath(0);
        } else {
            updateBackgroundPath(thumbRadius);
        }
        // The background covers the full view, (0, 0, viewWidth, viewHeight), ignoring padding.
        buildRoundRectPath(backgroundPath, 0, viewWidth, 0);

        // Centers each label in its half: a 40px-wide left label with padding 10 and thumbRadius
        // 90 starts at 10 + 25 = 35.
        leftTextX = padding + (thumbRadius - leftTextPaint.measureText(leftText)) / 2;
        rightTextX = padding + thumbRadius + (thumbRadius - rightTextPaint.measureText(rightText)) / 2;
        Paint.FontMetrics fontMetrics = leftTextPaint.getFontMetrics();
        // The baseline sits below the center by half of (ascent magnitude minus descent), which
        // centers the glyph box vertically.
        leftTextY = viewHeight / 2 + (Math.abs(fontMetrics.ascent) - fontMetrics.descent) / 2;

        Paint.FontMetrics fontMetrics1 = rightTextPaint.getFontMetrics();
        rightTextY = viewHeight / 2 + (Math.abs(fontMetrics1.ascent) - fontMetrics1.descent) / 2;
        // Resets to the rest pair that startAnimation reads, discarding any mid-animation offsets
        // when the view is remeasured.
        thumbOffset = 0;
        thumbMaxOffset = thumbRadius;
    }

    /**
     * 当前点击状态
     */
    public boolean isChecked() {
        return checked;
    }

    public final void updateBackgroundPath(float x) {
        buildRoundRectPath(clickPath, padding, thumbRadius, x);
    }

    /**
     * 更新当前点击区域颜色
     */
    public final void updateClickColor() {
        if (!isChecked()) {
            setClickColor(Integer.parseInt(offClickColor));
        } else {
            setClickColor(Integer.parseInt(onClickColor));
        }
    }

    /**
     * Values are passed as plain Objects, so the ObjectAnimator is given an explicit evaluator to
     * use between them.
     */
    public final void setupColorAnimator(ObjectAnimator animator, Object... colors) {
        animator.setObjectValues(colors);
        animator.setEvaluator(new ColorEvaluator());
    }

    public int spToPx(float sp) {
        // Same rounding as dpToPx, but scaledDensity also includes the user's font scale.
        final float scale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5f);
    }

    /**
     * 将颜色值转换为 #RRGGBB 格式
     */
    public String colorToHex(int color) {
        // Alpha is dropped and each channel padded to two uppercase digits, e.g. rgb(34, 139, 34)
        // gives "22", "8b" → "8B", "22", so "#228B22".
        StringBuffer s = new StringBuffer();
        String r = Integer.toHexString(Color.red(color));
        String g = Integer.toHexString(Color.green(color));
        String b = Integer.toHexString(Color.blue(color));
        r = r.length() == 1 ? "0" + r : r;
        g = g.length() == 1 ? "0" + g : g;
        b = b.length() == 1 ? "0" + b : b;
        s.append("#");
        s.append(r.toUpperCase());
        s.append(g.toUpperCase());
        s.append(b.toUpperCase());
        return s.toString();
    }




    /**
     * Static helpers used by the thumb update listener; this one moves the thumb path, not the
     * background.
     */
    public static void setBackgroundProgress(SwitchView switchView, float progress) {
        switchView.updateBackgroundPath(progress);
    }

    public static void setThumbOffset(SwitchView switchView, float offset) {
        switchView.thumbOffset = (offset);
    }

    public static void setThumbMaxOffset(SwitchView switchView, float offset) {
        switchView.thumbMaxOffset = (offset);
    }

    public static float getThumbRadius(SwitchView switchView) {
        return switchView.thumbRadius;
    }



    public String getClickColor() {
        return clickColor;
    }

    /**
     * 左侧文字颜色
     */
    public String getTextLeftColor() {
        return textLeftColor;
    }

    /**
     * 右侧文字颜色
     */
    public String getTextRightColor() {
        return textRightColor;
    }

    @Override
    public void onClick(View v) {
        // A tap takes the same path as a programmatic change, so the animation and callback fire
        // for taps too.
        setChecked(!checked);

    }

    @Override
    public void onDraw(Canvas canvas) {
        // Drawn as background, thumb, then labels, so text stays visible over the thumb.
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawPath(backgroundPath, backgroundPaint);
        canvas.drawPath(clickPath, clickPaint);
        canvas.drawText(leftText, leftTextX, leftTextY, leftTextPaint);
        canvas.drawText(rightText, rightTextX, rightTextY, rightTextPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);

        float specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Only EXACTLY specs set the size; in other modes the previous values (0 before the first
        // exact measure) are kept.
        if (specWidthMode == MeasureSpec.EXACTLY)//match_parent , accurate
        {
            viewWidth = specWidthSize;
        }

        if (specHeightMode == MeasureSpec.EXACTLY)//match_parent , accurate
        {
            viewHeight = specHeightSize;
        }

        setMeasuredDimension((int) viewWidth, (int) viewHeight);

        // Recomputing layout on every measure also snaps the thumb to the side that matches
        // checked.
        calculateLayout();
    }

    /**
     * 点击回调
     */
    public interface OnCheckedClickListener {

        void onClick();
    }

    /**
     * Assigned by setOnClickCheckedListener and checked for null before each call.
     */
    public OnCheckedClickListener clickListener;

    public void setOnClickCheckedListener(OnCheckedClickListener listener) {
        clickListener = listener;
    }

    /**
     * 设置点击状态
     *
     */
    public void setChecked(boolean newCheck) {
        // The same value returns early, so no animation runs and the listener is not called.
        if (newCheck == checked) {
            return;
        }
        checked = newCheck;
        // checked is already updated and the animation started before the listener runs, so
        // isChecked gives the new state inside the callback.
        startAnimation();
        if (clickListener!=null){
            clickListener.onClick();
        }
    }

    /**
     * 设置当前点击区域颜色
     * @param color #FFFFFF
     */
    public void setClickColor(String color) {
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse; the
        // animators pass "#RRGGBB".
        clickPaint.setColor(Color.parseColor(color));
    }

    /**
     * 设置当前点击区域颜色
     * @param color Color.White
     */
    public void setClickColor(int color) {
        clickPaint.setColor(color);
    }
    /**
     * 设置左侧文字颜色
     * @param color #FFFFFF
     */
    public void setTextLeftColor(String color) {
        leftTextPaint.setColor(Color.parseColor(color));
    }

    /**
     * 设置右侧文字颜色
     * @param color #FFFFFF
     */
    public void setTextRightColor(String color) {
        rightTextPaint.setColor(Color.parseColor(color));
    }
}
