package org.belnedex.dsurround.effects.groundfog;

import net.minecraft.util.Mth;

/**
 * The factors that thin the ground fog, and the one multiplier they make together. All of them
 * are pure functions of the numbers passed in.
 */
public final class GroundFogConditions {

	/*
	 * Day ticks over which the fog burns off, from full down to DAYTIME.
	 */
	static final int BURNS_OFF_FROM = 1000;
	static final int BURNED_OFF_AT = 3000;

	/* ...and over which it gathers again, from DAYTIME back up to full. */
	static final int GATHERS_FROM = 11000;
	static final int GATHERED_AT = 13000;

	/* what is left of the fog through the day; night runs at a flat 1. */
	static final float DAYTIME = 0.35F;

	/*
	 * The wind range over which the fog thins, from nothing lost up to only WINDIEST left.
	 */
	static final float WIND_THINS_FROM = 60F;
	static final float WIND_THINS_TO = 200F;

	/* what the strongest wind leaves of the fog. */
	static final float WINDIEST = 0.3F;

	/* not a fade out, just breaking up: full rain takes this share away and leaves the rest. */
	static final float RAIN_BREAKS_UP = 0.6F;

	private GroundFogConditions() {
	}

	/**
	 * How much of the night's fill is there, from the world's time of day.
	 *
	 * @param dayTime world time in ticks
	 * @return a 1 to DAYTIME multiplier
	 */
	public static float timeOfDay(final long dayTime) {
		// floorMod keeps negative times within 0 to 23999, so the int cast cannot overflow; -1000
		// maps to 23000, which is night and full fog.
		final var time = (int) Math.floorMod(dayTime, 24000L);
		if (time < BURNS_OFF_FROM || time >= GATHERED_AT)
			return 1F;
		// Tick 2000 is halfway through the burn-off and gives 0.675.
		if (time < BURNED_OFF_AT)
			return Mth.lerp(ease((time - BURNS_OFF_FROM) / (float) (BURNED_OFF_AT - BURNS_OFF_FROM)), 1F, DAYTIME);
		if (time < GATHERS_FROM)
			return DAYTIME;
		return Mth.lerp(ease((time - GATHERS_FROM) / (float) (GATHERED_AT - GATHERS_FROM)), DAYTIME, 1F);
	}

	/**
	 * How much of the ground fog survives the wind.
	 *
	 * @param windPercent wind strength
	 * @return a WINDIEST to 1 multiplier
	 */
	public static float wind(final float windPercent) {
		// Clamped so that wind below 60 loses nothing and wind above 200 leaves WINDIEST; 130
		// gives t 0.5 and a multiplier of 0.65.
		final var t = Mth.clamp((windPercent - WIND_THINS_FROM) / (WIND_THINS_TO - WIND_THINS_FROM), 0F, 1F);
		return Mth.lerp(ease(t), 1F, WINDIEST);
	}

	/**
	 * How much of the ground fog survives the rain.
	 *
	 * @param rainLevel rain level, 0 to 1
	 * @return a (1 - RAIN_BREAKS_UP) to 1 multiplier
	 */
	public static float rain(final float rainLevel) {
		return 1F - RAIN_BREAKS_UP * Mth.clamp(rainLevel, 0F, 1F);
	}

	/**
	 * The full multiplier a cell gets.
	 *
	 * @param dayTime world time
	 * @param windPercent wind strength
	 * @param rainLevel rain level
	 * @param exposure the cell's exposure, 0 to 1
	 * @return the product of the four
	 */
	public static float strength(final long dayTime, final float windPercent, final float rainLevel, final float exposure) {
		// Zero exposure yields no fog, whatever the weather.
		return timeOfDay(dayTime) * wind(windPercent) * rain(rainLevel) * Mth.clamp(exposure, 0F, 1F);
	}

	/* smoothstep */
	private static float ease(final float t) {
		// For t from 0 to 1 this stays within 0 to 1 with flat ends, so each fade starts and stops
		// without a jump.
		return t * t * (3F - 2F * t);
	}

}
