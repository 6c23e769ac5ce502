package com.garderel.android.speech

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.sin

/** Tiny iterative radix-2 FFT for the live spectrum — no dependencies. */
object Fft {
    private const val SIZE = 1024
    private const val BARS = 28

    /** precomputed Hann window */
    private val window = FloatArray(SIZE) { i ->
        0.5f - cos(2.0 * PI * i / (SIZE - 1)).toFloat() * 0.5f
    }

    /** coherent gain of the window, used to scale bin magnitudes to sine amplitude */
    private val windowSum = window.sum()

    /**
     * Returns [BARS] log-scaled amplitude bars (0..1) from 16-bit little-endian PCM.
     * [length] is the number of valid bytes in [pcm].
     */
    fun bars(pcm: ByteArray, length: Int): FloatArray {
        // At most SIZE samples are analysed; extra bytes are ignored and a trailing odd byte is
        // dropped.
        val samples = min(length / 2, SIZE)
        // Under 512 samples the result would mostly be zero padding, so all bars stay at 0.
        if (samples < SIZE / 2) return FloatArray(BARS)

        val re = FloatArray(SIZE)
        val im = FloatArray(SIZE)
        for (i in 0 until samples) {
            // The high byte keeps its sign and the low byte is masked, so 0x00 0x80 gives -32768 /
            // 32768 = -1.0.
            val v = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xFF)) / 32768f
            re[i] = v * window[i]
        }
        transform(re, im)

        // Group bins into logarithmic bars, like a spectrum analyser.
        val out = FloatArray(BARS)
        val usable = SIZE / 2
        var lo = 1
        for (b in 0 until BARS) {
            // Bar edges grow as 512^((b+1)/28); early edges like 1.25 truncate to 1, so coerceIn
            // forces at least one bin per bar. Bin 0 (DC) is never used.
            val hi = usable.toDouble().pow((b + 1) / BARS.toDouble()).toInt().coerceIn(lo + 1, usable)
            var peak = 0f
            for (i in lo until hi) {
                val mag = hypot(re[i], im[i]) * 2f / windowSum
                if (mag > peak) peak = mag
            }
            // Logarithmic scaling of the peak amplitude into 0..1.
            out[b] = (ln(peak * 24f + 1f) / ln(25.0).toFloat()).coerceIn(0f, 1f)
            lo = hi
        }
        return out
    }

    private fun Double.pow(exponent: Double): Double = Math.pow(this, exponent)

    /** In-place iterative Cooley–Tukey FFT. */
    private fun transform(re: FloatArray, im: FloatArray) {
        // Bit-reversal reorder; this only works because SIZE is a power of two.
        var j = 0
        for (i in 1 until SIZE) {
            var bit = SIZE shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j or bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= SIZE) {
            val ang = -2.0 * PI / len
            val wCos = cos(ang).toFloat()
            val wSin = sin(ang).toFloat()
            var i = 0
            while (i < SIZE) {
                var curCos = 1f
                var curSin = 0f
                val half = len / 2
                for (k in 0 until half) {
                    val uRe = re[i + k]; val uIm = im[i + k]
                    val vRe = re[i + k + half] * curCos - im[i + k + half] * curSin
                    val vIm = re[i + k + half] * curSin + im[i + k + half] * curCos
                    re[i + k] = uRe + vRe; im[i + k] = uIm + vIm
                    re[i + k + half] = uRe - vRe; im[i + k + half] = uIm - vIm
                    // Rotates the twiddle by one step instead of calling cos/sin for every k.
                    val nCos = curCos * wCos - curSin * wSin
                    curSin = curCos * wSin + curSin * wCos
                    curCos = nCos
                }
                i += len
            }
            len = len shl 1
        }
    }
}
