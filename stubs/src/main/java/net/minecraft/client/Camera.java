// Stand-in for Minecraft (not its code): the view, placed at the player's eyes.
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private boolean initialized;

    public void setPosition(final Vec3 position) {
        this.position = position;
        this.initialized = true;
    }

    public Vec3 getPosition() {
        return this.position;
    }

    public Vec3 position() {
        return this.position;
    }

    public Quaternionf rotation() {
        return this.rotation;
    }

    /// Where the view looks: north, turned by the rotation.
    public Vector3f getLookVector() {
        return new Vector3f(0F, 0F, -1F).rotate(this.rotation);
    }

    /// The view's left: west, turned by the rotation.
    public Vector3f leftVector() {
        return new Vector3f(-1F, 0F, 0F).rotate(this.rotation);
    }

    public boolean isInitialized() {
        return this.initialized;
    }
}
