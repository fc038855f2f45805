package org.belnedex.dsurround.lib.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be edited as a slider. This annotation provides the
 * slider's range.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Slider {
    /**
     * Lower end of the slider's range; nothing here checks it against max.
     */
    int min();
    int max();
}
