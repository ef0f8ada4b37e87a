package com.brivetia.singbox.reliability

/**
 * Naive byte-sequence search; unlike String.contains, an empty needle returns false.
 */
private fun ByteArray.contains(needle: ByteArray): Boolean {
    if (needle.isEmpty() || needle.size > size) return false
    // For [1,2,3] and needle [2,3], starts run 0..1 and match at start 1.
    for (start in 0..size - needle.size) {
        var matched = true
        for (i in needle.indices) {
            if (this[start + i] != needle[i]) {
                matched = false
                break
            }
        }
        if (matched) return true
    }
    return false
}
