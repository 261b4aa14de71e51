/*
 * Finds colorimeters by a BLE scan, the older LE scan or Classic discovery, then connects to one
 * device either through a GATT client or through an RFCOMM SPP socket served by a background
 * thread. Each connect call takes a new generation from connectionGate. Every callback, receiver
 * and socket thread checks that generation, and usually also the stored GATT or socket identity
 * under connectionLock, so work from a replaced connection is dropped and its resources are
 * closed. After services are discovered, notify and indicate descriptors are enabled one at a
 * time, then readable characteristics are read one at a time, and queued command writes advance
 * from each write callback. GATT notifications and SPP reads both pass through onIncomingData,
 * which reports the bytes, counts repeats, can fire a debounced measure command when the
 * key-status packet arrives, and sends decoded Lab values to the listener.
 */
package com.obnevik.colormatch

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.math.round

/**
 * Scans for, connects to and reads Lab values from a Bluetooth colorimeter over
 * BLE GATT or a Classic SPP socket.
 */
class BluetoothColorimeterManager(private val context: Context) {
    companion object {
        private const val TAG = "ObnevikBluetooth"
        private val SPP_UUID: UUID = UUID.fromString("")
        private val CCCD_UUID: UUID = UUID.fromString("")
        /**
         * Sent in list order by readLabWithOfficialCommand: over the SPP socket with an 80 ms
         * pause between commands, or queued as GATT writes on a single channel.
         */
        private val OFFICIAL_MEASURE_COMMANDS = listOf<ByteArray>()

        /**
         * Compared with contentEquals in onIncomingData, so only a packet that matches byte for
         * byte counts as a press of the physical key.
         */
        private val PHYSICAL_KEY_STATUS_PACKET = byteArrayOf()
        /**
         * Minimum spacing between two accepted key packets. The test is a strict greater-than, so
         * a packet exactly 1,500 ms after the last accepted one is still ignored.
         */
        private const val PHYSICAL_KEY_DEBOUNCE_MS = 1_500L
    }

    /**
     * Each queued write carries its own bytes because writeNextCommand copies the value into the
     * characteristic only at send time. This lets several entries share one characteristic while
     * holding different payloads.
     */
    private data class PendingWrite(
        val characteristic: BluetoothGattCharacteristic,
        val value: ByteArray
    )

    private val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
    private val adapter = bluetoothManager?.adapter
    private val preferences = context.getSharedPreferences("colorimeter_devices", Context.MODE_PRIVATE)
    /**
     * Address-to-device cache filled by every scan path and by systemKnownColorimeters. connect
     * looks here first so it reuses the discovered object. startScan and prepareForReplacementScan
     * clear it.
     */
    private val devices = LinkedHashMap<String, BluetoothDevice>()

    /**
     * The active GATT client. It is set only by claimGatt and cleared under connectionLock.
     * Callbacks read it without the lock, which is why it is volatile.
     */
    @Volatile
    private var gatt: BluetoothGatt? = null

    /**
     * Holds the socket while its blocking connect() runs, so closeClassicSockets on another thread
     * can close it and end the wait. promoteClassicSocket then moves it into classicSocket.
     */
    @Volatile
    private var connectingSocket: BluetoothSocket? = null

    /**
     * The open SPP socket whose reader loop is running. Write paths send through it only while
     * isConnected is true.
     */
    @Volatile
    private var classicSocket: BluetoothSocket? = null
    /**
     * Guards any step that reads and then changes gatt, connectingSocket or classicSocket, so a
     * claim or release on a socket thread cannot interleave with a teardown on the caller's
     * thread.
     */
    private val connectionLock = Any()
    /**
     * Holds the generation counter: connect takes a fresh value with next(), and the teardown
     * methods call invalidate(). Callbacks pass their captured value to isCurrent or accepts
     * before doing anything.
     */
    private val connectionGate = ConnectionGenerationGate()
    /**
     * The single pending bond-state receiver. waitForBondThenConnect replaces it, and
     * unregisterBondReceiver clears it.
     */
    internal var bondReceiver: BroadcastReceiver? = null
    private var classicDiscoveryReceiver: BroadcastReceiver? = null

    /**
     * Receives each decoded Lab value, but only while the connection that produced the packet is
     * still the current one. closeConnections sets it to null.
     */
    @Volatile
    private var activeOnLab: ((LabColor) -> Unit)? = null

    @Volatile
    private var activeOnState: ((String) -> Unit)? = null
    /**
     * Identity of the running modern scan callback. Each callback compares itself with this field,
     * so results from a stopped or replaced scan are ignored.
     */
    private var scanCallback: ScanCallback? = null
    /**
     * Same identity rule as scanCallback, applied to the deprecated LE scan.
     */
    private var legacyScanCallback: BluetoothAdapter.LeScanCallback? = null
    /**
     * The notify and read queues are drained one item per GATT callback, because a GATT client
     * runs one operation at a time and a new request while one is pending is not accepted.
     */
    private val notifyQueue = ArrayDeque<BluetoothGattCharacteristic>()
    private val readQueue = ArrayDeque<BluetoothGattCharacteristic>()
    /**
     * A concurrent deque, because callers fill it while GATT callback threads poll it through
     * writeNextCommand.
     */
    private val writeQueue = ConcurrentLinkedDeque<PendingWrite>()
    /**
     * Last packet's hex text and its run length, used by duplicateStatus to label repeated
     * packets.
     */
    private var lastPacketHex: String? = null
    private var duplicatePacketCount = 0
    private var connectedAddress: String? = null
    /**
     * True from an accepted key packet until a Lab frame decodes, a Lab-shaped frame is rejected,
     * or a write fails. While it is true, further key packets are ignored.
     */
    private var physicalReadInProgress = false
    /**
     * Armed by enablePhysicalKeyAutoRead. resetPacketState clears it, which is why connect saves
     * it before the reset and restores it afterwards.
     */
    private var readLabAfterPhysicalKey = false
    /**
     * Time of the last accepted key packet. Zero lets the first packet after arming pass the
     * debounce check.
     */
    private var lastPhysicalKeyMillis = 0L

    /**
     * On API 31 and later, the scan and connect permissions are requested together with both
     * location permissions. Earlier versions need only fine location.
     */
    fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    fun missingRequiredPermissions(): Array<String> {
        // Keeps only the permissions that checkSelfPermission reports as not granted. An empty
        // result means everything is granted.
        return requiredPermissions().filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
    }

    fun hasRequiredPermissions(): Boolean = missingRequiredPermissions().isEmpty()

    fun missingPermissionMessage(): String {
        val missing = missingRequiredPermissions()
        if (missing.isEmpty()) return "蓝牙权限已授权。"
        // Sorts the missing permissions into the nearby-devices group and the location group, so
        // the message can name what is still missing.
        val missingNearby = missing.any {
            it == Manifest.permission.BLUETOOTH_SCAN ||
                it == Manifest.permission.BLUETOOTH_CONNECT
        }
        val missingLocation = missing.any {
            it == Manifest.permission.ACCESS_COARSE_LOCATION ||
                it == Manifest.permission.ACCESS_FINE_LOCATION
        }
        // The first branch covers both groups missing and the second covers only nearby devices.
        // Any other mix, including location alone, falls to the else text.
        return when {
            missingNearby && missingLocation ->
                "仍缺少“附近的设备”和“精确位置信息”权限。请在手机设置 → 应用 → 趣涂宝 → 权限中同时允许这两项；位置信息请选择“精确”。"
            missingNearby ->
                "仍缺少系统“附近的设备”权限。请在手机设置 → 应用 → 趣涂宝 → 权限中允许“附近的设备”。"
            else -> ""
        }
    }

