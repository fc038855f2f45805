package org.belnedex.dsurround.lib.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Presents a double value as a slider. The range and step are the slider's.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DoubleSlider {

    /**
     * @return The value at the far left
     */
    double min();

    /**
     * @return The value at the far right
     */
    double max();

    /**
     * @return The amount one step of the slider moves the value
     */
    double step();
}
