/*
 * Stand-in for AChartEngine, a renderer that no registry here serves (the app used a modified
 * build of it). It keeps the data and settings it is given and draws only a plain box. Written
 * from the callers in this project.
 */
package org.achartengine.chart;

/** The shape drawn at each point of a series. */
public enum PointStyle {
	POINT, CIRCLE, DIAMOND
}
