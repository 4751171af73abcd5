/*
 * Drives a paired Bluetooth device by sending it framed, checksummed mode commands and tracking
 * acknowledgements so that a mode is re-sent only when the device has not yet confirmed it.
 * connect wires listeners onto a ConnectionManager. State or connect events reset the device to
 * mode 0, and drop or failure events re-arm the acknowledgement counter and reconnect to the
 * stored address. setMode maps an incoming code to a device mode, and sendCommand builds the
 * packet. handleAck updates lastSentMode from replies, which is the shared state that decides
 * whether setMode and resetMode send anything.
 */
package com.solvalix.StrelkaGPS;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.util.Set;

public class DeviceController
{
	private String address = null;
	private int state = 0;

	ConnectionManager connection = null;

	private Context context;

	/**
	 * Field initializers run before this body, so stored preferences override the defaults of 1
	 * and 75 declared further down.
	 */
	public DeviceController(Context context)
	{
		this.context = context;
		try
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			frequency = prefs.getInt("lrFreq",1);
			intensity = prefs.getInt("lrIntensive",75);
		}
		catch (Exception e)
		{
			AppLogger.logError(e, 1010, 3001);
		}
	}

	/**
	 * Returns -1 when Bluetooth is off and asks the user to enable it. Returns 1 when a bonded
	 * device with this address has one of two recognized names. Otherwise it returns 0, including
	 * for a null or empty address.
	 */
	static int detectDeviceType(String address, Context context)
	{
		String deviceName = "";
		int res=0;
		if(address!=null&&address.length()>0)
		{
			try
			{
				final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if(bluetoothAdapter!=null)
				{
					if(bluetoothAdapter.getState()!= BluetoothAdapter.STATE_OFF)
					{
						final Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
						if(devices!=null)
						{
							for (BluetoothDevice device: devices)
							{
								if(device.getAddress().equals(address))
								{
									deviceName = device.getName();
									break;
								}
							}
						}
					}
					else
					{
						res = -1;
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(enableBtIntent);
					}
				}
			}
			catch (Exception e)
			{
			}
			if(deviceName!=null&&(deviceName.equals("BC04-B")||deviceName.equals("Taganai SmartAlarm")))
			{
				res=1;
			}
		}
		return res;
	}

	/**
	 * Starts at -3 so that three acknowledgements are needed before it reaches 0. Any negative
	 * value differs from every mode, which forces the next command to be sent.
	 */
	int lastSentMode = -3;
	int mode = 0;
	int spareA=-1;
	int spareB=-1;
	int frequency=1;
	int intensity=75;

	private void handleAck(byte[] packet)
	{
		if(packet.length>6)
		{
			// Acknowledged when bytes 5 and 6 are both '0'
			byte s1 = packet[6-1];
			byte s2 = packet[7-1];

			if(s1!=0x30||s2!=0x30) return;
			// Each acknowledgement moves a negative counter one step toward zero (-3, -2, -1, 0).
			// After that it records the current mode as confirmed.
			lastSentMode = lastSentMode<0?lastSentMode+1:mode;
		}
	}

	private boolean sendLine(String text)
	{
		if(connection!=null)
			connection.send(text, false);
		return true;
	}

	/**
	 * Adds every byte written so far as signed Java values, modulo 255, and returns the
	 * complement. For 0x10, 3, 1, 1, 75 the sum is 96, so the result is (255-96+1)%255 = 160
	 * (0xA0).
	 */
	int checksum(ByteBuffer packet)
	{
		int total = 0;
		for (int i = 0; i < packet.position(); i++)
			total = (total + packet.get(i)) % 255;
		return ((255 - total) + 1) % 255;
	}

	public synchronized void disconnect()
	{
		if(connection!=null) connection.stop();
		connection=null;
		// Clearing the address stops the drop and failure listeners from reconnecting.
		address=null;
	}

	public void setMode(int mode)
	{
		this.mode=6;

		// A negative code sends an all-zero command and returns without any acknowledgement check.
		if (mode < 0)
		{
			try
			{
				sendCommand(0, 0, 0);
			}
			catch(Exception e)
			{
			}
			return;
		}
		if (mode == 0x0f || mode == 0xc0 || mode == 0xc7)
		{
			this.mode=1;
		}
		else if (mode == 0x9c || mode == 0x10 || mode == 0x9c)
		{
			this.mode=2;
		}
		else if (mode == 0xe3)
		{
			this.mode=3;
		}
		else if (mode == 0xce)
		{
			this.mode=5;
		}
		else if (mode == 0x44)
		{
			this.mode=4;
		}
		else
		{
			this.mode=6;
		}

		if (this.mode > 0)
		{
			// Skips sending when the device has already acknowledged this mode.
			if(lastSentMode!=this.mode)
			{
				try
				{
					sendCommand(this.mode, intensity, frequency);
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	@Override
	protected void finalize()
	{
		disconnect();
	}

	public synchronized void connect(String address)
	{
		connection = new ConnectionManager(context);
		if (connection == null || !connection.isAvailable())
		{
			disconnect();
			return;
		}

		if(connection != null)
		{
			connection.setStateListener(new ConnectionManager.StateListener()
			{
				@Override
				public void onStateChanged(int conState) {
					state = conState;
					if(conState== 3)
					{
						resetMode();
					}
				}
			});

			connection.setLineListener(new ConnectionManager.LineListener()
			{
				@Override
				public void onNewConnection(String str, String str2) {
				}

				@Override
				public void onStarted() {
				}
			});

			connection.setDisconnectListener(new ConnectionManager.DisconnectListener()
			{
				@Override
				public void onConnected(String str, String str2) {
					resetMode();
				}

				@Override
				public void onDisconnected() {
					lastSentMode = -3;
					// Reconnects only while an address is stored, that is, until disconnect clears
					// it.
					if(connection!=null&&DeviceController.this.address!=null) connection.connect(DeviceController.this.address);
				}

				@Override
				public void onConnectionFailed() {
					lastSentMode = -3;
					if(connection!=null&&DeviceController.this.address!=null) connection.connect(DeviceController.this.address);
				}
			});

			connection.setDataListener(new ConnectionManager.DataListener()
			{
				@Override
				public void onDataReceived(byte[] data, String device) {
					try
					{
						handleAck(data);
					}
					catch(Exception e)
					{
					}
				}

			});
		}

		if (connection != null && address != null)
		{
			connection.prepare();
			connection.start(false);
			connection.connect(address);
			// Stored after connect is issued. The reconnect listeners read it from this field.
			this.address = address;
		}

		return;
	}

	public void resetMode()
	{
		mode = 0;
		if(lastSentMode!=mode)
		{
			try
			{
				sendCommand(mode, 1, 0);
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Frame layout is 0x10, length 3, mode, r2, r1, checksum, sent as ':' plus uppercase hex plus
	 * CRLF. For mode 1, intensity 75, frequency 1 this gives ":100301014BA0\r\n".
	 */
	public void sendCommand(int mode, int r1, int r2)
	{
		ByteBuffer line = ByteBuffer.allocate(50);
		line.put((byte)0x10);

		line.put((byte)3); //Len

		line.put((byte)mode);
		line.put((byte)r2); //Frequency
		line.put((byte)r1); //Intensive

		line.put((byte)checksum(line));

		byte[] str = line.array();
		StringBuffer command = new StringBuffer();
		command.append(':');
		for(int i=0;i<line.position();i++)
		{
			command.append(String.format("%02X", line.get(i)));
		}
		command.append("\r\n");

		sendLine(command.toString());
	}
}
