// Stand-in for Simple Voice Chat's API (not its code): the voice chat's OpenAL context was created on a device.
package de.maxhenkel.voicechat.api.events;

public record CreateOpenALContextEvent(long getContext, long getDevice) {
}
