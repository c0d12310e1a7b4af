package ru.pelrira.karatopto.dummy

import ru.pelrira.karatopto.entity.DeviceItem

/**
 * Holds the list of supported devices for the device picker.
 */
object DeviceContent {

    /**
     * A list of supported devices.
     */
    private val mutableDevices: MutableList<DeviceItem> = ArrayList()

    /**
     * A map of supported devices, by ID.
     */
    private val mutableDeviceMap: MutableMap<Int, DeviceItem> = HashMap()

    /**
     * Both entries share a model name, so the picker tells them apart by baud rate.
     */
    init {
        // Supported device models with their baud rates.
        addDevice(DeviceItem(1, "Карат-306/307/308", 4800))
        addDevice(DeviceItem(2, "Карат-306/307/308", 19200))
    }

    private fun fetchDevices() {
    }
    /**
     * A repeated id adds a second list entry but replaces the earlier one in the map.
     */
    private fun addDevice(device: DeviceItem) {
        mutableDevices.add(device)
        mutableDeviceMap.put(device.id, device)
    }

    val DEVICES: List<DeviceItem>
        get() = mutableDevices

    val DEVICE_MAP: Map<Int, DeviceItem>
        get() = mutableDeviceMap


}
