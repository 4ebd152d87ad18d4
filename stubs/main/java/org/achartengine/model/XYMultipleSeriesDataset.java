// Stand-in for the achartengine chart library, written from this app's callers
// (F_LogGraph, F_RealGraph); it is not the library itself.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series one chart shows. */
public class XYMultipleSeriesDataset {
	private final List<XYSeries> series = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries s) {
		series.add(s);
	}

	public synchronized int getSeriesCount() {
		return series.size();
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return series.get(index);
	}
}
