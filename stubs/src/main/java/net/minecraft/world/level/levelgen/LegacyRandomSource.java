// Stand-in for Minecraft (not its code): the random source over java.util.Random's numbers, here only its
// positional factory.
package net.minecraft.world.level.levelgen;

public class LegacyRandomSource {

    public static class LegacyPositionalRandomFactory implements PositionalRandomFactory {
        /**
         * The seed is dropped here; Minecraft's factory keeps it.
         */
        public LegacyPositionalRandomFactory(final long seed) {
        }
    }
}
