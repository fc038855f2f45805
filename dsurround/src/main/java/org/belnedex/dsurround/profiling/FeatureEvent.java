/*
 * Writes one flight recorder event per profile feature, copying its kind, name, state and usual
 * flag, and writes nothing for an empty list. The events carry no stack trace.
 */
package org.belnedex.dsurround.profiling;

import java.util.List;

import jdk.jfr.Category;
import jdk.jfr.Description;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * One feature a profile was recorded with: an optional hook, a conflict with another mod, or a
 * setting.
 */
@Name("dsurround.Feature")
@Label("Feature")
@Category("Dynamic Surroundings")
@Description("An optional hook, mod conflict or setting of Dynamic Surroundings as it stood when the profile was recorded")
@StackTrace(false)
public final class FeatureEvent extends Event {

	static void write(final List<ProfileFeature> features) {
		for (final var feature : features) {
			final var event = new FeatureEvent();
			event.kind = feature.kind();
			event.name = feature.name();
			event.state = feature.state();
			// With usual false the feature differs from its expected state, so filtering on it
			// shows what a profile ran with beyond the defaults.
			event.usual = feature.usual();
			event.commit();
		}
	}

	@Label("Kind")
	@Description("hook, conflict or setting")
	String kind;

	@Label("Name")
	String name;

	@Label("State")
	String state;

	@Label("Usual")
	@Description("Whether the hook applied, the conflict is not blocking, or the setting is at its default")
	boolean usual;
}
