package com.c2c;

public class DashAction {
	String name;
	String desc;
	String type;

	//
	// options that govern the operation of the action
	//

	int timeMillis;

	int stepCount;

	/**
	 * Eight entries, one per controller output.
	 */
	int[] outputActions = new int[MrlDash.OUTPUT_COUNT];

  public final static String MANUAL = "Manual Pulse";
  public final static String ON_OFF = "On/Off";
  public final static String TIMED = "Timed Pulse";
  public final static String LAUNCH = "Launch Program";
  public final static String EXTERNAL = "External";
  public final static String SEQUENCE = "Sequence";

	//
	// for type Sequence - spec the other options
	//

	public final static int MAX_STEP_COUNT = 30;

	/**
	 * Sequence steps are capped at MAX_STEP_COUNT, and unused slots stay null.
	 */
	DashAction[] sequence = new DashAction[MAX_STEP_COUNT];
}
