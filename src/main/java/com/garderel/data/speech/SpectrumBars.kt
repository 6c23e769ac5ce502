package com.garderel.data.speech

/** Число полос спектра для визуализации записи. */
internal const val SPECTRUM_BARS = 28
