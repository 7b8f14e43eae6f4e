/*
 * Stands in for MPAndroidChart 2.x's com.github.mikephil.charting.charts.LineChart: a View that draws
 * each data set of its LineData as a line over the x labels, measured against the left or right YAxis,
 * with axis labels from the axes' YAxisValueFormatters, point values from the sets' ValueFormatters, a
 * legend of the sets' labels and the description; with no data it shows the no-data text.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Has no touch handling, while the library's charts by default let the user drag, pinch-zoom and
 * highlight values.
 */
public class LineChart extends View {

    private static final int LABEL_COUNT = 6;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final DecimalFormat mDefaultFormat = new DecimalFormat("###,###,##0.#");
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private LineData mData;
    private String mNoDataText = "No chart data available.";
    private String mDescription = "Description";

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(10f * mDensity);
        mTextPaint.setColor(Color.BLACK);
        mLinePaint.setStrokeWidth(mDensity);
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setData(LineData data) {
        mData = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 8f * mDensity;
        float lineHeight = mTextPaint.getTextSize() + pad / 2;
        if (mData == null || mData.getDataSets().isEmpty()) {
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mTextPaint);
            return;
        }

        float[] left = range(mAxisLeft, YAxis.AxisDependency.LEFT);
        float[] right = range(mAxisRight, YAxis.AxisDependency.RIGHT);
        float offsetLeft = pad + (mAxisLeft.isEnabled() ? widestLabel(mAxisLeft, left) : 0);
        float offsetRight = pad + (mAxisRight.isEnabled() ? widestLabel(mAxisRight, right) : 0);
        mViewPortHandler.setChartDimens(getWidth(), getHeight(), offsetLeft, pad, offsetRight, 2 * lineHeight + pad);
        RectF content = mViewPortHandler.getContentRect();

        drawYAxis(canvas, mAxisLeft, left, content, content.left - pad / 2, Paint.Align.RIGHT);
        drawYAxis(canvas, mAxisRight, right, content, content.right + pad / 2, Paint.Align.LEFT);
        // X labels always go below the content area, and the XAxis position is never read; in the
        // library the x axis defaults to the top.
        drawXLabels(canvas, content, content.bottom + lineHeight);

