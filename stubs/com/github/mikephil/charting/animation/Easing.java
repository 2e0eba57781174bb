/*
 * Stand-in for MPAndroidChart 3.0.x, a renderer that no registry here serves. A chart keeps the
 * data, axes and settings it is given, so that they can be read back, and draws only a plain box.
 * Written from the callers in this project.
 */
package com.github.mikephil.charting.animation;

public class Easing {

	public enum EasingOption {
		Linear, EaseInOutQuad
	}
}
