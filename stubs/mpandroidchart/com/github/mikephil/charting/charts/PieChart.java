/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting.charts.PieChart): a donut chart View.
 * It draws the slices of its PieData (sweep 360 * value / sum, clockwise from the rotation angle,
 * 0 degrees = 3 o'clock) in the data set's colours, then the hole (radius in percent of the chart
 * radius), an optional translucent ring around it and the centre text (spans are kept). When all
 * values are 0 it draws only an empty ring. Not in the stand-in: legend, description, slice labels
 * and values, touch rotation, highlighting and the animation (animateY draws at once).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.highlight.Highlight;

public class PieChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();

    private PieData data;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadiusPercent = 50f;
    private float transparentCircleRadiusPercent = 55f;
    private boolean drawCenterText = true;
    private CharSequence centerText = "";
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean highlightPerTapEnabled = true;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint centerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        centerTextPaint.setColor(Color.BLACK);
        centerTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, getResources().getDisplayMetrics()));
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        this.drawHole = enabled;
    }

    public void setHoleColor(int color) {
        this.holeColor = color;
    }

    /**
     * @param percent radius of the hole in percent of the chart radius
     */
    public void setHoleRadius(float percent) {
        this.holeRadiusPercent = percent;
    }

    /**
     * @param percent radius of the translucent ring around the hole in percent of the chart
     *                radius; not drawn when not larger than the hole
     */
    public void setTransparentCircleRadius(float percent) {
        this.transparentCircleRadiusPercent = percent;
    }

    public void setDrawCenterText(boolean enabled) {
        this.drawCenterText = enabled;
    }

    public void setCenterText(CharSequence text) {
        this.centerText = text == null ? "" : text;
    }

    /**
     * @param angle start of the first slice in degrees, clockwise from 3 o'clock (270 = top)
     */
    public void setRotationAngle(float angle) {
        this.rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        this.rotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTapEnabled = enabled;
    }

    /**
     * The stand-in has no animation: the chart is drawn complete at once.
     */
    public void animateY(int durationMillis) {
        invalidate();
    }

    public void setEntryLabelColor(int color) {
        this.entryLabelColor = color;
    }

    public void setEntryLabelTextSize(float size) {
        this.entryLabelTextSize = size;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /**
     * The stand-in shows no highlights; null clears them.
     */
    public void highlightValues(Highlight[] highlights) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) return;
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        float holeRadius = drawHole ? radius * holeRadiusPercent / 100f : 0f;

        float sum = 0f;
        int count = data == null ? 0 : data.getEntryCount();
        for (int i = 0; i < count; i++) {
            sum += Math.abs(data.getValue(i));
        }

        if (sum <= 0f) {
            // No values: only the outline of an empty ring, no slices, hole fill or text.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, radius / 100f));
            paint.setColor(Color.LTGRAY);
            canvas.drawCircle(centerX, centerY, radius - paint.getStrokeWidth() / 2f, paint);
            if (holeRadius > 0f) {
                canvas.drawCircle(centerX, centerY, holeRadius, paint);
            }
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        float angle = rotationAngle;
        for (int i = 0; i < count; i++) {
            float sweep = 360f * Math.abs(data.getValue(i)) / sum;
            if (sweep <= 0f) continue;
            paint.setColor(data.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }

        if (drawHole) {
            float transparentRadius = radius * transparentCircleRadiusPercent / 100f;
            if (transparentRadius > holeRadius) {
                paint.setColor(holeColor);
                paint.setAlpha(100);
                canvas.drawCircle(centerX, centerY, transparentRadius, paint);
                paint.setAlpha(255);
            }
            paint.setColor(holeColor);
            canvas.drawCircle(centerX, centerY, holeRadius, paint);
        }

        if (drawCenterText && centerText.length() > 0) {
            // The text is laid out inside the square that fits into the hole (or the whole chart).
            int textWidth = (int) Math.max(1f, (holeRadius > 0f ? holeRadius : radius) * 1.4f);
            @SuppressWarnings("deprecation")
            StaticLayout layout = new StaticLayout(centerText, centerTextPaint, textWidth,
                    Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            canvas.save();
            canvas.translate(centerX - textWidth / 2f, centerY - layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
