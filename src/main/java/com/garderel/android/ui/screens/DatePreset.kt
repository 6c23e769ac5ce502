package com.garderel.android.ui.screens

/**
 * Private, so visible only inside this file.
 */
private enum class DatePreset { ThisMonth, NextMonth, ThreeMonths }
