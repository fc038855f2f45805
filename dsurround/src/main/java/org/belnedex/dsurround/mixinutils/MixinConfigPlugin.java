package org.belnedex.dsurround.mixinutils;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/// The plugin of `dsurround.mixins.json`: applies every mixin and hands each transformed target
/// to [OptionalHook#record]. Mixins are applied as their target classes load, so no moment tells
/// that all are; the start calls [OptionalHook#check], which settles the hooks whose targets have
/// loaded by then.
public final class MixinConfigPlugin implements IMixinConfigPlugin {

    @Override
    public void onLoad(final String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null adds no refmap setting of this plugin's own.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        // No mixin is filtered out here.
        return true;
    }

    @Override
    public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {
        // Every applied mixin is passed on. OptionalHook keeps only the targets of mixin classes
        // its sites name.
        OptionalHook.record(mixinClassName, targetClass);
    }
}
