/*
 * A Java Flight Recorder event for one client handler's run in one client tick, with no stack
 * trace captured. It records the world's game time, the handler's name, how long the run took and
 * whether it finished.
 */
package org.belnedex.dsurround.profiling;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;
import jdk.jfr.Timespan;

@Name("dsurround.HandlerTick")
@Label("Handler Tick")
@Category("Dynamic Surroundings")
@Description("How long one Dynamic Surroundings client handler took in one client tick")
@StackTrace(false)
public final class HandlerTickEvent extends Event {

	@Label("Tick")
	@Description("The world's game time of the tick")
	long tick;

	@Label("Handler")
	String handler;

	@Label("Time")
	@Timespan
	long time;

	@Label("Ran")
	@Description("Whether the handler ran through; false when it failed part way")
	boolean ran;
}
