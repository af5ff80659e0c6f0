/*
 * Smooths BLE signal readings with an exponential moving average, returning -100 until a negative
 * reading arrives.
 */
package com.example.tennink

class RssiSmoother {
    private var initialized = false
    private var average = -100.0

    // Exponential moving average; non-negative readings are ignored
    fun add(rssi: Int): Int {
        if (rssi < 0) {
            if (!initialized) {
                average = rssi.toDouble()
                initialized = true
            } else {
                // Each reading weighs 10%: average -60 with reading -70 gives -61.
                average = average * 0.9 + rssi * 0.1
            }
        }
        return average.toInt()
    }
}
