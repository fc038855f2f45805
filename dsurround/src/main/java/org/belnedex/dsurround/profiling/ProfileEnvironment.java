package org.belnedex.dsurround.profiling;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.architectury.platform.Platform;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import org.belnedex.dsurround.Configuration;
import org.belnedex.dsurround.lib.compat.IrisCompat;
import org.belnedex.dsurround.lib.di.ContainerManager;
import org.belnedex.dsurround.lib.platform.ModInformation;

/**
 * The GPU, settings and versions a profile was recorded on.
 *
 * @param devRun the development environment's run config the game was started
 *               with, read from the {@code dsurround.devRun} system property;
 *               empty when the property is not set
 */
record ProfileEnvironment(
        String mod,
        int mods,
        String gpu,
        String gpuVendor,
        String gpuType,
        String driver,
        String backend,
        String graphics,
        boolean shaderPack,
        int renderDistance,
        int width,
        int height,
        int frameRateLimit,
        boolean vsync,
        String devRun,
        String java,
        String os,
        List<ProfileFeature> features) {

    /** The run config property the development environment sets — see {@link #devRun()}. */
    static final String DEV_RUN_PROPERTY = "dsurround.devRun";

    /** Reads the environment off the running client. */
    static ProfileEnvironment capture() {
        // Reads live client state, so it needs the window and the GPU device to exist already.
        final Minecraft mc = Minecraft.getInstance();
        final Options options = mc.options;
        final Window window = mc.getWindow();

        final GpuDevice device = RenderSystem.getDevice();
        // Any loader that is not Fabric is reported as NeoForge.
        final String loader = Platform.isFabric() ? "Fabric" : "NeoForge";

        // The arguments follow the order of the record's components; reorder the two together.
        return new ProfileEnvironment(
                "%s (%s)".formatted(ContainerManager.resolve(ModInformation.class).getBranding(), loader),
                Platform.getMods().size(),
                device.getRenderer(),
                device.getVendor(),
                "", // GPU type is left empty
                device.getVersion(),
                device.getBackendName(),
                "%s, improved transparency %s".formatted(
                        options.graphicsPreset().get().getSerializedName(),
                        options.improvedTransparency().get() ? "on" : "off"),
                IrisCompat.isShaderPackInUse(),
                options.getEffectiveRenderDistance(),
                window.getWidth(),
                window.getHeight(),
                options.framerateLimit().get(),
                options.enableVsync().get(),
                Objects.requireNonNullElse(System.getProperty(DEV_RUN_PROPERTY), ""),
                javaRuntime(),
                operatingSystem(),
                ProfileFeature.capture(ContainerManager.resolve(Configuration.class)));
    }

    /** The Java version and vendor, e.g. "21.0.7 (Microsoft)". */
    static String javaRuntime() {
        // A missing property is formatted as the word "null" rather than failing.
        return "%s (%s)".formatted(System.getProperty("java.version"), System.getProperty("java.vendor"));
    }

    /** The OS name, version and architecture, e.g. "Windows 10 10.0 amd64". */
    static String operatingSystem() {
        return "%s %s %s".formatted(
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("os.arch"));
    }
}
