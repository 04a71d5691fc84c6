/*
 * Keeps the chart data, two viewports and the current pick. Each draw first lays out the content
 * rectangle from padding and axis label sizes, then the axes and chart renderers paint into it
 * through the shared toPixelX/toPixelY mapping, and finally the drawn y of every point is
 * recorded. Taps run findNearest against the same mapping and end in selectValue or a deselection
 * sent to the listener. An animation starts from the recorded y values and blends toward each
 * point's current y, so values must change after a draw and before startDataAnimation.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.listener.LineChartOnValueSelectListener;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.Axis;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.AxisValue;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.Line;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.LineChartData;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.PointValue;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.SelectedValue;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.lineChart.model.Viewport;

import java.util.ArrayList;
import java.util.List;

/**
 * A line chart: the lines of a {@link LineChartData} drawn over its current viewport, with a
 * bottom x axis and a left y axis. A tap picks the nearest point when value selection is on and
 * tells the listener. startDataAnimation moves the drawn points from where they were to the
 * values they hold now.
 */
public class LineChartView extends View {

    private static final long ANIMATION_MILLIS = 300L;
    /**
     * Gap in dp between the labels and the content area; it also sits above the content area and
     * is added into the label width and height.
     */
    private static final int AXIS_MARGIN_DP = 4;
    /**
     * Radius in dp around a tap within which a point can be picked.
     */
    private static final int TOUCH_SLOP_DP = 24;

    /**
     * Both renderers are inner classes that read this view's data, viewport, pick and contentRect
     * directly.
     */
    private final ChartRenderer chartRenderer = new ChartRenderer();
    private final AxesRenderer axesRenderer = new AxesRenderer();
    /**
     * Pixel area the lines are drawn in; recomputed before each draw and each hit test, since the
     * view size and axis labels can change between them.
     */
    private final Rect contentRect = new Rect();
    private final Rect chartPadding = new Rect();
    private LineChartData data = new LineChartData(new ArrayList<Line>());
    /**
     * The data's full extent; setCurrentViewport clamps the shown part to it.
     */
    private Viewport maximumViewport = new Viewport(0, 0, 0, 0);
    /**
     * The part of the chart mapped onto contentRect by toPixelX and toPixelY.
     */
    private Viewport currentViewport = new Viewport(0, 0, 0, 0);
    /**
     * No pick at start: -1 indexes with NONE make isSet false.
     */
    private SelectedValue selectedValue = new SelectedValue(-1, -1, SelectedValue.SelectedValueType.NONE);
    private LineChartOnValueSelectListener listener;
    private boolean viewportCalculationEnabled = true;
    private boolean valueSelectionEnabled;
    private boolean zoomEnabled = true;
    private boolean scrollEnabled = true;
    private ValueAnimator animator;
    /** The y each point was drawn at when the running animation started, per line. */
    private List<float[]> animationStart;
    /** The y each point was drawn at in the last frame, per line; null until the data is drawn. */
    private List<float[]> lastDrawn;
    /**
     * 1 means no animation is in effect, so drawnY returns the held y; it drops to 0 when one
     * starts and climbs back to 1.
     */
    private float animationFraction = 1f;