        for (int i = 0; i < mData.getDataSets().size(); i++) {
            LineDataSet set = mData.getDataSets().get(i);
            float[] r = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? left : right;
            drawDataSet(canvas, set, i, r, content);
        }
        drawLegendAndDescription(canvas, getHeight() - pad / 2);
    }

    /** The shown range of one axis, from its settings and the values of the sets measured against it. */
    private float[] range(YAxis axis, YAxis.AxisDependency dependency) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (LineDataSet set : mData.getDataSets()) {
            if (set.getAxisDependency() != dependency) {
                continue;
            }
            for (Entry e : set.getYVals()) {
                min = Math.min(min, e.getVal());
                max = Math.max(max, e.getVal());
            }
        }
        if (min > max) {
            min = 0f;
            max = 1f;
        }
        // The shown range runs exactly from the data's (or the set) minimum to its maximum; the
        // library's YAxis also adds space beyond the data, 10% of the range by default.
        float axisMin = axis.getAxisMinimum(min);
        float axisMax = axis.getAxisMaximum(max);
        if (axisMax <= axisMin) {
            axisMax = axisMin + 1f;
        }
        return new float[]{axisMin, axisMax};
    }

    private String axisLabel(YAxis axis, float value) {
        return axis.getValueFormatter() != null
                ? axis.getValueFormatter().getFormattedValue(value, axis) : mDefaultFormat.format(value);
    }

    private float widestLabel(YAxis axis, float[] r) {
        float widest = 0f;
        for (int i = 0; i < LABEL_COUNT; i++) {
            widest = Math.max(widest, mTextPaint.measureText(axisLabel(axis, labelValue(r, i))));
        }
        return widest;
    }

    private float labelValue(float[] r, int i) {
        // Splits the range into five equal steps from its minimum to its maximum; the library
        // instead rounds the label interval to a readable number, so its labels can differ from
        // these.
        return r[0] + (r[1] - r[0]) * i / (LABEL_COUNT - 1);
    }

    private float yPixel(float value, float[] r, RectF content) {
        return content.bottom - (value - r[0]) / (r[1] - r[0]) * content.height();
    }

    private float xPixel(int index, RectF content) {
        int count = mData.getXVals().length;
        return count <= 1 ? content.centerX() : content.left + content.width() * index / (count - 1);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] r, RectF content, float x, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        mTextPaint.setTextAlign(align);
        mLinePaint.setColor(Color.GRAY);
        float lineX = align == Paint.Align.RIGHT ? content.left : content.right;
        canvas.drawLine(lineX, content.top, lineX, content.bottom, mLinePaint);
        for (int i = 0; i < LABEL_COUNT; i++) {
            float value = labelValue(r, i);
            float y = yPixel(value, r, content);
            if (axis.isDrawGridLinesEnabled()) {
                mLinePaint.setColor(Color.LTGRAY);
                canvas.drawLine(content.left, y, content.right, y, mLinePaint);
            }
            canvas.drawText(axisLabel(axis, value), x, y + mTextPaint.getTextSize() / 3, mTextPaint);
        }
    }

    private void drawXLabels(Canvas canvas, RectF content, float y) {
        String[] xVals = mData.getXVals();
        mLinePaint.setColor(Color.GRAY);
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, mLinePaint);
        if (xVals.length == 0) {
            return;
        }
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float widest = 0f;
        for (String xVal : xVals) {
            widest = Math.max(widest, mTextPaint.measureText(xVal));
        }
        // Skips labels so that the shown ones do not overlap.
        int step = Math.max(1, (int) Math.ceil((widest * 1.2f) * xVals.length / Math.max(1f, content.width())));
        for (int i = 0; i < xVals.length; i += step) {
            canvas.drawText(xVals[i], xPixel(i, content), y, mTextPaint);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, int index, float[] r, RectF content) {
        Path path = new Path();
        for (int i = 0; i < set.getYVals().size(); i++) {
            Entry e = set.getYVals().get(i);
            float x = xPixel(e.getXIndex(), content);
            float y = yPixel(e.getVal(), r, content);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(set.getColor());
        canvas.drawPath(path, mLinePaint);
        mLinePaint.setStyle(Paint.Style.FILL);

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float radius = set.getCircleSize() * mDensity;
        for (int i = 0; i < set.getYVals().size(); i++) {
            Entry e = set.getYVals().get(i);
            float x = xPixel(e.getXIndex(), content);
            float y = yPixel(e.getVal(), r, content);
            if (set.isDrawCirclesEnabled()) {
                mLinePaint.setColor(set.getCircleColor(i));
                canvas.drawCircle(x, y, radius, mLinePaint);
                if (set.isDrawCircleHoleEnabled()) {
                    mLinePaint.setColor(set.getCircleColorHole());
                    canvas.drawCircle(x, y, radius / 2, mLinePaint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                String text = set.getValueFormatter() != null
                        ? set.getValueFormatter().getFormattedValue(e.getVal(), e, index, mViewPortHandler)
                        : mDefaultFormat.format(e.getVal());
                canvas.drawText(text, x, y - radius - mDensity * 2, mTextPaint);
            }
        }
    }

    private void drawLegendAndDescription(Canvas canvas, float y) {
        float box = mTextPaint.getTextSize();
        float x = 8f * mDensity;
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        for (LineDataSet set : mData.getDataSets()) {
            mLinePaint.setColor(set.getColor());
            canvas.drawRect(x, y - box, x + box, y, mLinePaint);
            x += box * 1.5f;
            canvas.drawText(set.getLabel(), x, y, mTextPaint);
            x += mTextPaint.measureText(set.getLabel()) + box;
        }
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(mDescription, getWidth() - 8f * mDensity, y, mTextPaint);
    }
}
