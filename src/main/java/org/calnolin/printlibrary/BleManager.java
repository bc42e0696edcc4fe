/*
 * Runs BLE printer discovery through core.wprint and collects the matching beacons. startDiscovery
 * hands a Messenger to core.wprint, and Intents then arrive on a Handler. A "device resolved"
 * Intent carries a ScanResult: its bytes are turned into lowercase hex and the company id is
 * checked against CALNOLIN_SIGNATURE. Matching records become BleBeaconsDevice entries in
 * deviceAdapter, and others are only logged. A "stop discovery" Intent, or close(), calls
 * stopDiscovery2. getProximityData is a separate static helper that estimates distance from RSSI
 * and transmit power.
 */
package org.calnolin.printlibrary;

import android.Manifest;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.util.UUID;

import timber.log.Timber;

public class BleManager {
    public static final int BLE_ADV_COUNT_AVG = 10;
    /**
     * Compared case-insensitively with hex characters 10 to 14 of the scan record.
     */
    public static final String CALNOLIN_SIGNATURE = "fff8";
    public final CalnolinCore core;
    public final BleConnectionListener connectionListener;
    public final Messenger messenger;
    public final DeviceAdapter<BleBeaconsDevice> deviceAdapter;

    public BleManager(final CalnolinCore core, final BleConnectionListener connectionListener) {
        // The no-argument Handler is bound to the Looper of the thread that builds this manager,
        // so discovery messages are handled there. The code inside uses the constructor parameter
        // core, which is already set even though the core field is assigned below.
        Handler mBleDiscoveryHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg != null) {
                    Object obj = msg.obj;
                    if (obj instanceof Intent) {
                        String action = ((Intent) obj).getAction();
                        if (TextUtils.equals(action, "org.androidprinting.intent.ACTION_RETURN_BLE_DEVICE_RESOLVED")) {
                            Timber.d("mBleDiscoveryHandler %s", "DEVICE_RESOLVED");
                            Intent i = (Intent) msg.obj;
                            Bundle extras = i.getExtras();
                            if (extras != null) {
                                Timber.d("mBleDiscoveryHandler %s", extras);
                                //unpack BLE discovery device resolved broadcast extras, Bundle
                                ScanResult result = extras.getParcelable("device.discovery.device_scan_result");
                                String deviceAddr = result.getDevice().getAddress();

                                String deviceName = null;

                                // The device name is read only when BLUETOOTH_CONNECT is granted.
                                // Otherwise, or when it is null, the name from the scan record is
                                // used instead.
                                if (ActivityCompat.checkSelfPermission(core.printService,
                                        Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                    deviceName = result.getDevice().getName();
                                }
                                if (deviceName == null) {
                                    deviceName = result.getScanRecord().getDeviceName();
                                }
                                byte[] tmpScanRecordData = result.getScanRecord().getBytes();

                                // Each byte becomes two lowercase hex digits, e.g. 0xF8 → "f8", so
                                // the string is twice the byte length and matches the character
                                // offsets used by BleBeaconsDevice.
                                StringBuffer sb = new StringBuffer();
                                for(int index = 0; index < tmpScanRecordData.length; ++index) {
                                    sb.append(new String(new char[] {Character.forDigit((tmpScanRecordData[index] & 0xFF) >> 4, 16),
                                            Character.forDigit(tmpScanRecordData[index] & 0x0F, 16)}));
                                }
                                String scanRecordData = sb.toString();

                                String calnolinBtCompanyId = BleBeaconsDevice.getAdvertBtCompanyId(scanRecordData);

                                // Records without the signature are logged and dropped; nothing is
                                // added to the adapter.
                                if(!calnolinBtCompanyId.equalsIgnoreCase(CALNOLIN_SIGNATURE)) {
                                    Timber.w("%s Name: %s", "BleManager", deviceName);
                                    Timber.w("%s Scan record: %s", "BleManager", scanRecordData);
                                    Timber.w("%s Invalid Calnolin Beacon scan result with: %s", "BleManager", calnolinBtCompanyId);
                                } else {
                                    Timber.w("%s Name: %s", "BleManager", deviceName);
                                    Timber.w("%s Calnolin Scan record: %s", "BleManager", scanRecordData);
                                    // The timestamp is the time the result was received here, not
                                    // the radio scan time.
                                    long timeStampTest = System.currentTimeMillis();
                                    BleBeaconsDevice device = new BleBeaconsDevice(scanRecordData, deviceAddr,
                                            deviceName, timeStampTest);
                                    device.setBleRssi(result.getRssi());
                                    deviceAdapter.add(device);
                                }
                            }
                        } else if (TextUtils.equals(action, "org.androidprinting.intent.ACTION_STOP_BLE_DEVICE_DISCOVERY")) {
                            Timber.d("mBleDiscoveryHandler %s", "STOP_DISCOVERY");

                            stopDiscovery2();
                        }
                    }
                }
            }
        };

        // This Messenger is passed to startBleDiscovery, so results come back to the handler
        // above.
        messenger = new Messenger(mBleDiscoveryHandler);
        deviceAdapter = new DeviceAdapter<>(core.printService);

        this.core = core;
        this.connectionListener = connectionListener;

    }

    /**
     * close BLE discovery context
     */
    public void close() {
        stopDiscovery2();
    }

    /**
     * Returns -1.0 when rssi is 0. A ratio below 1 uses ratio^10, e.g. -50/-59 ≈ 0.847 → about
     * 0.19. A ratio of 1 or more uses 0.89976·ratio^7.7095 + 0.111, e.g. -59/-59 = 1 → 1.01076.
     */
    public static double getProximityData(int rssi, int txPower) {
        if (rssi == 0)
            return -1.0;

        double ratio = rssi * (1.0d) / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        } else {
            double distance = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            return distance;
        }
    }

    /**
     * Each call builds a new "discovery:" URI with a random UUID path, so it never reuses the URI
     * from startDiscovery.
     */
    public final void stopDiscovery2() {
        Timber.d("stopDiscovery()");
        final Uri uri = new Uri.Builder()
                .scheme("discovery")
                .path(UUID.randomUUID().toString())
                .build();
        core.wprint.stopBleDiscovery(uri);
    }

    /**
     * Starts BLE discovery under a fresh random URI and routes results to the messenger.
     */
    public void startDiscovery() {
        Timber.d("startDiscovery()");
        final Uri uri = new Uri.Builder()
                .scheme("discovery")
                .path(UUID.randomUUID().toString())
                .build();
        core.wprint.startBleDiscovery(uri, messenger);
    }

}
