/*
 * Fixed UUIDs for the advertised service IDs and the one characteristic, shared by advertising and
 * ImmoService.
 */
package ble.peripheral.advertising

import java.util.UUID

object BleUuids {
    val SERVICE_UUID: UUID = UUID.fromString("b0bcb8c0-fc9f-48be-8e02-2062cbfaff71")
    val SHORT_SERVICE_UUID: UUID = UUID.fromString("00001111-0000-1000-8000-00805f9b34fb")
    val CHARACTERISTIC_UUID: UUID = UUID.fromString("b0bcb8cc-fc9f-48be-8e02-2062cbfaff71")
}
