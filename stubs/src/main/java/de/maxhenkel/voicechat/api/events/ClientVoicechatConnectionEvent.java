// Stand-in for Simple Voice Chat's API (not its code): the client connected to or left the voice chat.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

public record ClientVoicechatConnectionEvent(VoicechatClientApi getVoicechat, boolean isConnected) {
}
