// Stand-in for Simple Voice Chat's API (not its code): a plugin, which registers its event handlers.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    void registerEvents(EventRegistration registration);
}
