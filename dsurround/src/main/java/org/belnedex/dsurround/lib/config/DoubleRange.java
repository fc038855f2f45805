package org.belnedex.dsurround.lib.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Bounds a double property. Max defaults to Double.MAX_VALUE, so only min must be given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DoubleRange {

    /**
     * @return The minimum acceptable value
     */
    double min();

    /**
     * @return The maximum acceptable value
     */
    double max() default Double.MAX_VALUE;

}
