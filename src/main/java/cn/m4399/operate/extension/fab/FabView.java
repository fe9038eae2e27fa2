/*
 * Draws a close target at the bottom of the screen: a translucent rounded bar with an icon and a
 * text, both switching to highlight versions while a tracked point is over it. The view lives in
 * its own WindowManager window with FLAG_NOT_TOUCHABLE, so touches pass through it. The caller
 * drives it with show(), hide(), removeWindow(), updatePosition() for new screen sizes and
 * checkCloseArea() for the current point, then reads isHovering(). The attached flag records
 * whether the window was added and visible whether it was made shown. Failing window calls are
 * caught and logged.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.DensityUtils;
import cn.m4399.operate.support.Res;

@SuppressLint("ViewConstructor")
class FabView extends View {

    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    private final FabStyle style;
    private final Paint paint;
    private final RectF bounds;
    private boolean wasShown;
    private boolean visible;
    private boolean attached;
    private int screenWidth;
    private int screenHeight;
    private boolean hovering;

    FabView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        bounds = new RectF();
        style = new FabStyle();
        applyResources();

        // Starts true so the first hide() runs even though visible is still false.
        wasShown = true;

        layoutParams = FabLayoutUtils.createLayoutParams(context);
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> sizes = FabLayoutUtils.getScreenSize(context);
        screenWidth = sizes.first;
        screenHeight = sizes.second;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(style.sizes.textSize);
    }

    private void updateWindow(boolean onlyPosition) {
        boolean attached = this.attached;
        // Acts only when the window is not yet added or when only the position must change, so
        // show() on an attached, visible view changes nothing here.
        if (!attached || onlyPosition) {
            WindowManager.LayoutParams params = layoutParams;
            params.x = 0;
            // The window sits bottomMargin above the bottom edge; for example, screenHeight 1920,
            // height 180 and bottomMargin 69 give y 1671.
            params.y = screenHeight - style.sizes.height - style.sizes.bottomMargin;

            if (!attached) {
                this.attached = true;
                try {
                    windowManager.addView(this, params);
                } catch (Exception e) {
                    FabController.logger.e("add gc view failed {0}", e.getMessage());
                    e.printStackTrace();
                }
            } else {
                try {
                    windowManager.updateViewLayout(this, params);
                } catch (Exception e) {
                    FabController.logger.e("update gc view failed {0}", e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    private void applyResources() {
        // Pixel factors for 1 dp and 1 sp. At a factor of 3 the bar is 180 px high and 840 px
        // wide, bottomMargin is 69, edgeMargin is 90 and the text is 42 px.
        final float mDensity = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        final float mDensityScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                getResources().getDisplayMetrics());

        style.colors.normalColor = Color.WHITE;
        style.colors.highlightColor = Res.getColor(Res.color("m4399_color_primary"));

        style.sizes.height = (int) (60 * mDensity);
        style.sizes.width = (int) (280 * mDensity);
        style.sizes.bottomMargin = (int) (23 * mDensity);
        style.sizes.textSize = (int) (14 * mDensityScale);
        style.sizes.edgeMargin = (int) (30 * mDensity);

        style.texts.normalText = Res.getString(Res.string("m4399_ope_fab_close_area_content"));
        style.texts.highlightText = Res.getString(Res.string("m4399_ope_fab_close_area_content_in"));
        style.texts.normalIcon = Res.getDrawable(Res.drawable("m4399_ope_ball_rubbish"));
        style.texts.highlightIcon = Res.getDrawable(Res.drawable("m4399_ope_ball_rubbish_in"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Res.getColor(Res.color("m4399_ope_color_fab_gc_black")));
        // An alpha of 179 out of 255 gives the background bar about 70% opacity.
        paint.setAlpha(179);

        // The corner radius is an eighth of the bar height, for example 22 px for a height of 180.
        final float radius = style.sizes.height >> 3;
        final float width = style.sizes.width;
        // The bar has the style width, is centered horizontally and fills the view height.
        bounds.set((getWidth() - width) / 2.0f, 0, (getWidth() + width) / 2.0f, getHeight());
        canvas.drawRoundRect(bounds, radius, radius, paint);

        paint.setAlpha(255);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Here centerX holds half the view height; together with the font ascent and descent, the
        // baseline centers the text vertically.
        int centerX = getHeight() / 2;
        int textSize = style.sizes.textSize;
        float baseline = centerX - (fontMetrics.descent + fontMetrics.ascent) / 2;

        Drawable icon = hovering ? style.texts.highlightIcon : style.texts.normalIcon;
        String text = hovering ? style.texts.highlightText : style.texts.normalText;
        paint.setColor(hovering ? style.colors.highlightColor : style.colors.normalColor);

        // Addition binds before the shift, so this is (textSize + width) / 2, for example 561 for
        // 42 and 1080. With centered alignment, the text sits half a text size right of the
        // middle.
        int offset = textSize + getWidth() >> 1;
        canvas.drawText(text, offset, (int) (baseline), paint);

        // Reused as the left edge the text would have if centered on the view. The 20 dp icon ends
        // there and is vertically centered; for example, width 1080 and text width 300 give 390,
        // and the icon spans 330 to 390 at a factor of 3.
        centerX = getWidth() / 2 - (int) paint.measureText(text) / 2;
        int offset2 = centerX - DensityUtils.dpToPx(20);
        int top = getHeight() / 2 - DensityUtils.dpToPx(10);
        int bottom = getHeight() / 2 + DensityUtils.dpToPx(10);
        icon.setBounds(offset2, top, centerX, bottom);
        icon.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width follows the stored screen width and the height the style height, and both
        // specs reuse the width's mode.
        int widthSize = screenWidth;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = style.sizes.height;

        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                MeasureSpec.makeMeasureSpec(heightSize, widthMode));
    }

    /**
     * The stored size also feeds onMeasure() and the close-area test.
     */
    void updatePosition(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;

        // Repositions an attached view, visible or hidden. The attached flag stays set, so
        // show() and removeWindow() keep acting on the window that is already added.
        if (attached) {
            // Reposition the window for the new screen size.
            updateWindow(true);
        }
    }

    void show() {
        // The first call only adds the window without setting visible. The next call marks the
        // view visible and sets alpha 1, and further calls change nothing.
        if (!attached || visible) {
            updateWindow(false);
            return;
        }

        visible = true;
        setVisibility(View.VISIBLE);
        layoutParams.alpha = 1.0f;
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            FabController.logger.e("update visible gc view failed {0}", e.getMessage());
            e.printStackTrace();
        }
    }

    void removeWindow() {
        if (!attached) {
            return;
        }

        this.attached = false;
        try {
            // Removes the window synchronously; a later show() adds it again because attached is
            // now false.
            windowManager.removeViewImmediate(this);
        } catch (Exception e) {
            FabController.logger.e("remove gc view failed {0}", e.getMessage());
            e.printStackTrace();
        }
    }

    void hide() {
        // After the first call this runs only while the view is visible. Alpha 0 and GONE hide it,
        // and the window is updated only if it was added.
        if (visible || wasShown) {
            wasShown = false;
            visible = false;
            setVisibility(View.GONE);
            layoutParams.alpha = 0.0f;
            try {
                if (attached) {
                    windowManager.updateViewLayout(this, layoutParams);
                }
            } catch (Exception e) {
                FabController.logger.e("update invisible gc view failed {0}", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    void checkCloseArea(int x, int y) {
        boolean aimed = false;
        // The point is shifted by edgeMargin on both axes and min equals max, so this is a
        // point-in-rectangle test. For example, on a 1080 x 1920 screen at a factor of 3 with a
        // 180 px tall view, x must lie in 31..869 and y in 1582..1760.
        int xMin = x + style.sizes.edgeMargin;
        int xMax = xMin;
        int yMin = y + style.sizes.edgeMargin;
        int yMax = yMin;
        if (xMax > (screenWidth - style.sizes.width) / 2
                && xMin < (screenWidth + style.sizes.width) / 2
                && yMax > screenHeight - getHeight() - style.sizes.bottomMargin
                && yMin < screenHeight - style.sizes.bottomMargin) {
            aimed = true;
        }
        // Redraws only when the hover state flips.
        if (aimed != this.hovering) {
            this.hovering = aimed;
            invalidate();
        }
    }

    boolean isHovering() {
        return hovering;
    }

    /**
     * Holds the colors, pixel sizes, texts and icons that applyResources() fills in.
     */
    private static class FabStyle {
        final ColorConfig colors;
        final SizeConfig sizes;
        final ContentConfig texts;

        FabStyle() {
            colors = new ColorConfig();
            sizes = new SizeConfig();
            texts = new ContentConfig();
        }

        class ColorConfig {

            int normalColor;
            int highlightColor;
        }

        class SizeConfig {

            int height;
            int width;
            int bottomMargin;
            int textSize;
            int edgeMargin;
        }

        class ContentConfig {

            String normalText;
            String highlightText;
            Drawable normalIcon;
            Drawable highlightIcon;
        }
    }
}
