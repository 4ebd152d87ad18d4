// Stand-in for the achartengine chart library, written from this app's callers
// (F_LogGraph, F_RealGraph); it is not the library itself.
package org.achartengine.chart;

/** How a series marks its data points. */
public enum PointStyle {
	CIRCLE
}
