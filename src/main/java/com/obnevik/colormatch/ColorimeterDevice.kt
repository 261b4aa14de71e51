/*
 * Describes a discovered colorimeter; transport defaults to BLE, and rssi may be absent.
 */
package com.obnevik.colormatch

data class ColorimeterDevice(
    val name: String,
    val address: String,
    val rssi: Int?,
    val transport: BluetoothTransport = BluetoothTransport.BLE,
)
