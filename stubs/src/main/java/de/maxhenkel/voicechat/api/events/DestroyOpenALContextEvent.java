// Stand-in for Simple Voice Chat's API (not its code): the voice chat's OpenAL context is about to go away.
package de.maxhenkel.voicechat.api.events;

public record DestroyOpenALContextEvent(long getContext) {
}
