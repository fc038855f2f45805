// Stand-in for Simple Voice Chat's API (not its code): a channel played at a place; plays nothing, keeps what it was given.
package de.maxhenkel.voicechat.api.audiochannel;

import java.util.ArrayList;
import java.util.List;

import de.maxhenkel.voicechat.api.Position;

public class ClientLocationalAudioChannel {
    private final List<short[]> played = new ArrayList<>();
    private Position location;

    public ClientLocationalAudioChannel(final Position location) {
        this.location = location;
    }

    public Position getLocation() {
        return this.location;
    }

    public void setLocation(final Position location) {
        this.location = location;
    }

    public void play(final short[] audio) {
        this.played.add(audio);
    }

    public List<short[]> getPlayed() {
        return this.played;
    }
}
