package org.belnedex.dsurround.config.biome.biometraits;

/**
 * What a biome's definition file says it generates.
 *
 * @param trees   the expected trees per chunk; {@code NaN} when a placement cannot be read
 * @param aquatic whether it spawns water creatures or grows seagrass or kelp
 */
public record BiomeDefinition(float trees, boolean aquatic) {
}
