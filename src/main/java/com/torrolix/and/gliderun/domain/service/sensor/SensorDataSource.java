/*
 * Step-count contract: current steps and a step goal, each with an editable flag, plus presence
 * and an on-off switch for step monitoring.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

public interface SensorDataSource {
	int getStepGoal();

	boolean hasStepMonitor();

	boolean isStepMonitorEnabled();

	void setStepMonitorEnabled(boolean available);

	void setSteps(int value);

	void setStepGoal(int threshold);

	boolean isStepsEditable();

	boolean isStepGoalEditable();

	long getSteps();

}
