/*
 * Defines a Java Flight Recorder event for aurora profiling. Its package-private fields are filled
 * by code in this package before the event is committed. Stack traces are turned off, so no call
 * stack is captured with each event.
 */
package org.belnedex.dsurround.profiling;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * An aurora's shape and how much of the screen it covered, measured where it
 * is drawn.
 */
@Name("dsurround.Aurora")
@Label("Aurora")
@Category("Dynamic Surroundings")
@Description("The classic aurora's shape and how much of the screen it covered over a second")
@StackTrace(false)
public final class AuroraEvent extends Event {

    @Label("Frames")
    @Description("Frames it was drawn in")
    int frames;

    @Label("Bands")
    @Description("Curtains, side by side (1 to 3)")
    int bands;

    @Label("Distance")
    @Description("How far its path is from the viewer, in sky units (1.5 to 4)")
    float distance;

    @Label("Length")
    @Description("How long its path is, in sky units (6 to 10)")
    float length;

    @Label("Altitude")
    @Description("How high its lower edge is, in sky units (0.8 to 1.2)")
    float altitude;

    @Label("Height")
    @Description("How tall the first curtain is, in sky units (0.8 to 1.4)")
    float height;

    @Label("Heading")
    @Description("Which way it lies, in degrees from north")
    float heading;

    /**
     * Like pixels, this is averaged over the frames counted in the frames field.
     */
    @Label("Strength")
    @Description("How strongly it was drawn, 0 to 1 (the shader's alpha), mean of the frames")
    float strength;

    @Label("Pixels")
    @Description("Pixels its quads covered a frame, mean, counted as often as bands overlap")
    double pixels;

    /**
     * The pixel count divided by the screen's pixel count, so overlap can push it past 1. For
     * example, two bands that each cover 60% of the screen in the same place give 1.2.
     */
    @Label("Screen Share")
    @Description("Pixels as a share of the screen's; more than 1 where bands overlap")
    double screenShare;
}
