// Stand-in for Simple Voice Chat's API (not its code): audio of a channel was queued on an OpenAL source, at a position or none.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Position;

public record OpenALSoundEvent(UUID getChannelId, Position getPosition, int getSource) {
}
