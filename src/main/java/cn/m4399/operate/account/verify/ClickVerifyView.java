/*
 * An image view that records up to four taps and draws each one as a numbered circle. On the
 * fourth tap it reports all four positions to its listener, scaled to a 544x306 space. The markers
 * stay until reset, which also restarts the numbering at 1. Every touch event is consumed.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Display captcha image and markers of position where you clicked.
 */
public class ClickVerifyView extends ImageView {

    private final Paint paint;
    /**
     * Pixels per dp and per sp on this display, computed once. They size the marker circles and
     * the label text.
     */
    final float dpScale;
    final float spScale;
    /**
     * Label for the next tap. It starts at 1 and goes up by one per marker, so labels run from 1
     * to 4 between resets.
     */
    int nextLabel = 1;
    private final List<Marker> markers = new ArrayList<>();
    private SubmitListener listener;

    public ClickVerifyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.paint = new Paint();
        dpScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        spScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        paint.setTextSize(14f * spScale);
        paint.setTextAlign(Paint.Align.CENTER);
    }


    /**
     * Draws a white circle of radius 10dp with a green disc of 8.5dp on top, which leaves a white
     * ring, then writes the label in white. The baseline is y minus half of (ascent + descent),
     * which centres the text on y. Ascent is negative, so ascent -14 and descent 4 give a baseline
     * of y + 5.
     */
    private void drawMarker(Canvas canvas, int x, int y, int label) {
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, dpScale * 10, paint);
        paint.setColor(Color.parseColor("#27c089"));
        canvas.drawCircle(x, y, dpScale * 8.5f, paint);
        paint.setColor(Color.WHITE);
        Paint.FontMetrics metric = paint.getFontMetrics();
        float baseline = y - (metric.ascent + metric.descent) / 2;
        canvas.drawText(String.valueOf(label), x, baseline, paint);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : markers) {
            drawMarker(canvas, marker.x, marker.y, marker.label);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Taps after the fourth are ignored until reset, so each round submits only once.
            if (markers.size() < 4) {
                System.out.println(event.getX() + "," + (int) event.getY());
                addMarker((int) event.getX(), (int) event.getY(), nextLabel++);
                if (markers.size() == 4 && listener != null) {
                    // The result positions are relative to original image, which shall be
                    // scaled to (544,306).
                    List<Pair<Integer, Integer>> points = new ArrayList<>();
                    for (Marker marker : markers) {
                        // View pixels map linearly to the target size with integer division: a tap
                        // at x=360 in a 720-wide view gives 360*544/720 = 272.
                        int x = marker.x * 544 / getWidth();
                        int y = marker.y * 306 / getHeight();
                        points.add(new Pair<>(x, y));
                    }
                    listener.onSubmit(points);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // ACTION_UP calls performClick so the standard click handling still runs for this
            // custom touch handler.
            performClick();
        }

        // Returning true for every action keeps this view receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Does not check the four-marker limit and does not advance nextLabel; only onTouchEvent
     * applies those rules.
     */
    public void addMarker(int x, int y, int label) {
        markers.add(new Marker(x, y, label));
        invalidate();
    }

    public void reset() {
        markers.clear();
        nextLabel = 1;
        invalidate();
    }

    public void setListener(SubmitListener listener) {
        this.listener = listener;
    }


    public interface SubmitListener {

        void onSubmit(List<Pair<Integer, Integer>> points);

    }

    static class Marker {

        int x;
        int y;
        int label;


        Marker(int x, int y, int label) {
            this.x = x;
            this.y = y;
            this.label = label;
        }
    }
}
