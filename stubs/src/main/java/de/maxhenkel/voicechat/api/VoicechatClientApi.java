// Stand-in for Simple Voice Chat's API (not its code): the client side, which keeps the channels it created.
package de.maxhenkel.voicechat.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import de.maxhenkel.voicechat.api.audiochannel.ClientLocationalAudioChannel;

public class VoicechatClientApi {
    private final List<ClientLocationalAudioChannel> channels = new ArrayList<>();

    public ClientLocationalAudioChannel createLocationalAudioChannel(final UUID id, final Position position) {
        final ClientLocationalAudioChannel channel = new ClientLocationalAudioChannel(position);
        this.channels.add(channel);
        return channel;
    }

    public Position createPosition(final double x, final double y, final double z) {
        return new Position(x, y, z);
    }

    public List<ClientLocationalAudioChannel> getChannels() {
        return this.channels;
    }
}
