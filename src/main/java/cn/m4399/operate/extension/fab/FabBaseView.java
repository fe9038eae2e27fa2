/*
 * Draws a floating tip bubble: a white rounded body with a triangular arrow on one side, an
 * optional title, wrapped body text, a close icon and, when more items wait, a "next" hint. The
 * static layout helpers run first and store line breaks and heights in the shared FabConfig item;
 * onMeasure and onDraw then read those values together with Placement, which records the arrow
 * side, insets and anchor. Each draw step advances cursorY and records a touch rectangle, which
 * onTouchEvent hit-tests on ACTION_DOWN. The queue hooks hasPending, isLastItem, pendingCount,
 * onClose and onNextClick do nothing here and are meant to be overridden.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
class FabBaseView extends View {
    /**
     * Static so the static wrap helpers can use them; each constructor reloads both, so layoutText
     * relies on at least one view having been built first.
     */
    private static String nextText;
    private static String lookText;
    final Paint paint;
    final StyleConfig style;
    final Placement placement;
    private final RectF bounds = new RectF();
    private final Path arrowPath = new Path();
    private final Rect closeIconRect = new Rect();
    private final Rect lookRect = new Rect();
    private final Rect nextRect = new Rect();
    /**
     * The item being shown; while it is null the view measures to zero, draws nothing and ignores
     * touches.
     */
    FabFactory.FabConfig item;
    /**
     * Running text baseline during onDraw, reset to the top inset plus padding on each pass and
     * advanced by each draw step in turn.
     */
    private int cursorY;
    private FabFactory.HideListener clickListener;

    FabBaseView(Context context, StyleConfig style) {
        super(context);

        this.style = style;
        placement = new Placement();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        nextText = Res.getString(Res.string("m4399_ope_fab_next"));
        lookText = Res.getString(Res.string("m4399_ope_fab_click_look"));
    }

    static StyleBuilder createBuilder(Context context) {
        return new StyleBuilder(context);
    }

    /**
     * startY becomes the vertical space the title takes (titleSize + titleGap), or 0 when the
     * title is empty, and is later added into contentHeight.
     */
    static void layoutTitle(FabFactory.FabConfig item, StyleConfig.SizeConfig theme) {
        // Title.
        item.startY = AlText.nonEmpty(item.title) ?
                theme.titleSize + theme.titleGap : 0;
    }

    /**
     * Cancelable items get the look text appended to their last line. size is set to one line
     * step, and startX to the text block height; for example, 3 lines with textSize 24 and lineGap
     * 16 give 3*24 + 2*16 = 104.
     */
    static void layoutText(FabFactory.FabConfig item, Paint paint, StyleConfig.SizeConfig theme) {
        String[] result;
        // Text.
        if (item.cancelable) {
            result = wrapLinesWithLook(item, paint, theme.maxLineWidth);
        } else {
            result = wrapLines(item, paint, theme.maxLineWidth);
        }
        item.labels = result;
        item.size = theme.textSize + theme.lineGap;
        // n lines need n gaps less one; with no lines this comes out at minus lineGap.
        item.startX = result.length * theme.textSize + (result.length - 1) * theme.lineGap;
    }

    /**
     * Greedy wrap: it tries the rest of the text and shrinks the end one character at a time until
     * the run fits, then starts the next line after it. For example, with "abcdef" where four
     * characters fit, it tests 6, then 5, then 4, emits "abcd", and then "ef" fits whole. Empty
     * content yields an empty array.
     */
    private static String[] wrapLines(FabFactory.FabConfig item,
            Paint paint,
            int maxFrameWidth) {
        // Wrapped lines.
        List<String> chars = new ArrayList<>();
        // Breadth for wrapping text.
        int breadthH = item.content.length();
        int breadthL = 0;

        while (breadthL < breadthH) {

            // The measuring paint must already carry the body text size, which is why enqueue sets
            // the body paint before layoutText.
            if (paint.measureText(item.content, breadthL, breadthH) > maxFrameWidth) {
                breadthH -= 1;
            } else {
                chars.add(item.content.substring(breadthL, breadthH));
                breadthL = breadthH;
                breadthH = item.content.length();
            }
        }

        String[] lines = new String[chars.size()];
        for (int i = 0; i < chars.size(); i++) {
            lines[i] = chars.get(i);
        }
        chars.clear();
        return lines;
    }

    /**
     * Appends lookText to the wrapped lines, either on the last line when the joined width stays
     * under maxFrameWidth, or as a new final line of its own.
     */
    private static String[] wrapLinesWithLook(FabFactory.FabConfig item,
            Paint paint,
            int maxFrameWidth) {
        String[] lines = wrapLines(item, paint, maxFrameWidth);

        // Blank contents, nothing to append the look text to.
        if (lines.length == 0) {
            return lines;
        }

        final String last = lines[lines.length - 1];
        // The comparison is strict, so a joined line exactly as wide as the limit is moved to its
        // own line.
        if (paint.measureText(last + lookText) < maxFrameWidth) {
            lines[lines.length - 1] = last + lookText;
        } else {
            String[] newLines = new String[lines.length + 1];
            System.arraycopy(lines, 0, newLines, 0, lines.length);
            newLines[lines.length] = lookText;
            lines = newLines;
        }

        return lines;
    }

    /**
     * Hit tests only ACTION_DOWN, in priority order close, look, then next, so overlapping
     * rectangles resolve to the first. It returns true whenever an item is shown, so every touch
     * on the bubble is consumed even when it misses all three rectangles.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (item == null) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            float x = event.getX();
            float y = event.getY();

            if (containsPoint(closeIconRect, x, y)) {
                // Close: A subclass can finish closing request directly.
                onClose(true);
            } else if (item.cancelable && containsPoint(lookRect, x, y)) {
                // Click look.
                onLookClick();
            } else if (hasPending() && containsPoint(nextRect, x, y)) {
                // Click next.
                onNextClick(true);
            }
        }
        return true;
    }

    /**
     * Both dimensions reuse the width spec's mode and ignore the parent's sizes: zero when empty,
     * otherwise maxWidth by measureHeight().
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width: maxWidth. Height: depends on lines of labels.
        final int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (item == null) {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(0, mode),
                    MeasureSpec.makeMeasureSpec(0, mode));
        } else {
            int maxWidth = style.sizes.maxWidth;
            int maxHeight = measureHeight();
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(maxWidth, mode),
                    MeasureSpec.makeMeasureSpec(maxHeight, mode));
        }
    }

    /**
     * Hook for the close icon; userAction is true for a tap and false when a subclass calls it
     * internally.
     */
    void onClose(boolean userAction) {}

    void onNextClick(boolean userAction) {}

    /**
     * Paints the body and the arrow in white. The body fills the view minus the insets, so the
     * inset on the arrow side leaves room for the triangle. Its corner radius equals arrowSize.
     */
    private void drawArrow(Canvas canvas) {
        // Reset for each drawing.
        resetPaint();

        // Body: rounded rectangle inside the insets
        bounds.set(
                placement.insetLeft,
                placement.insetTop,
                getWidth() - placement.insetRight,
                getHeight() - placement.insetBottom
        );
        canvas.drawRoundRect(bounds,
                style.sizes.arrowSize, style.sizes.arrowSize, paint);

        // Anchor fractions place the tip along the arrow's edge; the branch below then pins the
        // other coordinate to the view edge, so only one of the two fractions matters.
        float x0 = getWidth() * placement.anchorX;
        float y0 = getHeight() * placement.anchorY;
        float x1, y1, x2, y2; // arrow vertex.

        // For a side arrow the tip sits on the view edge and the base runs arrowSize inward,
        // spanning arrowBase centred on y0. Any side value other than the first three is drawn as
        // a bottom arrow.
        if (placement.arrowSide == Placement.SIDE_END) {
            x0 = getWidth();
            x1 = x0 - style.sizes.arrowSize;
            x2 = x1;
            y1 = y0 - (style.sizes.arrowBase >> 1);
            y2 = y0 + (style.sizes.arrowBase >> 1);
        } else if (placement.arrowSide == Placement.SIDE_BEGIN) {
            x0 = 0;
            x1 = x0 + style.sizes.arrowSize;
            x2 = x1;
            y1 = y0 - (style.sizes.arrowBase >> 1);
            y2 = y0 + (style.sizes.arrowBase >> 1);
        } else if (placement.arrowSide == Placement.SIDE_TOP) {
            y0 = 0;
            y1 = y0 + style.sizes.arrowSize;
            y2 = y1;
            x1 = x0 - (style.sizes.arrowBase >> 1);
            x2 = x0 + (style.sizes.arrowBase >> 1);
        } else {
            y0 = getHeight();
            y1 = y0 - style.sizes.arrowSize;
            y2 = y1;
            x1 = x0 - (style.sizes.arrowBase >> 1);
            x2 = x0 + (style.sizes.arrowBase >> 1);
        }

        arrowPath.reset();
        arrowPath.moveTo(x0, y0);
        arrowPath.lineTo(x1, y1);
        arrowPath.lineTo(x2, y2);
        arrowPath.close();
        canvas.drawPath(arrowPath, paint);
    }

    /**
     * Skipped entirely for an empty title, so cursorY then holds only the top inset plus padding.
     */
    private void drawTitle(Canvas canvas) {
        final String title = item.title;
        if (!AlText.nonEmpty(title)) {
            return;
        }

        setTitlePaint();
        // drawText places the baseline at y, so the cursor first drops one text height before
        // drawing.
        cursorY += style.sizes.titleSize; // Draws origin: LeftBottom
        canvas.drawText(item.title, placement.insetLeft + style.sizes.padding, cursorY, paint);
        cursorY += style.sizes.titleGap;
    }

    /**
     * Draws every label except the last one plainly. The last line is split when the item is
     * cancelable, so the look text is drawn in the link colour and its tap rectangle recorded.
     */
    private void drawLines(Canvas canvas) {
        // Without a title, push the lines down a bit
        if (!AlText.nonEmpty(item.title)) {
            // Moves the starting baseline down by half again, e.g. from 32 to 48.
            cursorY *= 1.5;
        }

        // The label font
        setBodyPaint();

        // Draw all lines
        final String[] labels = item.labels;

        // All the lines except the last one
        for (int i = 0; i < labels.length - 1; i++) {
            cursorY += style.sizes.textSize;
            canvas.drawText(labels[i],
                    placement.insetLeft + style.sizes.padding,
                    cursorY,
                    paint);
            cursorY += style.sizes.lineGap;
        }

        if (labels.length == 0) {
            return;
        }
        // The last line may end with the look text, which is drawn
        // in another color

        // Last line
        final String lastItem = labels[labels.length - 1];
        cursorY += style.sizes.textSize;

        String lineBody = lastItem;

        // It assumes the last label ends with lookText and strips that tail. The link is drawn
        // right after the measured width of the remaining body text.
        if (item.cancelable) {
            lineBody = lineBody.substring(0, lineBody.length() - 4);
            float textBodyW = paint.measureText(lineBody);

            // Draw text that can be clicked
            setLinkPaint();
            canvas.drawText(lookText,
                    placement.insetLeft + style.sizes.padding + textBodyW,
                    cursorY, paint);

            int lookTextX1 = (int) (placement.insetLeft + style.sizes.padding + textBodyW);
            int lookTextX2 = (int) (lookTextX1 + paint.measureText(lookText));
            // Tap area spans one text height above the baseline and is widened by touchSlop on the
            // left, right and bottom.
            lookRect.set(lookTextX1 - style.sizes.touchSlop,
                    cursorY - style.sizes.textSize,
                    lookTextX2 + style.sizes.touchSlop,
                    cursorY + style.sizes.touchSlop);

        }

        // Draw rest text of line
        setBodyPaint();
        canvas.drawText(lineBody, placement.insetLeft + style.sizes.padding, cursorY, paint);
        cursorY += style.sizes.lineGap;
    }

    /**
     * The icon is a square of edgeMargin per side, set edgeMargin in from the top-right corner of
     * the body. Its tap rectangle is grown by touchSlop on every side.
     */
    private void drawCloseIcon(Canvas canvas) {
        // Draw close icon at the right top, edgeMargin off.
        final int iconL = getWidth() - style.sizes.edgeMargin * 2 - placement.insetRight;
        final int iconT = style.sizes.edgeMargin + placement.insetTop;
        final int iconR = getWidth() - style.sizes.edgeMargin - placement.insetRight;
        final int iconB = style.sizes.edgeMargin * 2 + placement.insetTop;
        Drawable dImage = style.icons.closeIcon;
        dImage.setBounds(iconL, iconT, iconR, iconB);
        closeIconRect.set(iconL - style.sizes.touchSlop,
                iconT - style.sizes.touchSlop,
                iconR + style.sizes.touchSlop,
                iconB + style.sizes.touchSlop);
        dImage.draw(canvas);
    }

    /**
     * Shown only when isLastItem() is false. The count fills the format slot in nextText, and the
     * text is right-aligned nextGap in from the body's right edge.
     */
    private void drawNextLink(Canvas canvas) {
        // Show click check more
        if (isLastItem()) {
            return;
        }

        // Draw remaining item count
        final String nextTip = String.format(nextText, pendingCount());

        setHintPaint();
        int popCheckX = (int) (getWidth() - placement.insetRight
                - style.sizes.nextGap
                - paint.measureText(nextText));
        int nextY = cursorY + style.sizes.textSize;

        // When the view is at maxHeight the hint is pinned to padding above the bottom edge
        // instead of following the text cursor.
        if (getHeight() == style.sizes.maxHeight) {
            nextY = getHeight() - style.sizes.padding;
        }

        canvas.drawText(nextTip, popCheckX, nextY, paint);
        int nextX2 = (int) (popCheckX + paint.measureText(nextTip));

        // The tap rectangle's top is the cursor after the text lines, so the whole band under the
        // body text counts.
        nextRect.set(popCheckX - style.sizes.touchSlop,
                cursorY,
                nextX2 + style.sizes.touchSlop,
                nextY + style.sizes.touchSlop);
    }

    /**
     * These setters change the single shared paint; each draw step must call the right one, since
     * a colour, alpha or size left over from the previous step would carry over.
     */
    void setBodyPaint() {
        paint.setColor(style.colors.bodyColor);
        paint.setAlpha(128);
        paint.setTextSize(style.sizes.textSize);
    }

    void setTitlePaint() {
        paint.setTextSize(style.sizes.titleSize);
        paint.setColor(style.colors.accentColor);
        paint.setAlpha(255);
    }

    void setHintPaint() {
        paint.setColor(style.colors.hintColor);
        paint.setAlpha(66);
        paint.setTextSize(style.sizes.textSize);
    }

    private void resetPaint() {
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
    }

    private void setLinkPaint() {
        paint.setTextSize(style.sizes.textSize);
        paint.setColor(style.colors.accentColor);
        paint.setAlpha(255);
    }

    /**
     * Strict comparisons, so points on a rectangle's edge do not count. An untouched Rect is all
     * zeros and matches nothing.
     */
    private boolean containsPoint(Rect rect, float x, float y) {
        return x > rect.left && x < rect.right && y > rect.top && y < rect.bottom;
    }

    /**
     * Height is content plus top and bottom padding. Bubbles shorter than maxHeight are raised to
     * maxHeight when they have a title, or else get one extra padding. A top arrow adds arrowSize
     * because that inset sits above the body.
     */
    int measureHeight() {
        if (item == null) {
            return 0;
        }

        // Calculate the button height: layout based on the contents of the fab
        int height = (int) (contentHeight() + 2 * style.sizes.padding);

        if (height < style.sizes.maxHeight) {
            // With a title take the max height, else add bottom padding
            height = AlText.nonEmpty(item.title) ? style.sizes.maxHeight : height + style.sizes.padding;
        }

        height = placement.arrowSide == Placement.SIDE_TOP
                ? height + style.sizes.arrowSize
                : height;
        return height;
    }

    /**
     * Adds one extra line step when a next hint will be drawn, leaving room for it under the text.
     */
    private float contentHeight() {
        return isLastItem() ?
                item.startX + item.startY :
                item.startX + item.startY + item.size;
    }

    /**
     * Base defaults mean no queue: no next link, no tap handling for it, and no extra hint row in
     * the height.
     */
    boolean hasPending() {
        return false;
    }

    boolean isLastItem() {
        return false;
    }

    int pendingCount() {
        return 0;
    }

    /**
     * Fixed order: the background first, then text top to bottom because each step advances
     * cursorY, then the icon and the next link over them.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (item == null) {
            return;
        }

        drawArrow(canvas);

        cursorY = placement.insetTop + style.sizes.padding;

        drawTitle(canvas);
        drawLines(canvas);
        drawCloseIcon(canvas);
        drawNextLink(canvas);
    }

    void setClickListener(FabFactory.HideListener listener) {
        clickListener = listener;
    }

    /**
     * Forwards to the listener set by setClickListener; nothing happens when none was set.
     */
    void onLookClick() {
        if (clickListener != null) {
            clickListener.onHide();
        }
    }

    static class StyleConfig {
        final ColorConfig colors;
        final SizeConfig sizes;
        final IconConfig icons;

        StyleConfig() {
            colors = new ColorConfig();
            sizes = new SizeConfig();
            icons = new IconConfig();
        }

        static class ColorConfig {
            int accentColor;
            int bodyColor;
            int hintColor;
        }

        /**
         * Pixel sizes filled by StyleBuilder. maxLineWidth is the wrap limit for text, and
         * arrowSize doubles as both the arrow depth and the body corner radius.
         */
        static class SizeConfig {
            int maxWidth;
            int maxHeight;
            int padding;
            int arrowSize;
            int arrowBase;
            int touchSlop;
            int edgeMargin;
            int titleSize;
            int titleGap;
            int textSize;
            int lineGap;
            int nextGap;
            int maxLineWidth;
        }

        static class IconConfig {
            Drawable closeIcon;
            boolean needsOffset;
        }
    }

    static class StyleBuilder {
        private final Context context;
        private final StyleConfig style;

        private StyleBuilder(Context context) {
            this.context = context;
            this.style = new StyleConfig();
            initStyle();
        }

        /**
         * Converts fixed dp and sp values to pixels using the display metrics. For example, at a
         * density of 2, padding is 32, maxWidth is 400, arrowSize is 16 and maxLineWidth is 400 -
         * 64 - 16 = 320.
         */
        private void initStyle() {
            float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1, context.getResources().getDisplayMetrics());
            float fontScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    1, context.getResources().getDisplayMetrics());

            style.sizes.padding = (int) (16 * scale);  // 16dp
            style.sizes.titleGap = (int) (10 * fontScale); // 10sp
            style.sizes.lineGap = (int) (8 * scale);   // 8dp
            style.sizes.edgeMargin = (int) (8 * scale);    // 8dp
            style.sizes.nextGap = (int) (22 * scale);  // 22dp
            style.sizes.titleSize = (int) (14 * fontScale);  // 14sp
            style.sizes.textSize = (int) (12 * fontScale);   // 12sp
            style.sizes.arrowSize = style.sizes.edgeMargin; // 8dp
            // Base is arrowSize times root two, e.g. 16 * 1.414 gives 22 after truncation.
            style.sizes.arrowBase = (int) (style.sizes.arrowSize * 1.4142135F); // 2.0 ^ 0.5
            style.sizes.maxHeight = (int) (85 * scale); // 85dp
            style.sizes.maxWidth = (int) (200 * scale);
            // Text width is the full width less both paddings and the arrow depth, so text stays
            // clear of the arrow inset whichever side it is on.
            style.sizes.maxLineWidth = style.sizes.maxWidth
                    - style.sizes.padding * 2 - style.sizes.arrowSize;
            style.sizes.touchSlop = (int) (10 * scale);

            style.colors.accentColor = Color.parseColor("#ff9515");
            style.colors.bodyColor = 0xff000000;
            style.colors.hintColor = 0xff000000;

            style.icons.closeIcon =
                    Res.getDrawable(Res.drawable("m4399_ope_ball_pop_delete"));
            // True only for one exact device model string; placeWindow then shifts side and bottom
            // placements by arrowSize.
            style.icons.needsOffset = Build.MODEL.equals("LGE-AN00");
        }

        StyleConfig build() {
            return style;
        }
    }

    /**
     * Geometry chosen by the host before drawing. The arrow side decides which inset is non-zero,
     * and the anchor fractions locate the arrow tip along that edge.
     */
    static class Placement {
        static final int SIDE_BEGIN = 1;
        static final int SIDE_TOP = 3;
        static final int SIDE_END = 2;
        static final int SIDE_BOTTOM = 4;
        int insetLeft;
        int insetRight;
        int insetTop;
        int insetBottom;
        int arrowSide;
        float anchorX;
        float anchorY;

        /**
         * Fractions of the view's width and height, with 0.5 being the centre.
         */
        void setAnchor(float anchorX, float anchorY) {
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }

        /**
         * Clears all four insets and then sets only the one on the arrow side. Any value that is
         * not BEGIN, TOP or BOTTOM, including SIDE_END, insets the right edge.
         */
        void setArrowSide(int side, int inset) {
            arrowSide = side;
            // Reset insets for measure and manual layout.
            insetLeft = insetTop = insetRight = insetBottom = 0;
            if (arrowSide == SIDE_BEGIN) {
                insetLeft = inset;
            } else if (arrowSide == SIDE_TOP) {
                insetTop = inset;
            } else if (arrowSide == SIDE_BOTTOM) {
                insetBottom = inset;
            } else {
                insetRight = inset;
            }
        }
    }
}
