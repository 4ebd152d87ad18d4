// Stand-in for the achartengine chart library, written from this app's callers
// (F_LogGraph, F_RealGraph); it is not the library itself.
package org.achartengine.model;

/** One data point picked on a chart. */
public class SeriesSelection {
	private final int seriesIndex;
	private final double value;

	public SeriesSelection(int seriesIndex, double value) {
		this.seriesIndex = seriesIndex;
		this.value = value;
	}

	public int getSeriesIndex() {
		return seriesIndex;
	}

	public double getValue() {
		return value;
	}
}
