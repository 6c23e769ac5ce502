/*
 * Expands percent sequences in one left-to-right scan and copies all other characters unchanged.
 * Plain %s/%d take arguments in order through a running counter, numbered %N$s/%N$d take the
 * one-based Nth argument, and an unrecognized sequence keeps its percent sign literally.
 */
package com.garderel.shared.resources

/**
 * Renders a `%1$s`/`%2$s` (also `%s`/`%d`/`%N$d`) pattern with positional args;
 * `%%` is a literal percent sign and a missing arg renders as an empty string.
 */
internal fun formatTemplate(pattern: String, args: List<Any>): String {
    // With no args the scan never runs, so even %% comes back doubled.
    if (args.isEmpty()) return pattern
    val out = StringBuilder(pattern.length)
    var nextPlain = 0
    var i = 0
    while (i < pattern.length) {
        val c = pattern[i]
        if (c != '%') {
            out.append(c); i++; continue
        }
        val marker = pattern.getOrNull(i + 1)
        if (marker == '%') {
            out.append('%'); i += 2
        } else if (marker == 's' || marker == 'd') {
            out.append(args.getOrNull(nextPlain)?.toString().orEmpty())
            // The counter ignores numbered specs: in "%2$s %s" the plain %s still takes args[0].
            nextPlain++; i += 2
        } else if (marker != null && marker.isDigit()) {
            var j = i + 1
            var n = 0
            while (j < pattern.length && pattern[j].isDigit()) {
                n = n * 10 + (pattern[j] - '0'); j++
            }
            val spec = pattern.getOrNull(j + 1)
            // "%12$s" parses n=12 and reads args[11]. For "%1x" only the percent is emitted, and
            // the digits are then copied normally.
            if (pattern.getOrNull(j) == '$' && (spec == 's' || spec == 'd')) {
                out.append(args.getOrNull(n - 1)?.toString().orEmpty())
                i = j + 2
            } else {
                out.append(c); i++
            }
        } else {
            out.append(c); i++
        }
    }
    return out.toString()
}
