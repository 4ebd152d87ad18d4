// Stand-in for the achartengine chart library, written from this app's callers
// (F_LogGraph, F_RealGraph); it is not the library itself.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;
import java.util.Map;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A line chart view: margins, grid, axes, labels, then each series as a polyline with its fills
 * and point marks. Series i is drawn with series renderer i; a series without a renderer is not
 * drawn.
 */
public class GraphicalView extends View {
	private static final int AXES_COLOR = Color.LTGRAY;
	private static final float TOUCH_RADIUS = 30;

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean touched;
	private float touchX;
	private float touchY;

	/**
	 * Package-private here and built straight from the dataset and renderer, whereas
	 * achartengine's public GraphicalView constructor takes a chart object.
	 */
	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/**
	 * The data point nearest (on screen) to the last touch, or null when the view was never
	 * touched or no point lies within TOUCH_RADIUS of the touch.
	 */
	public SeriesSelection getCurrentSeriesAndPoint() {
		if (!touched) {
			return null;
		}
		Frame f = new Frame();
		SeriesSelection best = null;
		double bestDist = TOUCH_RADIUS * TOUCH_RADIUS;
		int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
		for (int si = 0; si < count; si++) {
			XYSeries s = dataset.getSeriesAt(si);
			for (int pi = 0; pi < s.getItemCount(); pi++) {
				double x = s.getX(pi);
				double y = s.getY(pi);
				double dx = f.sx(x) - touchX;
				double dy = f.sy(y) - touchY;
				double dist = dx * dx + dy * dy;
				if (dist < bestDist) {
					bestDist = dist;
					// This selection carries only the series index and the y value, whereas the
					// library's SeriesSelection also gives the point index and the x value.
					best = new SeriesSelection(si, y);
				}
			}
		}
		return best;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// This only records where the touch was and then defers to View, so the view never pans or
		// zooms; the library's view does both on touch when the renderer enables them.
		touched = true;
		touchX = event.getX();
		touchY = event.getY();
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Frame f = new Frame();
		int w = getWidth();
		int h = getHeight();
		if (f.right <= f.left || f.bottom <= f.top) {
			return;
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(renderer.getMarginsColor());
		canvas.drawRect(0, 0, w, f.top, paint);
		canvas.drawRect(0, f.bottom, w, h, paint);
		canvas.drawRect(0, f.top, f.left, f.bottom, paint);
		canvas.drawRect(f.right, f.top, w, f.bottom, paint);

		drawYLabelsAndGrid(canvas, f);
		drawXLabelsAndGrid(canvas, f);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1f);
		paint.setColor(AXES_COLOR);
		canvas.drawLine(f.left, f.top, f.left, f.bottom, paint);
		canvas.drawLine(f.left, f.bottom, f.right, f.bottom, paint);

		canvas.save();
		canvas.clipRect(f.left, f.top, f.right, f.bottom);
		int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
		for (int i = 0; i < count; i++) {
			drawSeries(canvas, f, dataset.getSeriesAt(i), renderer.getSeriesRendererAt(i));
		}
		canvas.restore();
	}

	private void drawYLabelsAndGrid(Canvas canvas, Frame f) {
		int n = renderer.getYLabels();
		if (n <= 0) {
			return;
		}
		float size = renderer.getLabelsTextSize();
		double step = n > 1 ? (f.maxY - f.minY) / (n - 1) : 0;
		Paint.Align align = renderer.getYLabelsAlign();
		float pad = renderer.getYLabelsPadding();
		float tx = align == Paint.Align.RIGHT ? f.left - pad : align == Paint.Align.LEFT ? pad : f.left / 2f;
		for (int i = 0; i < n; i++) {
			double v = f.minY + i * step;
			float y = f.sy(v);
			if (renderer.isShowGridY()) {
				gridLine(canvas, f.left, y, f.right, y);
			}
			if (renderer.isShowLabels()) {
				label(canvas, format(v, step), tx, y + size / 3f - renderer.getYLabelsVerticalPadding(), align);
			}
		}
	}

	private void drawXLabelsAndGrid(Canvas canvas, Frame f) {
		float ty = f.bottom + renderer.getLabelsTextSize() * 1.1f;
		Paint.Align align = renderer.getXLabelsAlign();
		int n = renderer.getXLabels();
		if (n > 0) {
			double step = n > 1 ? (f.maxX - f.minX) / (n - 1) : 0;
			for (int i = 0; i < n; i++) {
				double v = f.minX + i * step;
				xMark(canvas, f, v, format(v, step), ty, align);
			}
		}
		for (Map.Entry<Double, String> e : renderer.getXTextLabels().entrySet()) {
			double v = e.getKey();
			if (v >= f.minX && v <= f.maxX) {
				xMark(canvas, f, v, e.getValue(), ty, align);
			}
		}
	}

