/*
 * Plain holder for one touch's position, tap count and timestamps.
 */
package com.mellaro.shared.touch;

public class Touch {
    public float x;
    public float y;
    public int tapCount;
    public long touchStartTime;
    public long touchEndTime;
    public long lastEventTime;
}
