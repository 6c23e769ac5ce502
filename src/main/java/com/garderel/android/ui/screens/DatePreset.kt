package com.garderel.android.ui.screens

/**
 * The date presets of the exhibitions filter sheet.
 */
internal enum class DatePreset { ThisMonth, NextMonth, ThreeMonths }
