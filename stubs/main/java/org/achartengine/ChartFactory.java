// Stand-in for the achartengine chart library, written from this app's callers
// (F_LogGraph, F_RealGraph); it is not the library itself.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Builds chart views. */
public class ChartFactory {
	private ChartFactory() {
	}

	/** A view that draws every series of the dataset as a line, styled by the renderer. */
	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}
}
