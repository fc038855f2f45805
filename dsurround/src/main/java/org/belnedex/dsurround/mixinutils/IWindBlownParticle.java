package org.belnedex.dsurround.mixinutils;

/// A vanilla particle that the wind carries, marked so by the particle engine it was given to.
public interface IWindBlownParticle {

    /// Marks the particle wind-blown, as exposed to the wind as its place is now.
    void dsurround$setWindBlown();
}
