/*
 * Provides the animal-specific hooks of a breath effect. An entity can breathe only while a player
 * exists, is within 16 blocks of it and the entity holds its head up. The puff starts at the
 * entity's muzzle, moves at a fixed speed and is scaled from its bounding box. Frost applies on
 * every other tick.
 */
package org.belnedex.dsurround.effects.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Panda;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.armadillo.Armadillo;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.belnedex.dsurround.lib.GameUtils;
import org.belnedex.dsurround.lib.seasons.ISeasonalInformation;
import org.belnedex.dsurround.lib.system.ITickCount;

/**
 * Breath puffs from animals within range of the player.
 */
public class AnimalBreathEffect extends BreathEffect {

    static final int RANGE = 16;
    /**
     * Squared so it can be compared directly with distanceToSqr, with no square root.
     */
    private static final double RANGE_SQ = RANGE * RANGE;
    /** Player bounding box width times height, basis of the puff scaling. */
    private static final double PLAYER_AREA = 1.08;

    public AnimalBreathEffect(final ITickCount tickCount, final ISeasonalInformation seasonalInformation) {
        super(tickCount, seasonalInformation);
    }

    @Override
    protected boolean canBreathe(final LivingEntity entity) {
        // With no player, orElse(null) fails the instanceof test and the result is false. The
        // negated greater-than keeps an entity at exactly 16 blocks in range.
        return GameUtils.getPlayer().orElse(null) instanceof final Player player
                && !(entity.distanceToSqr(player) > RANGE_SQ)
                && isHeadUp(entity);
    }

    /**
     * Whether the entity is in a pose with its head up: standing, crouching or long jumping, not sleeping, and
     * not in a species-specific posture such as eating, sitting or lying.
     */
    static boolean isHeadUp(final LivingEntity entity) {
        final Pose pose = entity.getPose();

        // Any other pose returns false here, before the species checks run.
        if (pose != Pose.STANDING
                && pose != Pose.CROUCHING
                && pose != Pose.LONG_JUMPING)
            return false;

        if (entity.isSleeping())
            return false;

        // The first matching case wins, so a more specific type must come before any supertype it
        // extends. Entity types not listed count as head up.
        return switch (entity) {
            case final Sheep sheep -> sheep.getHeadEatPositionScale(1F) == 0;
            case final Goat goat -> goat.getRammingXHeadRot() == 0;
            case final Camel camel -> !camel.isCamelVisuallySitting() && !camel.isInPoseTransition();
            case final AbstractHorse horse -> !horse.isEating() && !horse.isStanding();
            case final Cat cat -> !cat.isLying();
            case final Fox fox -> !fox.isSleeping() && !fox.isFaceplanted();
            case final PolarBear bear -> !bear.isStanding();
            case final Panda panda ->
                !panda.isSitting() && !panda.isOnBack() && !panda.isRolling() && !panda.isEating();
            case final Armadillo armadillo -> !armadillo.shouldHideInShell();
            default -> true;
        };
    }

    @Override
    protected boolean isFrostTick(final int tick) {
        // True only on even ticks, so tick 4 is a frost tick and tick 5 is not.
        return (tick & 1) == 0;
    }

    @Override
    protected Vec3 getMouth(final LivingEntity entity) {
        return Muzzle.of(entity);
    }

    @Override
    protected BlockPos getHeadPosition(final LivingEntity entity, final Vec3 mouth) {
        // containing floors the mouth coordinates to the block that holds the mouth point.
        return BlockPos.containing(mouth);
    }

    @Override
    protected double getPuffSpeed() {
        return 0.03;
    }

    @Override
    protected float getPuffSize(final LivingEntity entity) {
        return puffSize(entity.getBbWidth(), entity.getBbHeight());
    }

    /**
     * Puff scale relative to the player's bounding box: square root of the area ratio, clamped to [0.5, 2].
     */
    static float puffSize(final double width, final double height) {
        // A player-sized box of 0.6 by 1.8 gives a ratio of 1, so the result is 0.25. A 0.3 by 0.3
        // box gives a square root of about 0.29, clamped to 0.5, so the result is 0.125. Every
        // result lies between 0.125 and 0.5.
        return 0.25F * (float) Mth.clamp(Math.sqrt(width * height / PLAYER_AREA), 0.5, 2);
    }

}
