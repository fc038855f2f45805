package org.belnedex.dsurround.profiling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.belnedex.dsurround.lib.config.ConfigElement;
import org.belnedex.dsurround.lib.config.ConfigurationData;
import org.belnedex.dsurround.lib.platform.FeatureConflict;
import org.belnedex.dsurround.lib.platform.KnownMod;
import org.belnedex.dsurround.mixinutils.OptionalHook;

/**
 * One feature and where it stands: an optional hook, a conflict with another mod, or a config
 * setting.
 *
 * @param kind the group it belongs to: {@link #HOOK}, {@link #CONFLICT} or {@link #SETTING}
 * @param name the config field path, or the hook's or conflict's enum name
 * @param state the value as it stands now
 * @param usual whether the hook applied, the conflict is not blocking, or the setting is at its default
 */
record ProfileFeature(String kind, String name, String state, boolean usual) {

	static final String HOOK = "hook";
	static final String CONFLICT = "conflict";
	static final String SETTING = "setting";

	/**
	 * Builds the feature list from the optional hooks, the known conflicts and the config spec.
	 *
	 * @param config the configuration to read the settings from
	 * @param hooks the status each optional hook finished with
	 * @param blocking the mod each conflict blocked, when one is blocking it
	 */
	static List<ProfileFeature> of(final ConfigurationData config,
		final Function<OptionalHook, OptionalHook.Status> hooks,
		final Function<FeatureConflict, Optional<String>> blocking) {
		// Hooks come first, then conflicts, then settings in spec order, giving one entry per enum
		// constant or setting value.
		final var result = new ArrayList<ProfileFeature>();

		// What each optional hook finished with, so a mixin failing to apply is visible.
		for (final var hook : OptionalHook.values()) {
			final var status = hooks.apply(hook);
			result.add(new ProfileFeature(HOOK,
				hook.name(),
				status.name(),
				status == OptionalHook.Status.APPLIED));
		}

		// Features switched off because another mod is installed.
		for (final var conflict : FeatureConflict.values()) {
			// An empty result means nothing blocks the feature: state "on" and usual true. A mod
			// id "x" gives "off (x installed)".
			final var mod = blocking.apply(conflict);
			result.add(new ProfileFeature(CONFLICT,
				conflict.name(),
				mod.map(id -> "off (%s installed)".formatted(id)).orElse("on"),
				mod.isEmpty()));
		}

		// The config object is the instance for top-level fields, and the empty prefix leaves
		// their names bare.
		settings(config.getSpecification(), config, "", result);
		return result;
	}

	/**
	 * Captured from the current hook statuses and the mods installed right now.
	 */
	static List<ProfileFeature> capture(final ConfigurationData config) {
		// A conflict blocks only when it names a mod and that mod is installed; otherwise it reads
		// "on".
		return of(config, OptionalHook::status, conflict -> conflict.blockingMod().flatMap(KnownMod::installedId));
	}

	private static void settings(final Collection<ConfigElement<?>> elements,
		final Object instance,
		final String prefix,
		final List<ProfileFeature> result) {
		for (final var element : elements) {
			// A child "b" of group "a" becomes "a.b", and nested groups chain further, as in
			// "a.b.c".
			final var name = prefix + element.fieldName();

			// Groups are walked into, their children named with the group's path as a prefix.
			// String values are left out.
			if (element instanceof final ConfigElement.PropertyGroup group) {
				// Children are read from the group's own instance, not the parent's.
				settings(group.getChildren(), group.getInstance(instance), name + ".", result);
			} else if (element instanceof final ConfigElement.PropertyValue<?> value && !(element instanceof ConfigElement.StringValue)) {
				final var current = value.getValue(instance);
				result.add(new ProfileFeature(SETTING,
					name,
					String.valueOf(current),
					Objects.equals(current, value.defaultValue())));
			}
		}
	}
}
