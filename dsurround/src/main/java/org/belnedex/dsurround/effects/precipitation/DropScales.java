package org.belnedex.dsurround.effects.precipitation;

/**
 * How large the rain drops and the snowflakes are drawn, as factors of their usual size.
 */
public record DropScales(float rain, float snow) {
}
