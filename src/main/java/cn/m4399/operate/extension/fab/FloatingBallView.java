/*
 * Draws the floating ball: a logo drawable plus either a small gradient dot (showIcon) or a
 * rounded gradient text label (showText). The drawing is shifted and rotated toward the dock side
 * according to progress. StyleBuilder fills one BallStyles with density-scaled sizes, gradient
 * colors and logos, and build() passes it to a FloatingBall. onDraw caches the label rects and
 * both gradients. setText clears the rects and switches between dot and label mode.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.support.Res;

@SuppressLint("ViewConstructor")
class FloatingBallView extends View {
    static final float FLOAT_ZERO = 0;
    static final int DOCK_LEFT = 1;
    static final int DOCK_BOTTOM = 2;
    static final int DOCK_RIGHT = 3;
    static final int DOCK_TOP = 4;
    /**
     * sin 45°, used to place the dot on the ball's diagonal.
     */
    private static final float SQRT_HALF = 0.70710677F;

    final BallStyles styles;
    /**
     * One of the DOCK_ constants. It chooses the translation, the rotation pivot and the label
     * placement in onDraw.
     */
    int dockSide = DOCK_LEFT;

    private final Path path;
    private final Paint iconPaint, textPaint;

    private RectF bgRect, textBgRect;
    private boolean iconSecondary;
    private boolean showIcon, showText;

    /**
     * Dock slide fraction set by setDockProgress. Positive values shift the drawing by half *
     * progress; at the bottom, negative values change where the label is placed.
     */
    private float progress;
    /**
     * Degrees passed to canvas.rotate, taken from setDockProgress's orientation argument.
     */
    private int rotation;
    /**
     * Logo alpha in the range 0 to 255. onMeasure also checks it for the bottom-dock width.
     */
    private int alpha = 255;
    /**
     * Holds the previous frame's xOffset. A change forces the label rects and text gradient to be
     * rebuilt.
     */
    private int lastTextWidth = 0;

    FloatingBallView(Context context, BallStyles styles) {
        super(context);
        this.styles = styles;
        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        iconPaint.setTextAlign(Paint.Align.CENTER);
        iconPaint.setTextSize(styles.dimens.textSize);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(styles.dimens.labelTextSize);
        path = new Path();
    }

    static StyleBuilder builder(Context context) {
        return new StyleBuilder(context);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        final int sz = styles.dimens.ballSize;
        final int half = sz / 2;
        // The canvas is saved only in label mode, so that branch can undo the dock transform. Dot
        // mode keeps the transform.
        if (showText) canvas.save();
        // Example with half 78 and progress 0.5 on DOCK_LEFT: rotate about (39, 78), then shift
        // left 39 px. Any other side outside the three named ones only shifts down by half *
        // progress, with no rotation.
        if (progress > FLOAT_ZERO) {
            if (dockSide == FloatingBallView.DOCK_RIGHT) {
                canvas.rotate(rotation, half, half * (1 - progress));
                canvas.translate(0f, -half * progress);
            } else if (dockSide == FloatingBallView.DOCK_LEFT) {
                canvas.rotate(rotation, half * (1 - progress), half);
                canvas.translate(-half * progress, 0f);
            } else if (dockSide == FloatingBallView.DOCK_BOTTOM) {
                canvas.rotate(rotation, half * (1 + progress), half);
                canvas.translate(half * progress, 0f);
            } else {
                canvas.translate(0f, half * progress);
            }
        }
        // logos[1] is drawn when iconSecondary is set.
        Drawable logo = styles.colors.logos[iconSecondary ? 1 : 0];
        logo.setBounds(0, 0, sz, sz);
        logo.setAlpha(alpha);
        logo.draw(canvas);

        // The default cx simplifies to (half - offset) * SQRT_HALF - offset and cy to half - (half
        // - offset) * SQRT_HALF. With half 78 and offset 10 that is about (38.1, 29.9). DOCK_RIGHT
        // moves cy to 2 * offset + offset * SQRT_HALF (27.1). DOCK_LEFT sets cx to cy + offset +
        // half (117.9).
        if (showIcon) {
            final int offset = styles.dimens.circleRadius;
            float cx = half + (half - offset) * SQRT_HALF - offset - half;
            float cy = half + (half - offset) * -SQRT_HALF;
            if (dockSide == DOCK_RIGHT) {
                cy = offset + offset * SQRT_HALF + offset;
            } else if (dockSide == DOCK_LEFT) {
                cx = cy + offset + half;
            }
            iconPaint.setColor(Color.WHITE);
            iconPaint.setShader(null);
            canvas.drawCircle(cx, cy, styles.dimens.shadowRadius, iconPaint);
            // The dot gradient is built on the first dot draw, across the dot's diameter. It is
            // kept in styles.colors for later draws.
            if (styles.colors.bgGradient == null) {
                final float sx = cx - offset, ex = cx + offset;
                styles.colors.bgGradient = new LinearGradient(sx, cy, ex, cy,
                        styles.colors.gradientColors, styles.dimens.gradientStops, Shader.TileMode.CLAMP);
            }
            iconPaint.setShader(styles.colors.bgGradient);
            canvas.drawCircle(cx, cy, offset, iconPaint);
        } else if (showText) {
            // Undoes the dock transform; the label offsets below are computed from progress
            // directly.
            canvas.restore();
            float tw = textPaint.measureText(styles.colors.text);
            int xOffset = 0;
            if (dockSide == DOCK_RIGHT) {
                canvas.translate(styles.dimens.textOffsetX, -styles.dimens.textOffsetY);
            } else if (dockSide == DOCK_LEFT) {
                int offset = styles.dimens.textOffsetLarge;
                canvas.translate(-half * progress + offset, -styles.dimens.textOffsetX);
            } else if (dockSide == DOCK_BOTTOM) {
                // Example at the bottom with half 78, progress 0.2, tw 60, textOffsetX 15 and
                // hiddenOffset 48: the shift is 15.6 - 60 - 15 + 48 = -11.4. Above 0.5, half of
                // textPadding is pulled back instead. Negative progress sets xOffset, which also
                // moves the backgrounds and text.
                int hiddenPx = progress <= 0.5 ? styles.dimens.hiddenOffset : -styles.dimens.textPadding / 2;
                if (progress >= 0) {
                    canvas.translate(half * progress - tw - styles.dimens.textOffsetX + hiddenPx,
                            -styles.dimens.circleRadius);
                } else {
                    xOffset = styles.dimens.hiddenOffset;
                    canvas.translate(half * progress - tw - styles.dimens.textOffsetX + xOffset,
                            -styles.dimens.textOffsetX);
                }
            } else {
                canvas.translate(styles.dimens.textOffsetX,
                        half * progress - styles.dimens.circleRadius);
            }

            float width = tw + styles.dimens.textPaddingEnd;

            final float ssx = half - styles.dimens.textOffsetX;
            final float sy = styles.dimens.textBgTop;

            // Rects are rebuilt only after setText clears them or when xOffset differs from the
            // last frame.
            if (bgRect == null || xOffset != lastTextWidth) {
                // An outer rim that extends textPadding beyond textBgRect on every side.
                bgRect = new RectF(ssx - styles.dimens.textPadding + xOffset, sy - styles.dimens.textPadding,
                        ssx + width + +styles.dimens.textPadding + xOffset,
                        sy + styles.dimens.textBgHeight + styles.dimens.textPadding);
            }
            path.reset();
            path.addRoundRect(bgRect, dockSide == DOCK_BOTTOM ? styles.dimens.cornersFlipped : styles.dimens.cornersNormal,
                    Path.Direction.CW);
            textPaint.setColor(Color.WHITE);
            textPaint.setShader(null);
            canvas.drawPath(path, textPaint);

            if (textBgRect == null || xOffset != lastTextWidth) {
                textBgRect = new RectF(ssx + xOffset, sy, ssx + width + xOffset, sy + styles.dimens.textBgHeight);
            }
            path.reset();
            path.addRoundRect(textBgRect, dockSide == DOCK_BOTTOM ? styles.dimens.cornersFlipped : styles.dimens.cornersNormal,
                    Path.Direction.CW);
            // Unlike the rects, this gradient is kept across setText and is rebuilt only when
            // missing or when xOffset changes.
            if (styles.colors.textGradient == null || xOffset != lastTextWidth) {
                styles.colors.textGradient = new LinearGradient(textBgRect.left,
                        textBgRect.top, textBgRect.right, textBgRect.top, styles.colors.gradientColors,
                        styles.dimens.gradientStops, Shader.TileMode.CLAMP);
            }
            textPaint.setShader(styles.colors.textGradient);
            canvas.drawPath(path, textPaint);

            textPaint.setColor(Color.WHITE);
            textPaint.setShader(null);
            // The text x is half while xOffset is 0, otherwise half + xOffset - textOffsetX. The
            // baseline is the fixed textBaselineY.
            canvas.drawText(styles.colors.text,
                    half + (xOffset == 0 ? 0 : xOffset - styles.dimens.textOffsetX),
                    styles.dimens.textBaselineY, textPaint);
            lastTextWidth = xOffset;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Label mode is textBallWidth wide, except when docked at the bottom with alpha exactly
        // 178, which uses ballSize. The height is always ballSize.
        int w = showText && (dockSide != DOCK_BOTTOM || alpha != 178) ?
                styles.dimens.textBallWidth : styles.dimens.ballSize;
        setMeasuredDimension(w, styles.dimens.ballSize);
    }

    public int getBallSize() {
        return styles.dimens.ballSize;
    }

    /**
     * An unchanged progress returns early even if the orientation differs. Negative progress is
     * stored but doesn't trigger a redraw.
     */
    void setDockProgress(int orientation, float p) {
        if (p == progress) return;

        progress = p;
        if (orientation != rotation) {
            rotation = orientation;
        }
        if (p >= FLOAT_ZERO) {
            invalidate();
        }
    }

    /**
     * requestLayout is needed as well as invalidate, because onMeasure depends on alpha.
     */
    void setAlpha2(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;

            requestLayout();
            invalidate();
        }
    }

    /**
     * Empty or null text switches to dot mode. Any other text switches to label mode and is stored
     * in the shared styles. The view is re-measured because its width depends on showText.
     */
    void setText(String text) {
        if (TextUtils.isEmpty(text)) {
            showText = false;
            showIcon = true;
        } else {
            showText = true;
            showIcon = false;
            styles.colors.text = text;
        }
        bgRect = textBgRect = null;
        requestLayout();
        invalidate();
    }

    void setIconSecondary(boolean secondary) {
        if (secondary != iconSecondary) {
            iconSecondary = secondary;
            invalidate();
        }
    }

    /**
     * Leaves showText as it is. onDraw checks showIcon before showText.
     */
    void setShowIcon(boolean showIcon) {
        if (this.showIcon != showIcon) {
            this.showIcon = showIcon;
            invalidate();
        }
    }

    static class StyleBuilder {
        private final BallStyles styles;
        private final Context context;

        private StyleBuilder(Context context) {
            this.context = context;
            styles = new BallStyles();
            applyDefaults();
        }

        /**
         * density and sp are pixels per dp and per sp, and each size is truncated to whole pixels.
         * At density 2.75, ballSize is 143 and circleRadius is (int) 9.625, which is 9.
         */
        private void applyDefaults() {
            float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
                    context.getResources().getDisplayMetrics());
            float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f,
                    context.getResources().getDisplayMetrics());

            styles.dimens.textBallWidth = (int) (71 * density);
            styles.dimens.ballSize = (int) (52 * density);
            styles.dimens.ballSizeMedium = (int) (44 * density);
            styles.dimens.ballSizeLarge = (int) (45 * density);
            styles.dimens.ballSizeSmall = (int) (38 * density);

            styles.dimens.textSize = (int) (9 * sp);
            styles.dimens.circleRadius = (int) (3.5 * density);

            styles.dimens.shadowDy = (int) (2.8 * density);
            styles.dimens.shadowColor = Color.WHITE;

            styles.dimens.textPadding = (int) (5.5 * density);
            styles.dimens.labelTextSize = (int) (8 * sp);
            styles.dimens.textBaselineY = (int) (19 * density);
            styles.dimens.textPaddingEnd = (int) (9 * density);
            styles.dimens.textBgHeight = (int) (12 * density);

            styles.dimens.textOffsetX = (int) (5 * density);
            styles.dimens.textOffsetY = (int) (1 * density);
            styles.dimens.textOffsetLarge = (int) (6.5 * density);

            styles.dimens.textBgTop = (int)(10 * density);

            styles.dimens.hiddenOffset = (int) (16 * density);

            // The radii are truncated to whole pixels before being kept as floats.
            final float rLarge = (int) (8 * density);
            final float rSmall = (int) (7 * density);
            // Radii run top-left, top-right, bottom-right, bottom-left, so the normal shape has a
            // square bottom-left corner. The flipped shape, used for DOCK_BOTTOM, moves the square
            // corner to the bottom-right.
            styles.dimens.cornersNormal = new float[]{
                    rLarge, rLarge, rSmall, rSmall, rSmall, rSmall, 0, 0};

            styles.dimens.cornersFlipped = new float[]{
                    rSmall, rSmall, rLarge, rLarge, 0, 0, rSmall, rSmall};

            styles.dimens.gradientStops = new float[]{0, 1};

            styles.colors.gradientColors = new int[]{
                    Color.parseColor("#FE4E5A"), Color.parseColor("#FF8E4F")
            };

            Drawable normal = Res.getDrawable(Res.drawable("m4399_ope_pop_logo_one_normal"));
            Drawable faded1 = Res.getDrawable(Res.drawable("m4399_ope_pop_logo_one_normal"));
            styles.colors.logos = new Drawable[]{normal, faded1};

            styles.colors.lgeDevice = Build.MODEL.equals("LGE-AN00");
        }

        /**
         * Values 0, 1 and 2 load one logo resource into both slots. Any other value keeps the
         * logos set by applyDefaults. logoIndex records the raw value in every case.
         */
        StyleBuilder setIcon(int logo) {
            Drawable[] logos;
            if (logo == 0) {
                logos = new Drawable[]{Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_one")),
                        Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_one"))};
            } else if (logo == 1) {
                logos = new Drawable[]{Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_two")),
                        Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_two"))};
            } else if (logo == 2) {
                logos = new Drawable[]{Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_three")),
                        Res.getDrawable(Res.drawable("m4399_ope_pop_logo_normal_three"))};
            } else {
                logos = styles.colors.logos;
            }

            styles.colors.logos = logos;
            styles.colors.logoIndex = logo;
            return this;
        }

        StyleBuilder setShadowColor(int shadowColor) {
            styles.dimens.shadowColor = shadowColor;
            return this;
        }

        public FloatingBall build() {

            return new FloatingBall(context, styles);
        }
    }

    /**
     * Mutable holder. Dimens holds pixel sizes from applyDefaults. Colors holds the logos, the
     * gradient colors, the current label text and the gradients that onDraw caches.
     */
    static class BallStyles {
        final Dimens dimens = new Dimens();
        final Colors colors = new Colors();

        class Dimens {
            int ballSize;
            int ballSizeLarge;
            int ballSizeSmall;
            int ballSizeMedium;
            int textBallWidth;
            int textSize, circleRadius;
            int shadowRadius, shadowDy, shadowColor;
            int textPadding, labelTextSize, textBaselineY, textPaddingEnd, textBgHeight;
            int textOffsetX, textOffsetY, textOffsetLarge;
            int textBgTop;
            float[] cornersNormal, cornersFlipped;
            int hiddenOffset;
            float[] gradientStops;
        }

        class Colors {
            int[] gradientColors;
            Drawable[] logos;
            int logoIndex;
            String text;
            boolean lgeDevice;
            LinearGradient textGradient;

            LinearGradient bgGradient;

        }
    }

}
