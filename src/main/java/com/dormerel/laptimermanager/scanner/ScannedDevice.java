/*
 * Holds one scan result: the device, its name, its signal strength and its bond flag. Equality is
 * by hardware address, and DeviceAddress lets a bare address compare equal to a ScannedDevice, for
 * example as an indexOf argument.
 */
package com.dormerel.laptimermanager.scanner;

import android.bluetooth.BluetoothDevice;

public class ScannedDevice {

	public BluetoothDevice device;
	public String name;
	public int rssi;
	public boolean bonded;

	@Override
	public boolean equals(final Object o) {
		if (o instanceof ScannedDevice) {
			final ScannedDevice device = (ScannedDevice) o;
			return this.device.getAddress().equals(device.device.getAddress());
		}
		return super.equals(o);
	}

	public static class DeviceAddress {
		public String address;

		@Override
		public boolean equals(final Object o) {
			if (o instanceof ScannedDevice) {
				final ScannedDevice device = (ScannedDevice) o;
				return address.equals(device.device.getAddress());
			}
			return super.equals(o);
		}
	}

}