	private void xMark(Canvas canvas, Frame f, double v, String text, float ty, Paint.Align align) {
		float x = f.sx(v);
		if (renderer.isShowGridX()) {
			gridLine(canvas, x, f.top, x, f.bottom);
		}
		if (renderer.isShowLabels() && text != null) {
			label(canvas, text, x, ty, align);
		}
	}

	private void gridLine(Canvas canvas, float x1, float y1, float x2, float y2) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1f);
		paint.setColor(renderer.getGridColor());
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	private void label(Canvas canvas, String text, float x, float y, Paint.Align align) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(renderer.getLabelsColor());
		paint.setTextSize(renderer.getLabelsTextSize());
		paint.setTextAlign(align);
		canvas.drawText(text, x, y, paint);
	}

	private void drawSeries(Canvas canvas, Frame f, XYSeries s, XYSeriesRenderer r) {
		int n = s.getItemCount();
		if (n == 0) {
			return;
		}
		Path line = new Path();
		for (int i = 0; i < n; i++) {
			float x = f.sx(s.getX(i));
			float y = f.sy(s.getY(i));
			if (i == 0) {
				line.moveTo(x, y);
			} else {
				line.lineTo(x, y);
			}
		}

		if (n > 1) {
			for (XYSeriesRenderer.FillOutsideLine fill : r.getFillOutsideLine()) {
				Path area = new Path(line);
				area.lineTo(f.sx(s.getX(n - 1)), f.bottom);
				area.lineTo(f.sx(s.getX(0)), f.bottom);
				area.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(fill.getColor());
				canvas.drawPath(area, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(r.getLineWidth());
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setColor(r.getColor());
			canvas.drawPath(line, paint);
		}

		if (r.getPointStyle() == PointStyle.CIRCLE) {
			paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setStrokeWidth(1f);
			paint.setColor(r.getColor());
			for (int i = 0; i < n; i++) {
				canvas.drawCircle(f.sx(s.getX(i)), f.sy(s.getY(i)), renderer.getPointSize(), paint);
			}
		}
	}

	/** A number with as many decimals as the label step needs. */
	private static String format(double v, double step) {
		int decimals = 0;
		step = Math.abs(step);
		if (step > 0 && step < 1) {
			decimals = Math.min(6, (int) Math.ceil(-Math.log10(step)) + 1);
		} else if (step != Math.rint(step)) {
			decimals = 1;
		}
		String text = String.format(Locale.US, "%." + decimals + "f", v);
		return text.matches("-0(\\.0*)?") ? text.substring(1) : text;
	}

	/** The plot area in pixels and the value ranges it shows, for the view's current size. */
	private class Frame {
		final float left;
		final float top;
		final float right;
		final float bottom;
		final double minX;
		final double maxX;
		final double minY;
		final double maxY;

		Frame() {
			int[] m = renderer.getMargins();
			left = margin(m, 1);
			top = margin(m, 0);
			right = getWidth() - margin(m, 3);
			boolean xLabels = renderer.isShowLabels()
					&& (renderer.getXLabels() > 0 || !renderer.getXTextLabels().isEmpty());
			bottom = getHeight() - margin(m, 2) - (xLabels ? renderer.getLabelsTextSize() * 1.5f : 0f);

			double dMinX = Double.MAX_VALUE;
			double dMaxX = -Double.MAX_VALUE;
			double dMinY = Double.MAX_VALUE;
			double dMaxY = -Double.MAX_VALUE;
			for (int i = 0; i < dataset.getSeriesCount(); i++) {
				XYSeries s = dataset.getSeriesAt(i);
				if (s.getItemCount() > 0) {
					dMinX = Math.min(dMinX, s.getMinX());
					dMaxX = Math.max(dMaxX, s.getMaxX());
					dMinY = Math.min(dMinY, s.getMinY());
					dMaxY = Math.max(dMaxY, s.getMaxY());
				}
			}
			boolean noData = dMinX > dMaxX;
			double x0 = pick(renderer.getXAxisMin(), noData ? 0 : dMinX);
			double x1 = pick(renderer.getXAxisMax(), noData ? 1 : dMaxX);
			double y0 = pick(renderer.getYAxisMin(), noData ? 0 : dMinY);
			double y1 = pick(renderer.getYAxisMax(), noData ? 1 : dMaxY);
			minX = x0;
			maxX = x1 > x0 ? x1 : x0 + 1;
			minY = y0;
			maxY = y1 > y0 ? y1 : y0 + 1;
		}

		float sx(double x) {
			return (float) (left + (x - minX) / (maxX - minX) * (right - left));
		}

		float sy(double y) {
			return (float) (bottom - (y - minY) / (maxY - minY) * (bottom - top));
		}
	}

	private static float margin(int[] m, int i) {
		return m != null && i < m.length ? m[i] : 0;
	}

	private static double pick(double set, double fromData) {
		return Double.isNaN(set) ? fromData : set;
	}
}