    fun isBluetoothReady(): Boolean = adapter?.isEnabled == true

    /**
     * Checks run in a fixed order: adapter, then permissions, then Bluetooth on, then location.
     * Only the first failing check produces a message. When all pass, the text mentions the
     * connected address, if there is one.
     */
    fun scanReadinessMessage(): String {
        val bluetooth = adapter ?: return "这台手机没有可用的蓝牙适配器。"
        if (!hasRequiredPermissions()) return ""
        if (!bluetooth.isEnabled) return "手机蓝牙目前未开启。"
        if (isLocationRequiredAndDisabled()) {
            return "当前手机需要同时打开系统“位置信息/定位”开关，否则 Android 会返回空的 BLE 扫描结果。"
        }
        return connectedAddress?.let { "$it；重新扫描不会再主动断开它。" } ?: "系统 BLE 扫描已就绪。"
    }

    /**
     * Returns null when scanning may start. Each start method calls this first and hands any
     * non-null reason to its error callback without starting anything.
     */
    fun scanBlockReason(): String? = when {
        adapter == null -> "这台手机不支持蓝牙。"
        !hasRequiredPermissions() -> ""
        !isBluetoothReady() -> "请先打开手机蓝牙。"
        isLocationRequiredAndDisabled() -> ""
        else -> null
    }

