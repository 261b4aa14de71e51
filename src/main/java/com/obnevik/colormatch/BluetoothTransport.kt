package com.obnevik.colormatch

/**
 * Bluetooth transport a colorimeter device reports; UNKNOWN when the type is not recognised.
 */
enum class BluetoothTransport {
    BLE,
    CLASSIC,
    DUAL,
    UNKNOWN,
}
