// Stand-in for Minecraft (not its code): the six directions.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0, Axis.Y, AxisDirection.NEGATIVE, -1),
    UP(0, 1, 0, Axis.Y, AxisDirection.POSITIVE, -1),
    NORTH(0, 0, -1, Axis.Z, AxisDirection.NEGATIVE, 2),
    SOUTH(0, 0, 1, Axis.Z, AxisDirection.POSITIVE, 0),
    WEST(-1, 0, 0, Axis.X, AxisDirection.NEGATIVE, 1),
    EAST(1, 0, 0, Axis.X, AxisDirection.POSITIVE, 3);

    private static final Direction[] BY_2D = { SOUTH, WEST, NORTH, EAST };

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final int data2d;

    Direction(final int stepX, final int stepY, final int stepZ, final Axis axis, final AxisDirection axisDirection, final int data2d) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.data2d = data2d;
    }

    public int getStepX() {
        return this.stepX;
    }

    public int getStepY() {
        return this.stepY;
    }

    public int getStepZ() {
        return this.stepZ;
    }

    public Axis getAxis() {
        return this.axis;
    }

    public AxisDirection getAxisDirection() {
        return this.axisDirection;
    }

    public Direction getOpposite() {
        return values()[ordinal() ^ 1];
    }

    public int get2DDataValue() {
        return this.data2d;
    }

    /**
     * A negative value wraps with floorMod here, so -1 gives EAST, unlike Minecraft, which takes
     * the absolute remainder and gives WEST.
     */
    public static Direction from2DDataValue(final int value) {
        return BY_2D[Math.floorMod(value, 4)];
    }

    public static Direction fromAxisAndDirection(final Axis axis, final AxisDirection direction) {
        for (final Direction d : values())
            if (d.axis == axis && d.axisDirection == direction)
                return d;
        throw new IllegalArgumentException(axis + " " + direction);
    }

    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() {
            return this != Y;
        }

        public boolean isVertical() {
            return this == Y;
        }

        public double choose(final double x, final double y, final double z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(final int step) {
            this.step = step;
        }

        public int getStep() {
            return this.step;
        }
    }
}
