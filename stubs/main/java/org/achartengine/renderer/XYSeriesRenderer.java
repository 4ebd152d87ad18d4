// Stand-in for the achartengine chart library, written from this app's callers
// (F_LogGraph, F_RealGraph); it is not the library itself.
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.PointStyle;

/** How one series is drawn: colour, line width, point marks and fills. */
public class XYSeriesRenderer {

	/** A filled area attached to a series line. */
	public static class FillOutsideLine {
		public enum Type {
			/** Fills the whole area below the line, down to the bottom of the plot. */
			BOUNDS_ALL
		}

		private final Type type;
		private int color = Color.argb(125, 0, 0, 200);

		public FillOutsideLine(Type type) {
			this.type = type;
		}

		public Type getType() {
			return type;
		}

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
		}
	}

	private int color = Color.BLUE;
	private float lineWidth = 1f;
	private PointStyle pointStyle;
	private boolean fillPoints;
	private float chartValuesTextSize = 10f;
	private final List<FillOutsideLine> fills = new ArrayList<FillOutsideLine>();

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	/** Null means no point marks. */
	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}

	/** Stored only: this stand-in never draws the values next to the points. */
	public void setChartValuesTextSize(float size) {
		this.chartValuesTextSize = size;
	}

	public void addFillOutsideLine(FillOutsideLine fill) {
		fills.add(fill);
	}

	public FillOutsideLine[] getFillOutsideLine() {
		return fills.toArray(new FillOutsideLine[fills.size()]);
	}
}