    public LineChartView(Context context) {
        this(context, null);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLineChartData(LineChartData data) {
        // Null data becomes an empty chart.
        this.data = data != null ? data : new LineChartData(new ArrayList<Line>());
        // The pick and the animation state refer to indexes of the old data, so they are cleared;
        // the listener is not told of this deselection.
        selectedValue = new SelectedValue(-1, -1, SelectedValue.SelectedValueType.NONE);
        animationStart = null;
        lastDrawn = null;
        animationFraction = 1f;
        if (viewportCalculationEnabled) {
            calculateViewport();
        }
        invalidate();
    }

    public void setOnValueTouchListener(LineChartOnValueSelectListener listener) {
        this.listener = listener;
    }

    /**
     * When on, the viewports follow the data's extent; when off, they are set by hand.
     */
    public void setViewportCalculationEnabled(boolean enabled) {
        // Turning it off keeps the last computed viewports until they are set by hand.
        viewportCalculationEnabled = enabled;
        if (enabled) {
            calculateViewport();
            invalidate();
        }
    }

    public void setValueSelectionEnabled(boolean enabled) {
        valueSelectionEnabled = enabled;
        if (!enabled) {
            // Clearing the pick here does not tell the listener.
            selectedValue = new SelectedValue(-1, -1, SelectedValue.SelectedValueType.NONE);
            invalidate();
        }
    }

    /**
     * The chart has no zoom gesture of its own; this only records whether one is allowed.
     */
    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    /**
     * The chart has no scroll gesture of its own; this only records whether one is allowed.
     */
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public ChartRenderer getChartRenderer() {
        return chartRenderer;
    }

    /**
     * Hands the renderer back to the chart, which redraws with it.
     */
    public void setChartRenderer(ChartRenderer renderer) {
        invalidate();
    }

    public AxesRenderer getAxesRenderer() {
        return axesRenderer;
    }

    /**
     * Space in pixels kept free around the chart inside the view's own padding.
     */
    public void setChartPadding(int left, int top, int right, int bottom) {
        chartPadding.set(left, top, right, bottom);
        invalidate();
    }

    public void setMaximumViewport(Viewport viewport) {
        // Copied, so later changes to the caller's viewport object do not move the chart.
        maximumViewport = new Viewport(viewport);
        invalidate();
    }

    /**
     * The shown part of the chart, kept inside the maximum viewport.
     */
    public void setCurrentViewport(Viewport viewport) {
        final Viewport max = maximumViewport;
        // Each side is clamped into the maximum viewport: with a maximum of x 0..10, a left of -5
        // becomes 0 and a right of 12 becomes 10; y is clamped the same way between bottom and
        // top.
        currentViewport = new Viewport(
                Math.max(max.left, Math.min(viewport.left, max.right)),
                Math.min(max.top, Math.max(viewport.top, max.bottom)),
                Math.min(max.right, Math.max(viewport.right, max.left)),
                Math.max(max.bottom, Math.min(viewport.bottom, max.top)));
        invalidate();
    }

    public Viewport getCurrentViewport() {
        // The live object, not a copy; changes made to it show on the next draw.
        return currentViewport;
    }

    /**
     * Picks a point and tells the listener.
     */
    public void selectValue(SelectedValue value) {
        setSelectValue(value);
        notifySelection();
    }

    /**
     * Picks a point without telling the listener, so two charts can mirror each other's pick.
     */
    public void setSelectValue(SelectedValue value) {
        selectedValue = value;
        invalidate();
    }

    /**
     * Animates the points from where they are drawn to the values they hold.
     */
    public void startDataAnimation() {
        // lastDrawn still holds the y values of the last frame, so points move from there to their
        // new values; if nothing was drawn since the data was set it is null and the points jump
        // straight to their values. Starting during another animation begins from the frame on
        // screen.
        animationStart = lastDrawn;
        if (animator != null) {
            // Cancelling the old animator keeps two animators from both writing animationFraction.
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_MILLIS);
        animator.addUpdateListener(animation -> {
            animationFraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        // Set to 0 before start so the very next frame draws the start positions.
        animationFraction = 0f;
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            // Stops animation frames from invalidating a view that has left the window.
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without selection the default View handling applies, so taps pick nothing.
        if (!valueSelectionEnabled) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Consuming DOWN is what makes the view receive the matching UP.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap counts on release; a release away from every point clears the pick and tells
            // the listener of the deselection.
            final SelectedValue picked = findNearest(event.getX(), event.getY());
            if (picked != null) {
                selectValue(picked);
            } else {
                setSelectValue(new SelectedValue(-1, -1, SelectedValue.SelectedValueType.NONE));
                if (listener != null) {
                    listener.onValueDeselected();
                }
            }
            // Lets click and accessibility handling see the tap as a click.
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The content rectangle must be current before either renderer maps values to pixels.
        updateContentRect();
        // Axes are drawn first, so lines and points paint over the axis lines.
        axesRenderer.draw(canvas);
        chartRenderer.draw(canvas);
        // Taken after the frame and holding the blended y values during an animation, so a later
        // startDataAnimation starts from what is on screen.
        lastDrawn = snapshotDrawnValues();
    }

    private void notifySelection() {
        if (listener == null) {
            return;
        }
        // A pick whose indexes fall outside the data is reported as a deselection.
        final PointValue value = valueAt(selectedValue);
        if (value != null) {
            listener.onValueSelected(selectedValue.getLineIndex(), selectedValue.getPointIndex(), value);
        } else {
            listener.onValueDeselected();
        }
    }

    private PointValue valueAt(SelectedValue selected) {
        // isSet already rules out negative indexes and NONE, so only the upper bounds are checked
        // here.
        if (selected == null || !selected.isSet() || selected.getLineIndex() >= data.getLines().size()) {
            return null;
        }
        final List<PointValue> values = data.getLines().get(selected.getLineIndex()).getValues();
        return selected.getPointIndex() < values.size() ? values.get(selected.getPointIndex()) : null;
    }

    private SelectedValue findNearest(float x, float y) {
        // A tap can arrive before any draw or after a resize, so the mapping is brought up to date
        // first.
        updateContentRect();
        final float slop = dp(TOUCH_SLOP_DP);
        SelectedValue nearest = null;
        float best = Float.MAX_VALUE;
        for (int l = 0; l < data.getLines().size(); l++) {
            final List<PointValue> values = data.getLines().get(l).getValues();
            for (int p = 0; p < values.size(); p++) {
                // Distances use the points' held y, not the animated y, so during an animation the
                // hit test targets where the points are heading.
                final float dx = toPixelX(values.get(p).getX()) - x;
                final float dy = toPixelY(values.get(p).getY()) - y;
                final float distance = (float) Math.hypot(dx, dy);
                // Only points within the slop count, and the strict less-than keeps the first of
                // equally near points, in line then point order.
                if (distance <= slop && distance < best) {
                    best = distance;
                    nearest = new SelectedValue(l, p, SelectedValue.SelectedValueType.LINE);
                }
            }
        }
        return nearest;
    }

    private void calculateViewport() {
        // Starting from opposite extremes lets the first point set all four bounds; points (1,2)
        // and (3,5) give left 1, right 3, bottom 2, top 5.
        float left = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;
        for (Line line : data.getLines()) {
            for (PointValue value : line.getValues()) {
                left = Math.min(left, value.getX());
                right = Math.max(right, value.getX());
                bottom = Math.min(bottom, value.getY());
                top = Math.max(top, value.getY());
            }
        }
        // left stays above right only when there are no points at all, so an empty chart gets a
        // zero viewport, which the pixel mapping puts at the centre.
        if (left > right) {
            left = 0;
            right = 0;
            bottom = 0;
            top = 0;
        }
        maximumViewport = new Viewport(left, top, right, bottom);
        // The current viewport is reset to the whole extent.
        currentViewport = new Viewport(maximumViewport);
    }

    private List<float[]> snapshotDrawnValues() {
        final List<float[]> drawn = new ArrayList<>();
        for (int l = 0; l < data.getLines().size(); l++) {
            final List<PointValue> values = data.getLines().get(l).getValues();
            final float[] ys = new float[values.size()];
            for (int p = 0; p < ys.length; p++) {
                ys[p] = drawnY(l, p, values.get(p));
            }
            drawn.add(ys);
        }
        return drawn;
    }

    /**
     * The y a point is drawn at: during an animation, between its start and its value.
     */
    private float drawnY(int lineIndex, int pointIndex, PointValue value) {
        // The held y is used when no animation is in effect and when a point has no start value
        // because its line or index did not exist in the last frame.
        if (animationStart == null || animationFraction >= 1f || lineIndex >= animationStart.size()
                || pointIndex >= animationStart.get(lineIndex).length) {
            return value.getY();
        }
        final float from = animationStart.get(lineIndex)[pointIndex];
        // Linear blend: going from 2 to 6 at fraction 0.25 draws the point at 3.
        return from + (value.getY() - from) * animationFraction;
    }

    private void updateContentRect() {
        // Left and bottom make room for the label text, whose measures already include the axis
        // margin; the top keeps only the margin.
        final float leftLabels = axesRenderer.labelWidth(data.getAxisYLeft());
        final float bottomLabels = axesRenderer.labelHeight(data.getAxisXBottom());
        contentRect.set(
                (int) (getPaddingLeft() + chartPadding.left + leftLabels),
                getPaddingTop() + chartPadding.top + (int) dp(AXIS_MARGIN_DP),
                getWidth() - getPaddingRight() - chartPadding.right,
                (int) (getHeight() - getPaddingBottom() - chartPadding.bottom - bottomLabels));
    }

    private float toPixelX(float x) {
        final float width = currentViewport.width();
        // A zero-width viewport, as with a single point or no data, would divide by zero, so every
        // x goes to the centre.
        if (width == 0) {
            return contentRect.centerX();
        }
        // Linear map: viewport left 0 and width 10 onto a content area starting at 40 and 200 wide
        // puts x 5 at 40 + 5 * 200 / 10 = 140.
        return contentRect.left + (x - currentViewport.left) * contentRect.width() / width;
    }

    private float toPixelY(float y) {
        final float height = currentViewport.height();
        if (height == 0) {
            return contentRect.centerY();
        }
        // y grows upwards in the viewport but downwards in pixels, so it is measured up from the
        // bottom: bottom 300, height 200 and viewport 0..10 put y 5 at 200.
        return contentRect.bottom - (y - currentViewport.bottom) * contentRect.height() / height;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }

    /**
     * Draws the lines: the filled area under each, the line itself and its points, with the
     * picked point drawn larger.
     */
    public class ChartRenderer {
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * One path reused for every line and reset at the start of each, so no path is allocated
         * per line.
         */
        private final Path path = new Path();

        ChartRenderer() {
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            areaPaint.setStyle(Paint.Style.FILL);
            pointPaint.setStyle(Paint.Style.FILL);
        }

        void draw(Canvas canvas) {
            canvas.save();
            // The clip reaches 8dp past the left, top and right so points and strokes at those
            // edges are not cut off, while the bottom stops at the axis line.
            canvas.clipRect(contentRect.left - dp(8), contentRect.top - dp(8), contentRect.right + dp(8), contentRect.bottom);
            final List<Line> lines = data.getLines();
            for (int l = 0; l < lines.size(); l++) {
                drawLine(canvas, l, lines.get(l));
            }
            canvas.restore();
        }

        private void drawLine(Canvas canvas, int lineIndex, Line line) {
            final List<PointValue> values = line.getValues();
            // A line with no points draws nothing; the area fill below also needs a first point.
            if (values.isEmpty()) {
                return;
            }
            path.reset();
            float previousX = 0;
            float previousY = 0;
            for (int p = 0; p < values.size(); p++) {
                final float x = toPixelX(values.get(p).getX());
                final float y = toPixelY(drawnY(lineIndex, p, values.get(p)));
                if (p == 0) {
                    path.moveTo(x, y);
                } else if (line.isCubic()) {
                    final float midX = (previousX + x) / 2;
                    // Both control points sit halfway across, one at the previous height and one
                    // at the new, so the curve leaves and enters each point horizontally.
                    path.cubicTo(midX, previousY, midX, y, x, y);
                } else {
                    path.lineTo(x, y);
                }
                previousX = x;
                previousY = y;
            }
            if (line.isFilled()) {
                // A copy, so the stroked path stays open; the area runs down to the axis line at
                // the last x, back to the first x, and closes.
                final Path area = new Path(path);
                area.lineTo(previousX, contentRect.bottom);
                area.lineTo(toPixelX(values.get(0).getX()), contentRect.bottom);
                area.close();
                areaPaint.setColor(line.getAreaColor());
                // setColor also sets the alpha from the colour, so the transparency must be
                // applied after it.
                areaPaint.setAlpha(line.getAreaTransparency());
                canvas.drawPath(area, areaPaint);
            }
            if (line.hasLines()) {
                linePaint.setColor(line.getColor());
                linePaint.setStrokeWidth(dp(line.getStrokeWidth()));
                canvas.drawPath(path, linePaint);
            }
            // Points are drawn after the line so they sit on top of it.
            pointPaint.setColor(line.getPointColor());
            for (int p = 0; p < values.size(); p++) {
                final boolean selected = selectedValue.isSet() && selectedValue.getLineIndex() == lineIndex
                        && selectedValue.getPointIndex() == p;
                // The picked point is drawn even when the line hides its points, and at 1.5 times
                // the radius.
                if (!line.hasPoints() && !selected) {
                    continue;
                }
                final float radius = dp(line.getPointRadius()) * (selected ? 1.5f : 1f);
                canvas.drawCircle(toPixelX(values.get(p).getX()),
                        toPixelY(drawnY(lineIndex, p, values.get(p))), radius, pointPaint);
            }
        }
    }

    /**
     * Draws the bottom x axis with its line and labels and the left y axis labels. The x label at
     * the selected label index is drawn in bold.
     */
    public class AxesRenderer {
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Index into the bottom axis values, -1 for none; it is set on its own, apart from the
         * point pick.
         */
        private int selectedLabelIndex = -1;

        AxesRenderer() {
            axisPaint.setStrokeWidth(1f);
            textPaint.setColor(Color.DKGRAY);
        }

        /**
         * Bolds the x label at this index of the bottom axis values, or none for -1, and redraws.
         */
        public void setSelectedLabelIndex(int index) {
            selectedLabelIndex = index;
            invalidate();
        }

        float labelWidth(Axis axis) {
            if (axis == null) {
                return 0;
            }
            // The text size is set from the axis so the measure matches what draw will use.
            textPaint.setTextSize(sp(axis.getTextSize()));
            float width = 0;
            if (axis.getMaxLabelChars() > 0) {
                // A fixed width of the width of "0" times the count: 4 chars at 7px each give
                // 28px, plus the margin.
                width = textPaint.measureText("0") * axis.getMaxLabelChars();
            } else {
                for (AxisValue value : axis.getValues()) {
                    width = Math.max(width, textPaint.measureText(value.getLabel()));
                }
            }
            return width + dp(AXIS_MARGIN_DP);
        }

        float labelHeight(Axis axis) {
            if (axis == null) {
                return 0;
            }
            textPaint.setTextSize(sp(axis.getTextSize()));
            // Font spacing covers one line of label text.
            return textPaint.getFontSpacing() + dp(AXIS_MARGIN_DP);
        }

        void draw(Canvas canvas) {
            final Axis axisX = data.getAxisXBottom();
            if (axisX != null) {
                axisPaint.setColor(axisX.getLineColor());
                canvas.drawLine(contentRect.left, contentRect.bottom, contentRect.right, contentRect.bottom, axisPaint);
                textPaint.setTextSize(sp(axisX.getTextSize()));
                textPaint.setColor(axisX.getTextColor());
                textPaint.setTextAlign(Paint.Align.CENTER);
                // ascent is negative, so subtracting it puts the top of the text one margin below
                // the axis line.
                final float baseline = contentRect.bottom + dp(AXIS_MARGIN_DP) - textPaint.ascent();
                final List<AxisValue> values = axisX.getValues();
                for (int i = 0; i < values.size(); i++) {
                    final AxisValue value = values.get(i);
                    // Labels outside the current viewport are skipped so they are not drawn past
                    // the content area.
                    if (value.getValue() < currentViewport.left || value.getValue() > currentViewport.right) {
                        continue;
                    }
                    textPaint.setFakeBoldText(i == selectedLabelIndex);
                    canvas.drawText(value.getLabel(), toPixelX(value.getValue()), baseline, textPaint);
                }
                // Reset so the y labels, drawn with the same paint, are never bold.
                textPaint.setFakeBoldText(false);
            }
            final Axis axisY = data.getAxisYLeft();
            if (axisY != null) {
                axisPaint.setColor(axisY.getLineColor());
                canvas.drawLine(contentRect.left, contentRect.top, contentRect.left, contentRect.bottom, axisPaint);
                textPaint.setTextSize(sp(axisY.getTextSize()));
                textPaint.setColor(axisY.getTextColor());
                textPaint.setTextAlign(Paint.Align.RIGHT);
                final float x = contentRect.left - dp(AXIS_MARGIN_DP);
                // Half of ascent plus descent is the offset from the baseline to the middle of the
                // text; subtracting it centres each label on its value's height.
                final float centre = (textPaint.ascent() + textPaint.descent()) / 2;
                for (AxisValue value : axisY.getValues()) {
                    if (value.getValue() < currentViewport.bottom || value.getValue() > currentViewport.top) {
                        continue;
                    }
                    canvas.drawText(value.getLabel(), x, toPixelY(value.getValue()) - centre, textPaint);
                }
            }
        }
    }
}
