/*
 * Shows one image over the player, placed by fractions of this view's size. Its width is a
 * fraction of the view width, its height follows the drawable's aspect ratio, and its center sits
 * at an anchor point. As a control component it ignores every player callback.
 */
package app.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import xyz.doikki.videoplayer.controller.ControlWrapper;
import xyz.doikki.videoplayer.controller.IControlComponent;

/**
 * 播放器内按比例定位的图片显示控件
 */
public class CoverView extends FrameLayout implements IControlComponent {
    /**
     * Defaults center the image at half the view width; writing fields directly skips the clamping
     * and requestLayout of setLayoutRatios.
     */
    public ImageView imageView;
    public float anchorX = 0.5f;
    public float anchorY = 0.5f;
    public float widthRatio = 0.5f;

    public CoverView(Context context) {
        super(context);
        initView();
    }

    public CoverView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CoverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public final void initView() {
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LayoutParams layoutParams = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // FrameLayout places the image first; onLayout then moves and resizes it.
        addView(imageView, layoutParams);
    }

    @Override
    public void attach(ControlWrapper controlWrapper) {
    }

    @Override
    public void setProgress(int duration, int position) {
    }

    @Override
    public void onPlayStateChanged(int playState) {
    }

    @Override
    public void onPlayerStateChanged(int playerState) {
    }

    @Override
    public void onVisibilityChanged(boolean isVisible, Animation anim) {
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
    }

    @Override
    @Nullable
    public View getView() {
        return this;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setLayoutRatios(float anchorX, float anchorY, float widthRatio) {
        this.anchorX = Math.max(0f, Math.min(1f, anchorX));
        this.anchorY = Math.max(0f, Math.min(1f, anchorY));
        // No upper limit, so a ratio above 1 makes the image wider than the view.
        this.widthRatio = Math.max(0f, widthRatio);
        requestLayout();
    }

    /**
     * 按宽度比例缩放图片，并以锚点为中心摆放
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (imageView == null) {
            return;
        }
        int parentWidth = getWidth();
        int parentHeight = getHeight();
        // Zero size means no layout yet; FrameLayout's placement stays.
        if (parentWidth <= 0 || parentHeight <= 0) {
            return;
        }

        float clampedRatio = widthRatio;
        int imageWidth = (int) (parentWidth * clampedRatio + 0.5f);
        // With no drawable or a non-positive intrinsic size, imageWidth is used instead, so the
        // aspect ratio becomes 1.
        int originalWidth = imageView.getDrawable() != null ? imageView.getDrawable().getIntrinsicWidth() : imageWidth;
        int originalHeight = imageView.getDrawable() != null ? imageView.getDrawable().getIntrinsicHeight() : imageWidth;
        float aspectRatio = (float) (originalHeight <= 0 ? imageWidth : originalHeight)
                / (originalWidth <= 0 ? imageWidth : originalWidth);
        // E.g. a 1000x600 view, ratio 0.5 and a 200x100 drawable give width 500, height 250,
        // center (500,300) and bounds (250,175) to (750,425).
        int imageHeight = (int) (imageWidth * aspectRatio + 0.5f);

        int centerX = (int) (parentWidth * anchorX + 0.5f);
        int centerY = (int) (parentHeight * anchorY + 0.5f);
        int childLeft = centerX - imageWidth / 2;
        // Bounds are not clipped, so anchors near an edge push part of the image outside the view.
        int childTop = centerY - imageHeight / 2;

        imageView.layout(childLeft, childTop, childLeft + imageWidth, childTop + imageHeight);
    }
}
