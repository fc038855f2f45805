package org.belnedex.dsurround.lib.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Bounds an int property. Max defaults to Integer.MAX_VALUE, so only min must be given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IntegerRange {

    /**
     * @return The minimum acceptable value
     */
    int min();

    /**
     * @return The maximum acceptable value
     */
    int max() default Integer.MAX_VALUE;

}
