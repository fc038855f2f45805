package org.belnedex.dsurround.lib.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Where a property lived before now, so an installed configuration carries its value
 * along when the property moves or is renamed.
 * <p>
 * When the file holds no value at the property's path, the value found at the first
 * old path that has one is carried across. With {@link #replaces()} the value is
 * carried even when the new path already holds one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MovedFrom {

    /**
     * The paths the value may have lived under, in the order to look.
     */
    String[] value();

    /**
     * Rules carrying a value across a change of shape: each entry is an old value, an
     * equals sign, and the value the new property holds in that case. A value no rule
     * names is not carried.
     */
    String[] values() default {};

    /**
     * Whether the old value is carried even when the new path already holds a value.
     */
    boolean replaces() default false;
}
