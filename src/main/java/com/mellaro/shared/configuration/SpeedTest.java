/*
 * Declares an empty class with no fields or methods.
 */
package com.mellaro.shared.configuration;

public class SpeedTest {
}
