// Stand-in for Simple Voice Chat's API (not its code): a frame of the client's own microphone audio.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

public record ClientSoundEvent(VoicechatClientApi getVoicechat, short[] getRawAudio) {
}
