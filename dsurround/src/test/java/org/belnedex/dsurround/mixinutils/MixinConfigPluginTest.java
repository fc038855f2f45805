/*
 * Feeds MixinConfigPlugin.postApply hand-built ClassNodes and checks how OptionalHook reads them.
 * A hook whose handler appears as a call in its target is APPLIED, and one whose target was
 * transformed without that call is MISSING. One whose target never passed through postApply stays
 * UNKNOWN, and only MISSING hooks reach the check's exception and the conflicts command's output.
 */
package org.belnedex.dsurround.mixinutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import net.minecraft.network.chat.Component;

import org.belnedex.dsurround.commands.handlers.ConflictsCommandHandler;
import org.belnedex.dsurround.lib.Library;

/// Loads no game class, so the targets handed to the plugin here are all that the check sees.
class MixinConfigPluginTest {

    /**
     * Package prefix of the mixin class names passed as postApply's mixin argument.
     */
    private static final String MIXINS = "org.belnedex.dsurround.mixins.core.";

    /// A transformed target whose one method calls the handlers, renamed as Mixin merges them.
    private static ClassNode target(final String name, final String... handlers) {
        final ClassNode node = new ClassNode();
        node.name = name;
        // Only one method, render, is built; the plugin sees the handlers through the calls in its
        // instruction list.
        final MethodNode method = new MethodNode(Opcodes.ACC_PUBLIC, "render", "()V", null, null);
        for (final String handler : handlers)
            method.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, name, "handler$zza000$" + handler, "()V"));
        node.methods.add(method);
        return node;
    }

    @Test
    void hooksAreAppliedMissingOrUnknownFromTheTransformedTargets() {
        final MixinConfigPlugin plugin = new MixinConfigPlugin();
        // The world border target calls dsurround$beforeWorldBorder, so GROUND_FOG is found
        // applied.
        plugin.postApply("net.minecraft.client.renderer.WorldBorderRenderer",
                target("net/minecraft/client/renderer/WorldBorderRenderer", "dsurround$beforeWorldBorder"), MIXINS + "MixinWorldBorderRenderer", null);
        // The cloud target calls only dsurround$other, so the dynamic clouds handler is absent and
        // DYNAMIC_CLOUDS becomes MISSING.
        plugin.postApply("net.minecraft.client.renderer.CloudRenderer",
                target("net/minecraft/client/renderer/CloudRenderer", "dsurround$other"), MIXINS + "MixinCloudRenderer", null);

        // Passing true makes check throw. The message names DYNAMIC_CLOUDS alone, so the UNKNOWN
        // hook is not counted as failed.
        final var e = assertThrows(IllegalStateException.class, () -> OptionalHook.check(Library.LOGGER, true));
        assertEquals("Optional game hooks didn't apply: [DYNAMIC_CLOUDS]", e.getMessage());
        assertEquals(OptionalHook.Status.APPLIED, OptionalHook.GROUND_FOG.status());
        assertEquals(OptionalHook.Status.MISSING, OptionalHook.DYNAMIC_CLOUDS.status());
        // Its other sites' targets never loaded
        assertEquals(OptionalHook.Status.UNKNOWN, OptionalHook.LIGHTNING_BOLTS.status());
        // A heading line, then one line per feature turned off by a MISSING hook, with its reason.
        assertEquals(List.of("Dynamic Surroundings features that are off:",
                "Dynamic clouds in place of vanilla's: off (the game code it hooks was changed by another mod)"),
                ConflictsCommandHandler.execute().stream().map(Component::getString).toList());
    }
}
