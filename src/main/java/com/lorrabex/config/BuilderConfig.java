/*
 * Compile-time flags that choose the build variant; only IS_HOLA is on.
 */
package com.lorrabex.config;

public class BuilderConfig {
    //hola多版本
    public static final boolean IS_HOLA = true;
    //Elestorm多版本
    public static final boolean IS_ELESTORM = false;
}
