package com.example.tennink

import java.util.UUID

/**
 * 0xAA and 0x99 lie outside the signed Byte range, so toByte() narrows them to negative values.
 */
const val START_BYTE: Byte = 0xAA.toByte()
const val PKT_STATE: Byte = 0x10
const val PKT_BUTTON: Byte = 0x30
const val PKT_NAMES: Byte = 0x20
const val PKT_REQ_SYNC: Byte = 0x99.toByte()
const val BTN_H_UP = 1
const val BTN_H_DOWN = 2
const val BTN_G_UP = 3
const val BTN_G_DOWN = 4
const val BTN_SET_H_UP = 5
const val BTN_SET_H_DOWN = 6
const val BTN_SET_G_UP = 7
const val BTN_SET_G_DOWN = 8
const val BTN_FLIP = 9
const val BTN_RESET = 10

val UART_SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
val UART_TX_CHAR_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
val UART_RX_CHAR_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
/**
 * Standard Bluetooth descriptor 0x2902. Writing it turns notifications on or off for a
 * characteristic.
 */
val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
