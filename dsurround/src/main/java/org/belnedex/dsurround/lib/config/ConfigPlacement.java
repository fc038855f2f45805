package org.belnedex.dsurround.lib.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Placed on a configuration class and kept at runtime, so its folder and file can be read
 * reflectively.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigPlacement {

    /**
     * Name of the folder the config file goes in.
     */
    String folderName();

    /**
     * File name, including extension.
     */
    String fileName();
}
