/*
 * Declares an empty class with its warnings suppressed.
 */
package com.example.danmaku;

@SuppressWarnings({"unused", "deprecation"})
public class DataBindingTriggerClass {
}
