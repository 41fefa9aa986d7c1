/*
 * A stand-in for the Velocity API, which no registry here serves: only what RpeProxy calls.
 */
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a plug-in's main class; the proxy names its data folder after the id. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {

    String id();

    String name() default "";

    String version() default "";

    String description() default "";

    String url() default "";

    String[] authors() default {};
}
