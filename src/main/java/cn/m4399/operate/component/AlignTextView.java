/*
 * Renders a small HTML-like markup string as one span per character, wrapped and justified to the
 * available width, and reports taps on link spans. setText and the setData methods run parseText,
 * which turns the string and its font, b, a and br tags into spans, then refresh the line height.
 * onMeasure calls measureHeight, which splits the spans into lines and computes each line's
 * justification spacing, then measureWidth over those lines. onDraw paints each line and records
 * its baseline and each span's hit box, and onTouchEvent tests a quick tap against those boxes. So
 * measure must come before draw, and draw must come before any hit test.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlignTextView extends View {
    // params
    private float textSize;
    private int textColor;
    /**
     * Extra vertical gap in pixels between lines, added once per line break in measureHeight and
     * in onDraw.
     */
    private float lineSpacing;
    /**
     * Height of one line in pixels, taken from the bold font metrics in updateFontMetrics.
     */
    private float lineHeight;

    // displaying
    private String text;
    /**
     * Pixels per sp and per dp, computed at construction and used to scale sizes given in sp or
     * dp.
     */
    private final float spScale;
    private final float dpScale;
    private final Paint paint;
    private float paddingHorizontal;
    private float paddingVertical;
    /**
     * Lines built by measureHeight from spans and read by measureWidth and onDraw.
     */
    private final List<Line> lines;
    /**
     * One span per displayed character, plus empty spans for size tags and newline spans for br
     * tags; rebuilt by parseText.
     */
    private final List<Span> spans;

    /**
     * Data from one regex match; raw is the whole matched text, used to find the match again in
     * the source string, and href stays null unless the match was an a tag.
     */
    private static class Tag {
        int color;

        String content;
        String raw;
        String href;
        boolean bold;
    }

    /**
     * A single character, or an empty marker, with its style; width is filled in by measureHeight
     * and the x/y ranges by drawLine for hit testing.
     */
    private static class Span {
        String text;

        int color;
        boolean bold;
        String link;
        float[] xRange;
        float[] yRange;
        float width;

        /**
         * The span doesn't display text but trigger an new line.
         */
        boolean newLine;

        Span(int textColor) {
            this.color = textColor;
        }
    }

    /**
     * A run of spans drawn on one row; spacing is the extra pixels placed after every span so that
     * a wrapped row fills the width.
     */
    private static class Line {
        Span[] spans;
        float spacing;
    }

    /**
     * 支持颜色标签、a标签、字体大小设置、换行标签、b加粗标签 5种标签
     */
    private static final String LINK_PATTERN = "<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>|" +
            "<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>|" +
            "<b\\s*?>(\\S*?)</b\\s*?>|" +
            "<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|" +
            "<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|" +
            "<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>|" +
            "<br\\s*?/\\s*?>";

    /**
     * The scales are computed before initPaint because initPaint converts the default 13sp size
     * with them.
     */
    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        lines = new ArrayList<>();
        spans = new ArrayList<>();
        spScale = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        dpScale = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        initPaint();
    }

    private void initPaint() {
        textSize = 13 * spScale;
        paddingHorizontal = 0 * dpScale;
        paddingVertical = 0 * dpScale;
        // Default spacing is a tenth of the text size, e.g. 13sp at scale 2 gives 26px text and
        // 2.6px spacing.
        lineSpacing = 0.1f * textSize;
        textColor = Color.BLACK;

        text = "";

        // Parsing the empty default text leaves spans empty.
        parseText();

        updateFontMetrics();

        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    private void setTextSizeScaled(float size) {
        this.textSize = size * spScale;
        paint.setTextSize(this.textSize);
    }

    private void setLineSpacingScaled(float spacing) {
        this.lineSpacing = spacing * dpScale;
    }

    private void setTextColor(int color) {
        this.textColor = color;
        paint.setColor(this.textColor);
    }

    /**
     * A null text is ignored and the previous spans stay. Metrics are refreshed after parsing
     * because a font size tag in the text changes textSize during parseText.
     */
    private void setText(String text) {
        if (text == null) {
            return;
        }

        this.text = text;

        parseText();

        updateFontMetrics();

        requestLayout();
    }

    /**
     * 绘制文本行
     */
    private void drawLine(Canvas canvas, Line line, float baseline, int lineNo) {
        // Spans are drawn left to right from the horizontal padding, each advancing by its
        // measured width plus the line spacing, the same layout measureHeight assumed.
        int spanCount = line.spans.length;
        float lastX = paddingHorizontal;
        for (int i = 0; i < spanCount; i++) {
            Span span = line.spans[i];

            paint.setTypeface(span.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            paint.setColor(span.color);

            canvas.drawText(span.text, lastX, baseline, paint);

            // 计算绘制时使用的坐标范围，Span作为链接时，用于计算触屏区域
            span.xRange = new float[] {lastX, lastX + span.width + line.spacing};
            span.yRange = lineNo == 0 ? new float[] {0, baseline} :
                    new float[] {lineBaselines.get(lineNo - 1), baseline};

            // 计算下一个Span的起笔位置
            lastX += span.width + line.spacing;
        }
    }

    /**
     * 计算目标宽度下文本应占的高度，并同时计算出绘制时每一行的文本内容
     */
    private float measureHeight(float suggestWidth) {
        // Lines are rebuilt on every measure; a newline span closes the current line with no
        // spacing and belongs to neither line.
        lines.clear();

        int newLineCount = 0;
        int startSpan = 0;
        float widthUsed = 0;
        float drawableWidth = suggestWidth - 2 * paddingHorizontal;
        for (int i = 0; i < spans.size(); i++) {
            Span span = spans.get(i);
            if (span.newLine) {
                lines.add(createLine(startSpan, i, 0));

                newLineCount++;
                // 创建行，并记录当前新行的位置。
                startSpan = i + 1;
                // 换行完全，当前span从新行开始，宽度重新计算
                widthUsed = 0;
                continue;
            }

            // The typeface is set before measuring because bold glyphs are wider.
            paint.setTypeface(span.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            span.width = paint.measureText(span.text);

            float currentLineWidth = widthUsed + span.width;
            // When a character would overflow, the spans so far form a full line and the leftover
            // width is shared among them: width 100, 90 used, next span 15 at i=5 with startSpan 0
            // gives (100 - 105 + 15) / 5 = 2px after each of 5 spans, filling 100. The overflowing
            // span then starts the next line.
            if (currentLineWidth > drawableWidth) {
                // 超出了最大宽度的情况，需要创建一个新行
                float spacing = (drawableWidth - currentLineWidth + span.width) / (float)(i - startSpan);
                lines.add(createLine(startSpan, i, spacing));

                newLineCount++;
                // 换行完全，记录当前新行的开始位置、宽度重新计算
                startSpan = i;
                widthUsed = span.width;
            } else {
                widthUsed = currentLineWidth;
            }
        }
        // The last line takes the remaining spans with no spacing, so lines always has at least
        // one entry, even for empty text.
        lines.add(createLine(startSpan, spans.size(), 0));

        // Height is n lines plus n - 1 gaps plus top and bottom padding, e.g. 3 lines of 20px with
        // 2px spacing and no padding gives 64.
        return (newLineCount + 1) * lineHeight + lineSpacing * newLineCount + 2 * paddingVertical;
    }

    /**
     * Widest line including padding and justification spacing; it reads lines from a prior
     * measureHeight, which leaves the list non-empty for Collections.max.
     */
    private float measureWidth() {
        List<Float> estimateWidths = new ArrayList<>();
        for (Line line : lines) {
            float lineWidth = 2 * paddingHorizontal;
            for (Span span : line.spans) {
                lineWidth += span.width + line.spacing;
            }
            estimateWidths.add(lineWidth);
        }
        return Collections.max(estimateWidths);
    }

    /**
     * Line height is measured with the bold typeface so rows fit bold spans; bottom minus top
     * covers the full glyph extent.
     */
    private void updateFontMetrics() {
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        lineHeight = metrics.bottom - metrics.top;
    }

    private Line createLine(int startSpan, int exclusiveEndSpan, float spacing) {
        Line line = new Line();
        line.spans = new Span[exclusiveEndSpan - startSpan];
        line.spacing = spacing;
        for (int i = startSpan; i < exclusiveEndSpan; i++) {
            line.spans[i - startSpan] = spans.get(i);
        }
        return line;
    }

    /**
     * Falls back to the current text color when Color.parseColor rejects the value.
     */
    private int parseColorOrDefault(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return textColor;
        }
    }

    /**
     * Regex groups are checked in the order of the pattern's alternatives: 1-2 colored font, 3-4
     * bold colored font, 5 bold, 6-7 link, 8-10 styled link, 11 font size; any other match is br.
     */
    private void parseText() {
        spans.clear();

        Pattern pattern = Pattern.compile(LINK_PATTERN);
        Matcher matcher = pattern.matcher(text);
        List<Tag> tags = new ArrayList<>();
        while (matcher.find()) {
            Tag tag = new Tag();
            tag.raw = matcher.group(0);
            if (matcher.group(1) != null) {
                tag.color = parseColorOrDefault(matcher.group(1));
                tag.content = matcher.group(2);
            } else if (matcher.group(3) != null) {
                tag.color = parseColorOrDefault(matcher.group(3));
                tag.content = matcher.group(4);
                tag.bold = true;
            } else if (matcher.group(5) != null) {
                tag.content = matcher.group(5);
                // 仅有加粗标签
                tag.bold = true;
                tag.color = textColor;
            } else if (matcher.group(6) != null) {
                tag.href = matcher.group(6);
                tag.content = matcher.group(7);
                tag.color = textColor;
            } else if (matcher.group(8) != null) {
                tag.href = matcher.group(8);
                tag.color = parseColorOrDefault(matcher.group(9));
                tag.content = matcher.group(10);
            } else if (matcher.group(11) != null) {
                // A size tag changes the view's text size for the whole text while parsing, so the
                // last size tag wins over the size passed to setData; an unparsable size falls
                // back to 13.
                float size = 13;
                try {
                    // size=0也是一个 Tag
                    size = Float.parseFloat(matcher.group(11));
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
                setTextSizeScaled(size);
                tag.content = "";
            } else {
                // Here of course only means the <br/> tag
                tag.content = "enter";
            }
            tags.add(tag);
        }

        int position = 0;
        for (Tag tag : tags) {
            // Matches arrive in source order, so searching from position finds this tag;
            // characters between the previous tag and this one become plain spans in the default
            // color.
            int tagStart = text.indexOf(tag.raw, position);
            while (position < tagStart) {
                Span span = new Span(textColor);
                span.text = String.valueOf(text.charAt(position));
                spans.add(span);
                position++;
            }
            // Size tags and empty bold tags leave one empty, zero-width span.
            if (tag.content.isEmpty()) {
                Span span = new Span(textColor);
                span.text = "";
                spans.add(span);
            } else if (tag.content.equals("enter")) {
                Span span = new Span(textColor);
                span.text = "";
                span.newLine = true;
                spans.add(span);
            } else {
                char[] contentChars = tag.content.toCharArray();
                // Tag content becomes one span per character so wrapping and justification can
                // happen inside styled or linked text.
                for (char linkChar : contentChars) {
                    Span span = new Span(textColor);
                    span.text = String.valueOf(linkChar);
                    span.color = tag.color;
                    span.bold = tag.bold;
                    span.link = tag.href;
                    spans.add(span);
                }
            }

            position = tagStart + tag.raw.length();
        }
        // Text after the last tag becomes plain spans.
        while (position < text.length()) {
            Span span = new Span(textColor);
            span.text = String.valueOf(text.charAt(position));
            spans.add(span);
            position++;
        }
    }

    /**
     * Only the size of the width spec is used and both dimensions are set exactly: height from
     * measureHeight at that width, width from the widest resulting line.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int suggestWidth = MeasureSpec.getSize(widthMeasureSpec);
        float suggestHeight = measureHeight(suggestWidth);

        widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) measureWidth(),
                MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) suggestHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setPaddingHorizontal(float padding) {
        this.paddingHorizontal = padding * dpScale;
    }

    public void setPaddingVertical(float padding) {
        this.paddingVertical = padding * dpScale;
    }

    /**
     * Applies a color resource, line spacing in dp and text size in sp before parsing; empty or
     * null text hides the view. Unlike setData it also calls invalidate.
     */
    public void setDataAndShow(String text, int colorId, float lineSpace, int size) {
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);

        setTextColor(Res.getColor(colorId));
        setLineSpacingScaled(lineSpace);
        setTextSizeScaled(size);
        setText(text);
        invalidate();
    }

    public void setData(String text, int colorId, float lineSpace, int size) {
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);

        setTextColor(Res.getColor(colorId));
        setLineSpacingScaled(lineSpace);
        setTextSizeScaled(size);
        setText(text);
    }

    /**
     * Baseline y of each line drawn so far, rebuilt in onDraw and read by drawLine for the top of
     * each hit box.
     */
    private final ArrayList<Float> lineBaselines = new ArrayList<>();

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);

        lineBaselines.clear();
        // The first baseline sits textSize below the top padding; each later one moves down by
        // lineHeight plus lineSpacing.
        float baseline = paddingVertical + textSize;
        for (int i = 0; i < lines.size(); i++) {
            drawLine(canvas, lines.get(i), baseline, i);
            lineBaselines.add(baseline);
            baseline += lineHeight + lineSpacing;
        }
    }

    /**
     * Receives the href of a tapped link span.
     */
    private AlListener<String> clickListener;

    public void setOnALabelClick(AlListener<String> listener) {
        this.clickListener = listener;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private long lastDownTime;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN records the time; an ACTION_UP within 500 ms looks for a hit. The first span
        // hit that has a non-empty link, with a listener set, reports its href as an OK result and
        // the event returns false; otherwise returning true keeps the gesture coming.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastDownTime = System.currentTimeMillis();
                performClick();
                break;
            case MotionEvent.ACTION_UP:
                if (System.currentTimeMillis() - lastDownTime <= 500) {
                    float clickX = event.getX();
                    float clickY = event.getY();

                    for (Span span : spans) {
                        // Spans not yet drawn have no ranges and are skipped.
                        if (null == span.xRange || null == span.yRange) {
                            continue;
                        }
                        if (isInRange(clickX, span.xRange[0], span.xRange[1])
                                && isInRange(clickY, span.yRange[0], span.yRange[1])
                                && !TextUtils.isEmpty(span.link) && clickListener != null) {
                            clickListener.onFinished(new AlResult<>(AlResult.OK, span.link));
                            return false;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * True when start <= x <= end: start 10, end 20 and x 15 give max 15 and min 15, while x 25
     * gives max 25 but min 20.
     */
    public boolean isInRange(float x, float start, float end) {
        return Math.max(start, x) == Math.min(x, end);
    }
}
