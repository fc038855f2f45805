// Stand-in for Minecraft (not its code): an immutable 3D vector.
package net.minecraft.world.phys;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double x() {
        return this.x;
    }

    public double y() {
        return this.y;
    }

    public double z() {
        return this.z;
    }

    public Vec3 add(final double dx, final double dy, final double dz) {
        return new Vec3(this.x + dx, this.y + dy, this.z + dz);
    }

    public Vec3 add(final Vec3 other) {
        return add(other.x, other.y, other.z);
    }

    public Vec3 subtract(final Vec3 other) {
        return add(-other.x, -other.y, -other.z);
    }

    public Vec3 scale(final double factor) {
        return new Vec3(this.x * factor, this.y * factor, this.z * factor);
    }

    public double distanceToSqr(final double x, final double y, final double z) {
        final double dx = x - this.x, dy = y - this.y, dz = z - this.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(final Vec3 other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceTo(final Vec3 other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double length() {
        return Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    }

    @Override
    public boolean equals(final Object other) {
        // Compares with ==, where the game uses Double.compare: here 0.0 and -0.0 count as equal
        // though their hash codes differ, and a vector holding NaN never equals itself.
        return other instanceof Vec3 v && v.x == this.x && v.y == this.y && v.z == this.z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.x) * 961 + Double.hashCode(this.y) * 31 + Double.hashCode(this.z);
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}
