/*
 * Turns the default Bluetooth adapter on or off on request, returning the adapter's enable or
 * disable result, or true when the adapter is already in the requested state.
 */
package com.talmedex.lekcher.api.nearby;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

class BluetoothController {
    private final static String TAG = "BluetoothController";


    public static boolean setBluetoothEnabled(boolean enable) {
        InstrumentLog.logCall(InstrumentLog.enabled? new Exception().getStackTrace()[ 0 ] : null);

        Log.d(TAG, " ** MANAGING BLUETOOTH! ");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean enabled = bluetoothAdapter.isEnabled();

        // Only a real change calls the adapter; enable(true) on an enabled adapter returns true
        // untouched.
        if (enable && !enabled) {
            return bluetoothAdapter.enable();
        } else if(!enable && enabled) {
            return bluetoothAdapter.disable();
        }

        // No need to change bluetooth state
        return true;
    }
}
