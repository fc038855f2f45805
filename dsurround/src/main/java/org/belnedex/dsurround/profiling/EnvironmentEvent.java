/*
 * Records the profiling environment as a Java Flight Recorder event. The write method copies each
 * scalar value of a ProfileEnvironment into a new event and commits it, so one call yields one
 * event. The record's feature list has no field here and is left out.
 */
package org.belnedex.dsurround.profiling;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;

/**
 * The GPU, settings and versions a profile was recorded with.
 */
@Name("dsurround.Environment")
@Label("Environment")
@Category("Dynamic Surroundings")
@Description("The graphics card, settings and versions a Dynamic Surroundings profile was recorded with")
public final class EnvironmentEvent extends Event {

    /**
     * Package-private, so only classes in this package can emit it. Each call builds a fresh event
     * rather than reusing one.
     */
    static void write(final ProfileEnvironment environment) {
        final EnvironmentEvent event = new EnvironmentEvent();
        event.mod = environment.mod();
        event.mods = environment.mods();
        event.gpu = environment.gpu();
        event.gpuVendor = environment.gpuVendor();
        event.gpuType = environment.gpuType();
        event.driver = environment.driver();
        event.backend = environment.backend();
        event.graphics = environment.graphics();
        event.shaderPack = environment.shaderPack();
        event.renderDistance = environment.renderDistance();
        event.width = environment.width();
        event.height = environment.height();
        event.frameRateLimit = environment.frameRateLimit();
        event.vsync = environment.vsync();
        event.devRun = environment.devRun();
        event.java = environment.java();
        event.os = environment.os();
        // Commit writes the event only while a recording has it enabled; otherwise the copied
        // values are dropped.
        event.commit();
    }

    /**
     * Branding followed by the loader in parentheses, Fabric or NeoForge, as
     * ProfileEnvironment.capture formats it.
     */
    @Label("Mod")
    String mod;

    @Label("Mods installed")
    int mods;

    @Label("GPU")
    String gpu;

    @Label("GPU vendor")
    String gpuVendor;

    /**
     * ProfileEnvironment.capture always passes an empty string here.
     */
    @Label("GPU type")
    String gpuType;

    @Label("Driver")
    String driver;

    @Label("Backend")
    String backend;

    /**
     * The graphics preset name joined with the improved transparency toggle, on or off, in one
     * string.
     */
    @Label("Graphics")
    String graphics;

    /**
     * True when Iris reports a shader pack in use.
     */
    @Label("Shader pack")
    boolean shaderPack;

    @Label("Render distance")
    int renderDistance;

    @Label("Width")
    @Description("The frame's width in pixels, as drawn")
    int width;

    @Label("Height")
    @Description("The frame's height in pixels, as drawn")
    int height;

    @Label("Frame rate limit")
    @Description("The frame rate limit setting; 260 is unlimited")
    int frameRateLimit;

    @Label("VSync")
    boolean vsync;

    @Label("Development run")
    @Description("The development environment's run config the game was started with (the potato ones stand in for a low-end PC); empty for a player's game")
    String devRun;

    /**
     * The Java version with its vendor in parentheses.
     */
    @Label("Java")
    String java;

    @Label("Operating system")
    String os;
}