    /**
     * Location only matters on API 30 and lower, or when the manufacturer/brand check matches;
     * otherwise this returns false without querying location. For example, on API 29 with location
     * off it returns true, while on API 33 with no brand match it returns false.
     */
    private fun isLocationRequiredAndDisabled(): Boolean {
        val xiaomiFamily = Build.MANUFACTURER.contains("", ignoreCase = true) ||
            Build.BRAND.contains("redmi", ignoreCase = true)
        val locationStillRequired = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R ||
            xiaomiFamily
        if (!locationStillRequired) return false
        val locationManager = context.getSystemService(LocationManager::class.java) ?: return false
        // API 28 and later have a single location switch. Older versions check the GPS and network
        // providers, and a provider query that throws counts as disabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            !locationManager.isLocationEnabled
        } else {
            val gpsEnabled = runCatching {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            }.getOrDefault(false)
            val networkEnabled = runCatching {
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }.getOrDefault(false)
            !gpsEnabled && !networkEnabled
        }
    }

    /**
     * Passing null stops Lab delivery but keeps the connection open.
     */
    fun setMeasurementListener(onLab: ((LabColor) -> Unit)?) {
        activeOnLab = onLab
    }

    /**
     * Collects named colorimeters from GATT-connected and bonded devices, then adds the
     * remembered meter if it is not already listed.
     */
    fun systemKnownColorimeters(): List<ColorimeterDevice> {
        // Without permissions the connected and bonded queries are skipped entirely and an empty
        // list is returned.
        if (!hasRequiredPermissions()) return emptyList()
        // Keyed by address in insertion order. A bonded device that is also GATT-connected keeps
        // its first position, and its entry is rewritten with the same data.
        val result = LinkedHashMap<String, ColorimeterDevice>()

        // A query that throws is treated as an empty collection, so one failing source does not
        // hide the other.
        runCatching { bluetoothManager?.getConnectedDevices(BluetoothProfile.GATT) ?: emptyList() }
            .getOrDefault(emptyList())
            .forEach { device -> addKnownColorimeter(result, device) }

        runCatching { adapter?.bondedDevices ?: emptySet() }
            .getOrDefault(emptySet())
            .forEach { device -> addKnownColorimeter(result, device) }

        // putIfAbsent keeps a live entry found above in place of the stored copy, which carries no
        // transport.
        rememberedColorimeter()?.let { result.putIfAbsent(it.address, it) }

        return result.values.toList()
    }

    private fun addKnownColorimeter(
        result: MutableMap<String, ColorimeterDevice>,
        device: BluetoothDevice
    ) {
        // Unnamed devices are skipped, and so is any name that fails the prefix test. Accepted
        // devices are also cached so connect can find them by address.
        val name = device.name ?: return
        if (!name.startsWith("", ignoreCase = true)) return
        devices[device.address] = device
        result[device.address] =
            ColorimeterDevice(name = name, address = device.address, rssi = null, transport = transport(device))
    }

    fun rememberedColorimeter(): ColorimeterDevice? {
        // Returns null when no address was ever saved. A saved address with no name falls back to
        // a fixed label.
        val address = preferences.getString("last_address", null) ?: return null
        val name = preferences.getString("last_name", null) ?: "上次连接的色差仪"
        return ColorimeterDevice(name = name, address = address, rssi = null)
    }

    /**
     * Drops the current connection and forgets the remembered meter before a fresh scan.
     */
    fun prepareForReplacementScan() {
        // Invalidating first makes any callback still in flight from the old connection fail its
        // generation check before the resources it would touch are closed.
        connectionGate.invalidate()
        stopScan()
        runCatching { adapter?.cancelDiscovery() }
        unregisterBondReceiver()
        closeGattConnection()
        closeClassicSockets()
        connectedAddress = null
        activeOnState = null
        devices.clear()
        // Clears every key in this preferences file, including last_address, so
        // rememberedColorimeter returns null until the next successful connection.
        preferences.edit().clear().apply()
        resetPacketState()
    }

    fun startScan(onDevice: (ColorimeterDevice) -> Unit, onError: (String) -> Unit) {
        scanBlockReason()?.let { onError(it); return }
        val scanner = adapter?.bluetoothLeScanner
        if (scanner == null) {
            onError("手机未开启蓝牙或不支持 BLE 扫描。")
            return
        }
        // Stops any earlier scan so its callback identity is replaced before the new one is
        // stored.
        stopScan()
        devices.clear()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Dropped when this callback is no longer the stored one, for example after
                // stopScan or a newer startScan.
                if (scanCallback !== this) return
                handleScanResult(result, onDevice)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                if (scanCallback !== this) return
                for (result in results) handleScanResult(result, onDevice)
            }

            override fun onScanFailed(errorCode: Int) {
                if (scanCallback !== this) return
                // Clearing the field here keeps stopScan from later passing an already-failed
                // callback to the scanner.
                scanCallback = null
                onError(scanErrorMessage(errorCode))
            }
        }
        scanCallback = callback
        // Low-latency mode with no report delay delivers each advertisement to onScanResult as
        // soon as it is seen, not in batches.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .build()
        // No filters are passed, so every advertiser nearby reaches onDevice. The scanner's
        // failure to start is reported, and the callback field is cleared.
        runCatching { scanner.startScan(null, settings, callback) }
            .onSuccess { debugLog("modern BLE scan started") }
            .onFailure { error ->
                scanCallback = null
                Log.e(TAG, "modern BLE scan start failed", error)
                onError("系统没有启动 BLE 扫描：${error.message ?: error.javaClass.simpleName}")
            }
    }

    @Suppress("DEPRECATION")
    fun startLegacyScan(onDevice: (ColorimeterDevice) -> Unit, onError: (String) -> Unit) {
        scanBlockReason()?.let { onError(it); return }
        stopScan()
        val currentAdapter = adapter ?: run {
            onError("手机没有可用的蓝牙适配器。")
            return
        }
        val callback = object : BluetoothAdapter.LeScanCallback {
            override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {
                if (legacyScanCallback !== this) return
                devices[device.address] = device
                // Uses the system name, and falls back to the name parsed from the raw
                // advertisement only when that is null. An empty string is the last resort.
                val name = runCatching { device.name }.getOrNull()
                    ?: advertisedName(scanRecord).orEmpty()
                debugLog("legacy BLE result name=$name address=${device.address} rssi=$rssi")
                onDevice(
                    ColorimeterDevice(
                        name = name,
                        address = device.address,
                        rssi = rssi,
                        transport = transport(device)
                    )
                )
            }
        }
        legacyScanCallback = callback
        // A false return or a thrown exception both count as not started, and the callback field
        // is cleared so stale results are rejected.
        val started = runCatching { currentAdapter.startLeScan(callback) }.getOrDefault(false)
        if (!started) {
            legacyScanCallback = null
            Log.w(TAG, "legacy BLE scan did not start")
            onError("")
        } else {
            debugLog("legacy BLE scan started")
        }
    }

    /**
     * Runs Classic discovery. The receiver is registered before discovery starts.
     */
    fun startClassicDiscovery(
        onDevice: (ColorimeterDevice) -> Unit,
        onFinished: (String) -> Unit
    ) {
        scanBlockReason()?.let { onFinished(it); return }
        stopScan()
        val currentAdapter = adapter ?: run {
            onFinished("手机没有可用的蓝牙适配器。")
            return
        }

        // lateinit lets the object refer to itself in its identity check against
        // classicDiscoveryReceiver.
        lateinit var receiver: BroadcastReceiver
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Broadcasts reaching a receiver that has already been replaced or removed are
                // ignored.
                if (classicDiscoveryReceiver !== receiver) return
                if (intent == null) return
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device = bluetoothDeviceExtra(intent) ?: return
                        val name = runCatching { device.name }.getOrNull().orEmpty()
                        // When the intent carries no RSSI, the default Short.MIN_VALUE (-32768) is
                        // reported as the signal value.
                        val rssi = intent.getShortExtra(
                            BluetoothDevice.EXTRA_RSSI,
                            Short.MIN_VALUE
                        ).toInt()
                        devices[device.address] = device
                        debugLog("classic result name=$name address=" +
                            "${device.address} rssi=$rssi type=${device.type}")
                        onDevice(
                            ColorimeterDevice(
                                name = name,
                                address = device.address,
                                rssi = rssi,
                                transport = transport(device)
                            )
                        )
                    }

                    // Sent when a device name resolves after ACTION_FOUND. It is reported again
                    // with no RSSI, and a still-null name is skipped.
                    BluetoothDevice.ACTION_NAME_CHANGED -> {
                        val device = bluetoothDeviceExtra(intent) ?: return
                        val name = runCatching { device.name }.getOrNull() ?: return
                        devices[device.address] = device
                        debugLog("classic name resolved name=$name address=${device.address}")
                        onDevice(
                            ColorimeterDevice(
                                name = name,
                                address = device.address,
                                rssi = null,
                                transport = transport(device)
                            )
                        )
                    }

                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        // Passes itself in, so a newer discovery's receiver is never removed by an
                        // old one's finish broadcast.
                        unregisterClassicReceiver(receiver)
                        onFinished("")
                    }
                }
            }
        }
        // Stored before registration, so a broadcast that arrives right after registering already
        // passes the identity check.
        classicDiscoveryReceiver = receiver
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_NAME_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        registerReceiver(receiver, filter)
        // If discovery does not start, the receiver registered just above is removed before the
        // failure is reported.
        val started = runCatching { currentAdapter.startDiscovery() }.getOrDefault(false)
        if (!started) {
            unregisterClassicReceiver()
            Log.w(TAG, "classic discovery did not start")
            onFinished("系统普通蓝牙搜索没有启动，请关闭再打开手机蓝牙后重试。")
        } else {
            debugLog("classic discovery started")
        }
    }

    /**
     * Tears down the modern scan, the legacy scan and Classic discovery together. When one of them
     * is not running, its step does nothing, apart from the cancelDiscovery call, which always
     * runs.
     */
    @Suppress("DEPRECATION")
    fun stopScan() {
        scanCallback?.let { callback ->
            adapter?.bluetoothLeScanner?.stopScan(callback)
        }
        scanCallback = null
        legacyScanCallback?.let { callback ->
            adapter?.stopLeScan(callback)
        }
        legacyScanCallback = null
        runCatching { adapter?.cancelDiscovery() }
        unregisterClassicReceiver()
    }

    /**
     * API 33 and later require an explicit export flag on receivers registered at runtime. Older
     * versions use the overload without flags.
     */
    private fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, filter)
        }
    }

    /**
     * API 33 added the typed getParcelableExtra overload. Older versions use the untyped,
     * deprecated call.
     */
    private fun bluetoothDeviceExtra(intent: Intent): BluetoothDevice? = if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    ) {
        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
    } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
    }

    /**
     * With expected given, a receiver can remove only itself. With no argument, whatever receiver
     * is stored is removed. runCatching absorbs the exception thrown for a receiver that is
     * already unregistered.
     */
    private fun unregisterClassicReceiver(expected: BroadcastReceiver? = null) {
        val receiver = classicDiscoveryReceiver ?: return
        if (expected != null && receiver !== expected) return
        runCatching { context.unregisterReceiver(receiver) }
        if (classicDiscoveryReceiver === receiver) classicDiscoveryReceiver = null
    }

    fun connect(address: String, onState: (String) -> Unit) {
        if (!hasRequiredPermissions()) {
            onState("")
            return
        }
        // Prefers the cached device from a scan. getRemoteDevice throws on a malformed address,
        // which becomes null here and leads to the not-found message.
        val device = devices[address] ?: runCatching {
            adapter?.getRemoteDevice(address)
        }.getOrNull()
        if (device == null) {
            onState("没有找到该设备，请重新扫描。")
            return
        }
        // The new generation is taken before the teardown, so every callback of the old connection
        // already fails its check while its resources are being closed.
        val generation = connectionGate.next()
        stopScan()
        unregisterBondReceiver()
        closeGattConnection()
        closeClassicSockets()
        connectedAddress = null
        activeOnState = onState
        // An auto-read armed before connecting, through armPhysicalKeyAutoRead, survives
        // resetPacketState this way.
        val autoReadArmed = readLabAfterPhysicalKey
        resetPacketState()
        readLabAfterPhysicalKey = autoReadArmed
        // Only devices of pure Classic type use the SPP socket. LE, dual-mode and unknown types
        // all go through GATT.
        if (device.type == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            connectClassic(device, onState, generation)
            return
        }
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(
                callbackGatt: BluetoothGatt,
                status: Int,
                newState: Int
            ) {
                // A callback for a GATT that is no longer current closes that client, so an old
                // connection that completes late does not stay open.
                if (!isCurrentGatt(generation, callbackGatt)) {
                    closeStaleGatt(callbackGatt)
                    return
                }
                // On connect, the address and name are saved for rememberedColorimeter, and
                // service discovery starts the notify-then-read chain.
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    connectedAddress = callbackGatt.device.address
                    preferences.edit()
                        .putString("last_address", callbackGatt.device.address)
                        .putString("last_name", runCatching { callbackGatt.device.name }.getOrNull().orEmpty())
                        .apply()
                    onState("$status, state=$newState")
                    callbackGatt.discoverServices()
                } else {
                    // Only a full disconnect releases the client and clears packet state.
                    // Intermediate states are just reported through onState.
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        releaseGatt(generation, callbackGatt)
                        connectedAddress = null
                        resetPacketState()
                        runCatching { callbackGatt.close() }
                    }
                    onState("$status, state=$newState")
                }
            }

            override fun onServicesDiscovered(callbackGatt: BluetoothGatt, status: Int) {
                if (!isCurrentGatt(generation, callbackGatt)) return
                onState(buildGattReport(callbackGatt, status))
                // Starts the serial chain: each descriptor write leads to the next, then the reads
                // run one per callback.
                enableNotifyChannels(callbackGatt, onState)
            }

            override fun onDescriptorWrite(
                callbackGatt: BluetoothGatt,
                descriptor: BluetoothGattDescriptor,
                status: Int
            ) {
                if (!isCurrentGatt(generation, callbackGatt)) return
                onState(
                    "通知通道已开启：${descriptor.characteristic.uuid}\n" +
                        "status=$status"
                )
                // Continues with the next queued characteristic. This repeats until notifyQueue is
                // empty, then the reads begin.
                enableNextNotify(callbackGatt, onState)
            }

            override fun onCharacteristicWrite(
                callbackGatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                if (isCurrentGatt(generation, callbackGatt)) {
                    onCharacteristicWriteResult(callbackGatt, characteristic, status, onState)
                }
            }

            // On API 33 and later the framework calls the value-carrying overload below. Older
            // versions call this one, which takes the bytes from the characteristic's value field.
            @Deprecated("Deprecated in Android 13, kept for older phones")
            @Suppress("DEPRECATION")
            override fun onCharacteristicRead(
                callbackGatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                if (!isCurrentGatt(generation, callbackGatt)) return
                onCharacteristicReadResult(characteristic, characteristic.value, status, onState)
                // Issues the next queued read only after this one completes, keeping a single GATT
                // operation in flight.
                readNextCharacteristic(callbackGatt, onState)
            }

            override fun onCharacteristicRead(
                callbackGatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray,
                status: Int
            ) {
                if (!isCurrentGatt(generation, callbackGatt)) return
                onCharacteristicReadResult(characteristic, value, status, onState)
                readNextCharacteristic(callbackGatt, onState)
            }

            // The same split as the read callbacks: this overload serves older phones, and the
            // next one serves API 33 and later.
            @Deprecated("Deprecated in Android 13, kept for older phones")
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(
                callbackGatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                if (!isCurrentGatt(generation, callbackGatt)) return
                // Passes a lambda rather than a flag, so onIncomingData can recheck ownership
                // after its own nested calls.
                onIncomingData(
                    characteristic.uuid,
                    characteristic.value,
                    onState,
                    isActiveConnection = { isCurrentGatt(generation, callbackGatt) }
                )
            }

            override fun onCharacteristicChanged(
                callbackGatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray
            ) {
                if (!isCurrentGatt(generation, callbackGatt)) return
                onIncomingData(
                    characteristic.uuid,
                    value,
                    onState,
                    isActiveConnection = { isCurrentGatt(generation, callbackGatt) }
                )
            }
        }
        // autoConnect false makes a single direct connection attempt, not a background wait for
        // the device.
        val candidate = device.connectGatt(context, false, callback)
        // The claim fails if a newer connect or a teardown happened while connectGatt was
        // returning, and the new client is then closed.
        if (!claimGatt(generation, candidate)) closeStaleGatt(candidate)
    }

    private fun connectClassic(device: BluetoothDevice, onState: (String) -> Unit, generation: Long) {
        if (!connectionGate.isCurrent(generation)) return
        // For an unbonded device, the bond receiver is registered before createBond, so the bonded
        // broadcast cannot arrive before anything is listening.
        if (device.bondState != BluetoothDevice.BOND_BONDED) {
            val name = device.name ?: device.address
            onState("$name，正在请求系统配对。请在弹窗中先尝试 PIN 0000；失败后重启仪器再试 1234。")
            val receiver = waitForBondThenConnect(device, onState, generation)
            val created = runCatching { device.createBond() }.getOrDefault(false)
            // If createBond returns false or throws, the receiver is removed, and failure is
            // reported only if this attempt is still current.
            if (!created) {
                unregisterBondReceiver(receiver)
                if (connectionGate.isCurrent(generation)) {
                    onState("")
                }
            }
            return
        }
        connectClassicSocket(device, onState, generation)
    }

    /** Registers a receiver that opens the SPP socket once the device reports it is bonded. */
    private fun waitForBondThenConnect(
        device: BluetoothDevice,
        onState: (String) -> Unit,
        generation: Long
    ): BroadcastReceiver {
        // Removes any earlier bond receiver, so at most one attempt waits for bonding.
        unregisterBondReceiver()
        lateinit var receiver: BroadcastReceiver
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Ignores broadcasts after replacement or after the connection generation has
                // moved on.
                if (bondReceiver !== receiver || !connectionGate.isCurrent(generation)) return
                if (intent == null) return
                val changed = bluetoothDeviceExtra(intent) ?: return
                if (changed.address != device.address) return
                // BOND_BONDING and the ERROR default, used when the extra is missing, fall through
                // without action, so the receiver keeps waiting.
                when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                    BluetoothDevice.BOND_BONDED -> {
                        unregisterBondReceiver(receiver)
                        connectClassicSocket(device, onState, generation)
                    }

                    BluetoothDevice.BOND_NONE -> {
                        unregisterBondReceiver(receiver)
                        onState("系统配对未完成，请重试。")
                    }
                }
            }
        }
        bondReceiver = receiver
        registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        return receiver
    }

    @Suppress("DEPRECATION")
    internal fun unregisterBondReceiver(expected: BroadcastReceiver? = null) {
        val receiver = bondReceiver ?: return
        if (expected != null && receiver !== expected) return
        runCatching { context.unregisterReceiver(receiver) }
        if (bondReceiver === receiver) bondReceiver = null
    }

    internal fun connectClassicSocket(device: BluetoothDevice, onState: (String) -> Unit, generation: Long) {
        // Runs on its own thread because both connect() and read() block.
        Thread(
            {
                var socket: BluetoothSocket? = null
                var connected = false
                try {
                    if (!connectionGate.isCurrent(generation)) return@Thread
                    adapter?.cancelDiscovery()
                    // uuids can be null before a service lookup, so it is treated as an empty
                    // list.
                    val advertised = device.uuids.orEmpty().map { it.uuid }
                    val uuid = advertised.firstOrNull { it == SPP_UUID } ?: SPP_UUID
                    onState("$uuid")
                    val connectedSocket = device.createRfcommSocketToServiceRecord(uuid) ?: return@Thread
                    socket = connectedSocket
                    // The socket is claimed before connect(), so closeClassicSockets on another
                    // thread can close it and abort the blocking connect.
                    if (!claimConnectingSocket(generation, connectedSocket)) {
                        runCatching { connectedSocket.close() }
                        return@Thread
                    }
                    connectedSocket.connect()
                    // If the socket was closed or replaced while connecting, the thread exits, and
                    // the finally block closes it.
                    if (!promoteClassicSocket(generation, connectedSocket)) return@Thread
                    connectedAddress = device.address
                    preferences.edit()
                        .putString("last_address", device.address)
                        .putString("last_name", device.name.orEmpty())
                        .apply()
                    onState("${device.name ?: device.address}")
                    connected = true
                    val inputStream = connectedSocket.inputStream
                    // The buffer is reused across reads. copyOf(count) hands each callback its own
                    // array holding only the bytes just read.
                    val packet = ByteArray(512)
                    while (
                        isCurrentClassicSocket(generation, connectedSocket) &&
                        connectedSocket.isConnected
                    ) {
                        val count = inputStream.read(packet)
                        // read returns -1 at end of stream, which ends the loop, and the finally
                        // block reports the disconnect.
                        if (count <= 0) break
                        if (!isCurrentClassicSocket(generation, connectedSocket)) break
                        onIncomingData(SPP_UUID, packet.copyOf(count), onState) {
                            isCurrentClassicSocket(generation, connectedSocket)
                        }
                    }
                } catch (error: Throwable) {
                    // Closing an old socket makes its blocked connect or read throw. The error is
                    // shown only when this socket still belongs to the current generation, so a
                    // normal replacement stays silent.
                    if (socket != null && ownsClassicSocket(generation, socket)) {
                        onState(
                            "${error.javaClass.simpleName}${error.message.orEmpty()}\n" +
                                "如果系统已配对但仍失败，说明仪器可能使用厂家私有串口 UUID。"
                        )
                    }
                } finally {
                    // Releases the slots that still hold this socket and closes it. The disconnect
                    // message and state reset happen only when this thread had connected and was
                    // still current.
                    socket?.let { expected ->
                        val current = releaseClassicSocket(generation, expected)
                        runCatching { expected.close() }
                        if (current && connected) {
                            connectedAddress = null
                            resetPacketState()
                            onState("普通蓝牙串口已断开。")
                        }
                    }
                }
            },
            "obnevik-colorimeter-spp-$generation"
        ).start()
    }

    /**
     * Refuses the new client when the generation is stale or a client is already stored, so two
     * GATT clients never share the slot.
     */
    private fun claimGatt(generation: Long, candidate: BluetoothGatt): Boolean =
        synchronized(connectionLock) {
            if (!connectionGate.isCurrent(generation) || gatt != null) return false
            gatt = candidate
            true
        }

    /**
     * Reads the volatile field without the lock. This is enough for a check, while changes go
     * through the locked methods.
     */
    private fun isCurrentGatt(generation: Long, callbackGatt: BluetoothGatt): Boolean =
        connectionGate.accepts(generation, gatt, callbackGatt)

    private fun releaseGatt(generation: Long, callbackGatt: BluetoothGatt): Boolean =
        synchronized(connectionLock) {
            if (!connectionGate.accepts(generation, gatt, callbackGatt)) return false
            gatt = null
            true
        }

    /**
     * Takes and clears the stored client under the lock, then disconnects and closes it outside
     * the lock, so no callback waits on that lock during shutdown.
     */
    private fun closeGattConnection() {
        val old = synchronized(connectionLock) {
            val current = gatt
            gatt = null
            current
        }
        runCatching { old?.disconnect() }
        runCatching { old?.close() }
    }

    private fun closeStaleGatt(staleGatt: BluetoothGatt) {
        runCatching { staleGatt.disconnect() }
        runCatching { staleGatt.close() }
    }

    private fun claimConnectingSocket(
        generation: Long,
        candidate: BluetoothSocket
    ): Boolean = synchronized(connectionLock) {
        // Rejects a socket when either slot is occupied, so only one socket can be connecting or
        // connected at a time.
        if (!connectionGate.isCurrent(generation) ||
            connectingSocket != null ||
            classicSocket != null
        ) return false
        connectingSocket = candidate
        true
    }

    private fun promoteClassicSocket(
        generation: Long,
        candidate: BluetoothSocket
    ): Boolean = synchronized(connectionLock) {
        // Promotion requires the candidate to still be the connecting socket of the current
        // generation. After a teardown cleared the slot, it fails.
        if (!connectionGate.accepts(generation, connectingSocket, candidate)) return false
        connectingSocket = null
        classicSocket = candidate
        true
    }

    private fun isCurrentClassicSocket(
        generation: Long,
        candidate: BluetoothSocket
    ): Boolean = connectionGate.accepts(generation, classicSocket, candidate)

    /**
     * Counts a socket as owned while it is either connecting or connected, so errors during
     * connect() are reported too.
     */
    private fun ownsClassicSocket(
        generation: Long,
        candidate: BluetoothSocket
    ): Boolean = connectionGate.isCurrent(generation) && synchronized(connectionLock) {
        connectingSocket === candidate || classicSocket === candidate
    }

    /**
     * Returns true when the candidate held either slot. For a stale generation, it returns false
     * without touching the slots, because a teardown already emptied them.
     */
    private fun releaseClassicSocket(
        generation: Long,
        candidate: BluetoothSocket
    ): Boolean = synchronized(connectionLock) {
        if (!connectionGate.isCurrent(generation)) return false
        var owned = false
        if (connectingSocket === candidate) {
            connectingSocket = null
            owned = true
        }
        if (classicSocket === candidate) {
            classicSocket = null
            owned = true
        }
        owned
    }

    private fun closeClassicSockets() {
        // Takes and clears both slots under the lock, then closes the sockets outside it. Closing
        // is what unblocks a connect() or read() on the socket thread.
        val sockets = synchronized(connectionLock) {
            listOfNotNull(connectingSocket, classicSocket).distinct().also {
                connectingSocket = null
                classicSocket = null
            }
        }
        sockets.forEach { runCatching { it.close() } }
    }

    /**
     * Any device type value not listed maps to UNKNOWN.
     */
    private fun transport(device: BluetoothDevice): BluetoothTransport = when (device.type) {
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> BluetoothTransport.CLASSIC
        BluetoothDevice.DEVICE_TYPE_LE -> BluetoothTransport.BLE
        BluetoothDevice.DEVICE_TYPE_DUAL -> BluetoothTransport.DUAL
        else -> BluetoothTransport.UNKNOWN
    }

    /**
     * Writes a raw hex command to available WRITE channels, or to the SPP socket when
     * a Classic connection is open.
     */
    fun writeHexCommand(
        hexText: String,
        appendChecksum: Boolean,
        targetUuidSuffix: String? = null,
        onState: (String) -> Unit
    ) {
        // A connected SPP socket takes priority. The GATT path is used only when no socket is
        // connected.
        if (!hasRequiredPermissions()) {
            onState("")
            return
        }
        classicSocket?.takeIf { it.isConnected }?.let { socket ->
            val command = parseHex(hexText) ?: run {
                onState("")
                return
            }
            writeClassicCommands(
                listOf(if (appendChecksum) command + byteArrayOf(checksum(command)) else command),
                onState
            )
            return
        }
        val connectedGatt = gatt ?: run {
            onState("")
            return
        }
        var command = parseHex(hexText) ?: run {
            onState("")
            return
        }
        // Appends the low byte of the sum of all bytes. For example, 01 02 FF sums to 258, so 0x02
        // is appended.
        if (appendChecksum) command += byteArrayOf(checksum(command))
        // Every characteristic with WRITE or WRITE_NO_RESPONSE is a target, so the same command
        // goes to each one.
        val writeChannels = connectedGatt.services
            .orEmpty()
            .flatMap { it.characteristics }
            .filter {
                (it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) ||
                    (it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
            }
            .filter {
                // A suffix selects UUIDs written in the standard 16-bit form. For example, "ffe1"
                // matches 0000ffe1-0000-1000-8000-00805f9b34fb.
                targetUuidSuffix == null ||
                    it.uuid.toString().startsWith("0000$targetUuidSuffix", ignoreCase = true)
            }
        if (writeChannels.isEmpty()) {
            onState("没有发现匹配的 WRITE 特征，无法发送命令。目标：${targetUuidSuffix.orEmpty()}")
            return
        }
        activeOnState = onState
        // Clearing drops writes still queued from an earlier command, so the two commands' bytes
        // never mix.
        writeQueue.clear()
        writeChannels.forEach { writeQueue.add(PendingWrite(it, command)) }
        onState(
            command.toHexString() +
                writeChannels.joinToString { it.uuid.toString() } +
                "\n发送后请按色差仪测量键，观察是否出现不同返回包。"
        )
        // Sends only the first write. onCharacteristicWrite sends each later one.
        writeNextCommand(connectedGatt, onState)
    }

    /**
     * Sends the official measure commands over the SPP socket, or to the first writable
     * GATT channel that matches the command prefix.
     */
    fun readLabWithOfficialCommand(onState: (String) -> Unit) {
        if (!hasRequiredPermissions()) {
            onState("")
            return
        }
        // On a connected socket, the commands go out on the socket thread and the GATT path is
        // skipped.
        classicSocket?.takeIf { it.isConnected }?.let {
            writeClassicCommands(OFFICIAL_MEASURE_COMMANDS, onState)
            return
        }
        val connectedGatt = gatt ?: run {
            onState("")
            return
        }
        // Picks the first characteristic, across all services, whose UUID text passes the prefix
        // test and which has a write property. All commands then share that one channel.
        val writeChannel = connectedGatt.services
            .orEmpty()
            .flatMap { it.characteristics }
            .firstOrNull {
                it.uuid.toString().startsWith("", ignoreCase = true) &&
                    it.properties and (
                        BluetoothGattCharacteristic.PROPERTY_WRITE or
                            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                    ) != 0
            }
        if (writeChannel == null) {
            // Clears the pending flag so a later key packet can start a new attempt.
            physicalReadInProgress = false
            onState("没有找到 FFE1 写入通道，请重新连接设备。")
            return
        }
        activeOnState = onState
        writeQueue.clear()
        OFFICIAL_MEASURE_COMMANDS.forEach { writeQueue.add(PendingWrite(writeChannel, it)) }
        onState(
            "准备执行官方测量命令\n通道：${writeChannel.uuid}" +
                OFFICIAL_MEASURE_COMMANDS[0].toHexString() +
                OFFICIAL_MEASURE_COMMANDS[1].toHexString()
        )
        // Starts the serial write chain. Lab frames that arrive later are decoded in
        // onIncomingData.
        writeNextCommand(connectedGatt, onState)
    }

    /**
     * Arms a Lab read that is triggered when the physical measurement key status
     * packet arrives.
     */
    fun waitPhysicalKeyThenReadLab(onState: (String) -> Unit) {
        if (!hasRequiredPermissions()) {
            onState("")
            return
        }
        // Needs a GATT client or a connected socket. armPhysicalKeyAutoRead is the variant that
        // works without a connection.
        if (gatt == null && classicSocket?.isConnected != true) {
            onState("")
            return
        }
        enablePhysicalKeyAutoRead(onState)
        onState("")
    }

    /** Arms Lab auto-read on the next physical key press, even before a connection exists. */
    fun armPhysicalKeyAutoRead(onState: (String) -> Unit) {
        if (!hasRequiredPermissions()) {
            onState("")
            return
        }
        // connect keeps this flag across its reset, so arming here still works when a connection
        // opens later.
        enablePhysicalKeyAutoRead(onState)
        onState(if (connectedAddress == null) "" else "")
    }

    private fun enablePhysicalKeyAutoRead(onState: (String) -> Unit) {
        activeOnState = onState
        readLabAfterPhysicalKey = true
        physicalReadInProgress = false
        // Zero makes the first key packet pass the debounce, since now - 0 is far above 1,500 ms.
        lastPhysicalKeyMillis = 0L
    }

    /** Writes the commands on a background thread and stops once the socket is replaced. */
    private fun writeClassicCommands(
        commands: List<ByteArray>,
        onState: (String) -> Unit
    ) {
        val socket = classicSocket?.takeIf { it.isConnected } ?: run {
            onState("")
            return
        }
        // Takes a snapshot of the generation, so a connection switch during the writes stops the
        // remaining commands.
        val generation = connectionGate.current()
        Thread {
            runCatching {
                val output = socket.outputStream
                commands.forEachIndexed { index, command ->
                    if (!isCurrentClassicSocket(generation, socket)) return@Thread
                    output.write(command)
                    output.flush()
                    if (isCurrentClassicSocket(generation, socket)) {
                        onState("${index + 1}/${commands.size}${command.toHexString()}")
                    }
                    // An 80 ms pause between commands. With two commands, the second starts about
                    // 80 ms after the first.
                    Thread.sleep(80)
                }
            }.onFailure { error ->
                physicalReadInProgress = false
                if (isCurrentClassicSocket(generation, socket)) {
                    onState(error.message ?: error.javaClass.simpleName)
                }
            }
        }.start()
    }

    /**
     * Does the same teardown as prepareForReplacementScan, but keeps the device cache and the
     * remembered meter, and also drops the Lab listener.
     */
    fun closeConnections() {
        connectionGate.invalidate()
        stopScan()
        unregisterBondReceiver()
        closeGattConnection()
        closeClassicSockets()
        connectedAddress = null
        resetPacketState()
        activeOnState = null
        activeOnLab = null
    }

    fun buildProtocolStatus(): String {
        return "当前已实现 BLE 扫描和连接骨架；读取 Lab/RGB/DeltaE 需要色差仪 SDK、服务 UUID、特征值 UUID 或协议文档。"
    }

    /**
     * Uses the system name first and the scan record's device name second. Every result is cached
     * and reported, whatever its name.
     */
    private fun handleScanResult(result: ScanResult, onDevice: (ColorimeterDevice) -> Unit) {
        val device = result.device ?: return
        val name = runCatching { device.name }.getOrNull() ?: result.scanRecord?.deviceName.orEmpty()
        devices[device.address] = device
        debugLog("modern BLE result name=$name address=${device.address} rssi=${result.rssi}")
        onDevice(
            ColorimeterDevice(
                name = name,
                address = device.address,
                rssi = result.rssi,
                transport = transport(device)
            )
        )
    }

    /**
     * Walks the advertisement's length-type-data fields, where the length byte counts the type
     * byte plus the data. For example, 05 09 41 42 43 44 has length 5 and type 09, so the name is
     * the 4 bytes that follow.
     */
    private fun advertisedName(scanRecord: ByteArray?): String? {
        if (scanRecord == null) return null
        var index = 0
        while (index < scanRecord.size) {
            val length = scanRecord[index].toInt() and 0xFF
            // A zero length marks the padding after the last field, so parsing stops there.
            if (length == 0) break
            val fieldStart = index + 1
            val nextField = index + length + 1
            // A field that runs past the end of the record stops parsing instead of reading out of
            // bounds.
            if (fieldStart >= scanRecord.size || nextField > scanRecord.size) break
            val type = scanRecord[fieldStart].toInt() and 0xFF
            // 0x08 and 0x09 are the shortened and complete local name fields.
            if ((type == 0x08 || type == 0x09) && length > 1) {
                return runCatching {
                    String(scanRecord, fieldStart + 1, length - 1, Charsets.UTF_8)
                        .trim(*charArrayOf()).ifBlank { null }
                }.getOrNull()
            }
            // Moves to the byte just after this field's data, past the length byte and its length
            // bytes.
            index = nextField
        }
        return null
    }

    /**
     * The numeric error code is appended to whichever message is chosen, including for unknown
     * codes.
     */
    private fun scanErrorMessage(errorCode: Int): String = when (errorCode) {
        ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "扫描已经在运行"
        ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> ""
        ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "手机不支持当前 BLE 扫描方式"
        ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> ""
        ScanCallback.SCAN_FAILED_SCANNING_TOO_FREQUENTLY -> "扫描点击过于频繁，请等待约 30 秒再试"
        else -> ""
    } + "$errorCode"

    /**
     * Lists services and their characteristics, numbered from 1, each with its property flags.
     * trim drops the final line break.
     */
    private fun buildGattReport(gatt: BluetoothGatt, status: Int): String {
        val services = gatt.services.orEmpty()
        return buildString {
            appendLine("已连接并发现蓝牙服务：status=$status${services.size}")
            appendLine("请把下面 UUID 截图发给我，用来判断测量命令和读数通道。")
            services.forEachIndexed { serviceIndex, service ->
                appendLine()
                appendLine("${serviceIndex + 1}: ${service.uuid}")
                service.characteristics.forEachIndexed { index, characteristic ->
                    appendLine(
                        "${index + 1}: ${characteristic.uuid}    ${propertyText(characteristic.properties)}"
                    )
                }
            }
        }.trim()
    }

    /**
     * Flags are listed in a fixed order. For example, 0x12 (READ 0x02 plus NOTIFY 0x10) gives
     * "[READ, NOTIFY]".
     */
    private fun propertyText(properties: Int): String {
        val names = mutableListOf<String>()
        if (properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) names += "READ"
        if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) names += "WRITE"
        if (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
            names += "WRITE_NO_RESPONSE"
        }
        if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) names += "NOTIFY"
        if (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) names += "INDICATE"
        return if (names.isEmpty()) "" else names.joinToString(prefix = "[", postfix = "]")
    }

    private fun enableNotifyChannels(gatt: BluetoothGatt, onState: (String) -> Unit) {
        // Drops entries left over from an earlier connection before refilling.
        notifyQueue.clear()
        gatt.services
            .orEmpty()
            .flatMap { it.characteristics }
            .filter {
                (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) ||
                    (it.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0)
            }
            .forEach { notifyQueue.add(it) }

        if (notifyQueue.isEmpty()) {
            onState("没有发现 NOTIFY/INDICATE 通道。后续只能尝试 READ 或厂家协议。")
            return
        }
        onState(
            "${notifyQueue.size} 个可监听通道，正在开启通知。开启后请按色差仪测量键，看是否有原始数据返回。"
        )
        // Enables one channel. Each onDescriptorWrite moves on to the next, and reads start after
        // the last one.
        enableNextNotify(gatt, onState)
    }

    private fun enableNextNotify(gatt: BluetoothGatt, onState: (String) -> Unit) {
        // An empty queue means all channels are done, so the read phase starts.
        val characteristic = notifyQueue.removeFirstOrNull() ?: run {
            readReadableCharacteristics(gatt, onState)
            return
        }
        val notificationSet = gatt.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(CCCD_UUID)
        // When enabling fails, no descriptor callback will come, so the chain moves straight to
        // the next characteristic.
        if (!notificationSet || descriptor == null) {
            onState("通知开启失败：${characteristic.uuid}\nset=$notificationSet, descriptor=${descriptor != null}")
            enableNextNotify(gatt, onState)
            return
        }
        // A characteristic that supports INDICATE is subscribed for indications, even if it also
        // supports NOTIFY.
        descriptor.value = if (
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
        ) {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        @Suppress("DEPRECATION")
        gatt.writeDescriptor(descriptor)
    }

    private fun readReadableCharacteristics(gatt: BluetoothGatt, onState: (String) -> Unit) {
        readQueue.clear()
        gatt.services
            .orEmpty()
            .flatMap { it.characteristics }
            .filter { it.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0 }
            .forEach { readQueue.add(it) }
        if (readQueue.isEmpty()) {
            onState("没有发现可主动读取的 READ 特征。")
            return
        }
        onState("开始主动读取 ${readQueue.size} 个 READ 特征，用来判断是否有当前颜色值或设备信息。")
        readNextCharacteristic(gatt, onState)
    }

    private fun readNextCharacteristic(gatt: BluetoothGatt, onState: (String) -> Unit) {
        val characteristic = readQueue.removeFirstOrNull() ?: run {
            onState("READ 特征读取完成。若白/黑/金色测量包仍完全一样，说明还缺少 App 主动测量命令。")
            return
        }
        // A read that the stack refuses to start gets no callback, so the next one is tried at
        // once.
        if (!gatt.readCharacteristic(characteristic)) {
            onState("${characteristic.uuid}")
            readNextCharacteristic(gatt, onState)
        }
    }

    private fun onCharacteristicReadResult(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int,
        onState: (String) -> Unit
    ) {
        val hex = value.joinToString(" ") { byte -> "".format(byte) }
        // Shows the bytes as text, with line breaks removed and only printable ASCII kept, so
        // binary packets display without control characters.
        val ascii = String(value, Charset.forName("UTF-8"))
            .replace("\r", "")
            .replace("\n", "")
            .filter { it in ' '..'~' || it == '\\' }
        onState(
            "${characteristic.uuid}\n" +
                "status=$status\nHEX：${hex.ifBlank { "" }}" +
                ascii.ifBlank { "" }
        )
    }

    /**
     * Sends one queued write. onCharacteristicWriteResult sends the next, and an empty queue
     * reports completion.
     */
    private fun writeNextCommand(gatt: BluetoothGatt, onState: (String) -> Unit) {
        val pending = writeQueue.poll() ?: run {
            onState("协议命令写入完成。现在请观察是否收到新的通知包，或按色差仪测量键再看返回。")
            return
        }
        val characteristic = pending.characteristic
        // Uses acknowledged writes when the characteristic supports them, and WRITE_NO_RESPONSE
        // otherwise.
        characteristic.writeType = if (
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
        ) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        characteristic.value = pending.value
        // A write the stack refuses gets no callback, so the pending key read is cleared and the
        // next entry is tried at once.
        if (!gatt.writeCharacteristic(characteristic)) {
            physicalReadInProgress = false
            onState("${characteristic.uuid}")
            writeNextCommand(gatt, onState)
        }
    }

    private fun onCharacteristicWriteResult(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
        onState: (String) -> Unit
    ) {
        onState("${characteristic.uuid}\nstatus=$status")
        writeNextCommand(gatt, onState)
    }

    private fun onIncomingData(
        uuid: UUID,
        value: ByteArray,
        onState: (String) -> Unit,
        isActiveConnection: () -> Boolean
    ) {
        // Checks at entry and again inside emitState, because the nested
        // readLabWithOfficialCommand call can run while the connection is being replaced.
        if (!isActiveConnection()) return
        val emitState: (String) -> Unit = { message ->
            if (isActiveConnection()) onState(message)
        }
        val hex = value.joinToString(" ") { byte -> "".format(byte) }
        val ascii = String(value, Charset.forName("UTF-8"))
            .replace("\r", "")
            .replace("\n", "")
            .filter { it in ' '..'~' || it == '\\' }
        // Counted before any other handling, so every packet, including key packets, affects the
        // repeat label.
        val duplicateInfo = duplicateStatus(hex)
        // A physical-key status packet triggers one debounced official Lab read.
        if (
            readLabAfterPhysicalKey &&
            value.contentEquals(PHYSICAL_KEY_STATUS_PACKET)
        ) {
            val now = System.currentTimeMillis()
            // For example, if the last accepted press was at 10,000 ms, a packet at 11,200 ms is
            // ignored (a gap of 1,200), while one at 11,600 ms is accepted (a gap of 1,600).
            if (!physicalReadInProgress && now - lastPhysicalKeyMillis > PHYSICAL_KEY_DEBOUNCE_MS) {
                physicalReadInProgress = true
                lastPhysicalKeyMillis = now
                emitState("")
                readLabWithOfficialCommand(emitState)
            }
        }
        // A decoded frame ends the pending key read and goes to the listener only if this
        // connection is still current.
        val lab = decodeOfficialLab(value)
        if (lab != null) {
            physicalReadInProgress = false
            if (isActiveConnection()) activeOnLab?.invoke(lab)
        }
        // A frame with the Lab header whose values fail the checks also ends the pending read, so
        // the next key press can retry.
        if (lab == null && physicalReadInProgress && value.isOfficialLabPacket()) {
            physicalReadInProgress = false
            emitState("")
        }
        val labText = lab?.let {
            "${formatLab(it.l)}${formatLab(it.a)}${formatLab(it.b)}"
        }.orEmpty()
        // The guessed decodings are added to every report, whether or not Lab decoding worked.
        val report = protocolHint(value)
        emitState(
            "收到色差仪数据\n" +
                "$duplicateInfo$uuid\nHEX：$hex" +
                "${ascii.ifBlank { "" }}$labText\n$report"
        )
    }

    private fun decodeOfficialLab(value: ByteArray): LabColor? {
        // A Lab frame starts with BB 03; values are little-endian Float32 at offsets 5, 9 and 13.
        if (value.size < 18) return null
        if (value[0].toUnsignedInt() != 0xBB || value[1].toUnsignedInt() != 0x03) return null
        val buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN)
        val l = buffer.getFloat(5).toDouble()
        val a = buffer.getFloat(9).toDouble()
        val b = buffer.getFloat(13).toDouble()
        // An all-zero triple is treated as no reading, not as black.
        if (l == 0.0 && a == 0.0 && b == 0.0) return null
        // L is limited to 0 to 100 and a, b to ±150. Any value outside these, NaN included,
        // rejects the whole frame.
        if (l !in 0.0..100.0 || a !in -150.0..150.0 || b !in -150.0..150.0) return null
        return LabColor(roundLab(l), roundLab(a), roundLab(b))
    }

    /**
     * Checks only the length and header, so it also recognizes frames that decodeOfficialLab
     * rejected.
     */
    private fun ByteArray.isOfficialLabPacket(): Boolean =
        size >= 18 &&
            this[0].toUnsignedInt() == 0xBB &&
            this[1].toUnsignedInt() == 0x03

    /**
     * Repeated identical packets count up. For example, the same hex three times gives counts 1, 2
     * and 3, and a different packet resets the count to 1.
     */
    private fun duplicateStatus(hex: String): String {
        return if (hex == lastPacketHex) {
            duplicatePacketCount += 1
            "$duplicatePacketCount"
        } else {
            lastPacketHex = hex
            duplicatePacketCount = 1
            ""
        }
    }

    /**
     * Clears the queues and the auto-read state together. Callers that want to keep auto-read,
     * such as connect, save and restore it.
     */
    private fun resetPacketState() {
        lastPacketHex = null
        duplicatePacketCount = 0
        notifyQueue.clear()
        readQueue.clear()
        writeQueue.clear()
        readLabAfterPhysicalKey = false
        physicalReadInProgress = false
        lastPhysicalKeyMillis = 0L
    }

    /**
     * Builds guessed readings for packets of unknown format: the size, a 0xBB marker, the second
     * and last bytes, and 16-bit decodings starting at offset 2.
     */
    private fun protocolHint(value: ByteArray): String {
        val lines = mutableListOf<String>()
        lines += "协议解析助手："
        lines += "${value.size}"
        if (value.firstOrNull()?.toUnsignedInt() == 0xBB) {
            lines += ""
        }
        if (value.size >= 2) {
            lines += value[1].toHexByte()
        }
        if (value.size >= 2) {
            lines += value.last().toHexByte()
        }
        lines += "16位大端候选(÷100)：${signed16Candidates(value, 2, true, 100.0)}"
        lines += "16位大端候选(÷10)：${signed16Candidates(value, 2, true, 10.0)}"
        lines += "16位小端候选(÷100)：${signed16Candidates(value, 2, false, 100.0)}"
        return lines.joinToString(separator = "\n")
    }

    private fun signed16Candidates(
        value: ByteArray,
        start: Int,
        bigEndian: Boolean,
        divisor: Double
    ): String {
        // Fewer than start + 2 bytes means there is no complete pair to decode.
        if (value.size < start + 2) return ""
        val candidates = mutableListOf<String>()
        var index = start
        // Reads pairs of bytes from start onward. A trailing odd byte is ignored.
        while (index + 1 < value.size) {
            val high = value[index].toUnsignedInt()
            val low = value[index + 1].toUnsignedInt()
            val raw = if (bigEndian) {
                (high shl 8) or low
            } else {
                (low shl 8) or high
            }
            // For example, bytes FE 0C read big-endian give 65036, which becomes -500, or -5.0
            // after dividing by 100. Read little-endian they give 0x0CFE, which is 3326, or 33.26.
            val signed = if (raw >= 0x8000) raw - 0x10000 else raw
            candidates += "".format(signed / divisor)
            index += 2
        }
        return candidates.joinToString(", ")
    }

    private fun Byte.toHexByte(): String = "".format(toUnsignedInt())

    private fun ByteArray.toHexString(): String =
        joinToString(" ") { it.toHexByte() }

    private fun parseHex(hexText: String): ByteArray? {
        // After the regex cleanup, empty or odd-length text is rejected. For example, "A1B" has 3
        // digits and returns null.
        val clean = hexText.replace(Regex(""), "")
        if (clean.isEmpty() || clean.length % 2 != 0) return null
        // A pair that is not valid hex makes the whole parse return null, with no partial result.
        return runCatching {
            clean.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        }.getOrNull()
    }

    private fun checksum(value: ByteArray): Byte {
        // Sums unsigned byte values and keeps the low 8 bits. For example, 80 90 sums to 272
        // (0x110), giving 0x10.
        val sum = value.sumOf { it.toUnsignedInt() }
        return (sum and 0xFF).toByte()
    }

    /**
     * Masks the sign extension away. For example, byte -1 becomes 255.
     */
    private fun Byte.toUnsignedInt(): Int = toInt() and 0xFF

    /**
     * Rounds to two decimals. For example, 52.3456 becomes round(5234.56) / 100, which is 52.35.
     */
    private fun roundLab(value: Double): Double = round(value * 100) / 100

    private fun formatLab(value: Double): String = "".format(value)

    private fun debugLog(message: String) {
        // Logs only in builds marked debuggable, so release builds do not log scan results.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            Log.d(TAG, message)
        }
    }
}
