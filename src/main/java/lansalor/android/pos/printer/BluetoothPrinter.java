/*
 * Adapts a Bluetooth device to the Printer base class: connect opens an RFCOMM socket to the
 * device with the serial port service UUID, and getOutputStream hands that socket's stream to the
 * base class's send methods. Connection state is read from the socket itself, so a closed or
 * failed socket reports not connected.
 */
package lansalor.android.pos.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPrinter extends Printer {

    private BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket;

    private static final UUID UUID_SERIAL_PORT_SERVICE_CLASS = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    public BluetoothPrinter(BluetoothDevice device) {
        bluetoothDevice = device;
    }

    /**
     * Equal to a BluetoothDevice or another BluetoothPrinter when the wrapped devices are equal;
     * anything else falls back to identity equality from Object.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BluetoothDevice) {
            return o.equals(bluetoothDevice);
        } else if (o instanceof BluetoothPrinter) {
            return ((BluetoothPrinter) o).getBluetoothDevice().equals(bluetoothDevice);
        } else {
            return super.equals(o);
        }
    }

    @Override
    public String toString() {
        return bluetoothDevice.getName();
    }

    @Override
    public void connect() throws IOException {
        if (!isConnected()) {
            // A new socket is made on each attempt, and a failed one is closed before rethrowing,
            // so isConnected stays false and a later call can retry.
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID_SERIAL_PORT_SERVICE_CLASS);
            try {
                bluetoothSocket.connect();
            } catch (IOException e) {
                bluetoothSocket.close();
                throw e;
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (isConnected())
            bluetoothSocket.close();
    }

    @Override
    public boolean isConnected() {
        return bluetoothSocket != null && bluetoothSocket.isConnected();
    }

    @Override
    protected OutputStream getOutputStream() throws IOException {
        if (isConnected()) {
            return bluetoothSocket.getOutputStream();
        } else {
            throw new IOException("BluetoothSocket is not connected.");
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
