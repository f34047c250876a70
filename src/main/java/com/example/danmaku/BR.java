/*
 * Holds a single data-binding constant, _all, set to 0.
 */
package com.example.danmaku;

@SuppressWarnings("unused")
public class BR {
  public static final int _all = 0;
}
