/*
 * Talks to an adapter that takes text commands and ends each reply with a '>' prompt, over either
 * a classic RFCOMM socket or a BLE GATT link. open connects first; for BLE it waits on the ready
 * latch, which the GATT callbacks release once setup succeeds or fails. query then writes one
 * command and collects reply bytes until the prompt. Over BLE, notification packets reach the
 * reader through the bounded input queue, and an empty packet there means the link dropped or was
 * closed. close may run on another thread: it sets closed and wakes both waits.
 */
package ee.elnonor.limit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class Elm extends BluetoothGattCallback implements AutoCloseable {
    /**
     * Time limits in milliseconds: a "0100" command gets 16000 and every other command gets 9000.
     */
    private static final long OBD_BUDGET = 9000, PROBE_BUDGET = 16000;
    private static final int MAX_RESPONSE = 3000, MAX_PACKETS = 128, SLOW_MS = 800;
    private static final String[] BLE_SERVICES = {
            "0000fff0", "0000ffe0", "6e400001", "000018f0", "0000ff00", "0000fff1"};

    /**
     * offer drops packets once 128 are queued. An empty array is used as a wake-up marker, not as
     * data.
     */
    final LinkedBlockingQueue<byte[]> input = new LinkedBlockingQueue<>(MAX_PACKETS);
    /**
     * Released exactly once in practice, by the first of a failed connect, a failed discovery, the
     * descriptor write result, or close.
     */
    final CountDownLatch ready = new CountDownLatch(1);
    volatile BluetoothSocket socket;
    volatile BluetoothGatt gatt;
    volatile BluetoothGattCharacteristic writer;
    volatile boolean connected, closed;
    volatile long deadline;
    /**
     * The last command sent; close checks whether it was "monitor".
     */
    volatile String command = "connect";
    long duration;

    /**
     * Adds the fixed Bluetooth base suffix to an eight-digit prefix, so uuid("00001101") yields
     * "00001101-0000-1000-8000-00805f9b34fb".
     */
    static UUID uuid(String value) {
        return UUID.fromString(value + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * type 2 selects BLE, type 0 a secure RFCOMM socket, and any other value an insecure one.
     */
    void open(Context context, BluetoothDevice device, int type) throws Exception {
        deadline = SystemClock.elapsedRealtime() + 15000;
        if (closed) throw new IOException();
        if (type == 2) {
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            // The latch is also released on failure, so a released latch alone does not mean
            // success; connected must also be true.
            if (!ready.await(14, TimeUnit.SECONDS) || !connected) throw new IOException("BLE UART");
        } else {
            UUID spp = uuid("00001101");
            socket = type == 0
                    ? device.createRfcommSocketToServiceRecord(spp)
                    : device.createInsecureRfcommSocketToServiceRecord(spp);
            // A close that arrives while the socket is being created stops here, before the
            // blocking connect.
            if (closed) throw new IOException();
            socket.connect();
        }
        deadline = 0;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt link, int status, int state) {
        try {
            // On success this returns and setup continues in onServicesDiscovered. Any failure or
            // exception falls through to release the latch and wake a pending query.
            if (!closed && status == BluetoothGatt.GATT_SUCCESS
                    && state == BluetoothProfile.STATE_CONNECTED && link.discoverServices()) return;
        } catch (Exception ignored) {
        }
        connected = false;
        ready.countDown();
        input.offer(new byte[0]);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt link, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS || closed) {
            ready.countDown();
            return;
        }
        try {
            // The outer loop runs over the prefixes, so the order of BLE_SERVICES decides which
            // service wins, whatever order the device lists them in.
            for (String code : BLE_SERVICES)
                for (BluetoothGattService service : link.getServices()) {
                    if (!service.getUuid().toString().startsWith(code)) continue;
                    BluetoothGattCharacteristic notifier = null, writable = null;
                    for (BluetoothGattCharacteristic item : service.getCharacteristics()) {
                        int flags = item.getProperties();
                        // The masks test the Android property bits: 0x30 for notify or indicate,
                        // 0x0c for write or write-without-response.
                        if ((flags & 0x30) != 0 && notifier == null) notifier = item;
                        if ((flags & 0x0c) != 0 && (writable == null
                                || item.getUuid().equals(uuid("0000fff2")))) writable = item;
                    }
                    if (notifier == null || writable == null) continue;
                    BluetoothGattDescriptor descriptor =
                            notifier.getDescriptor(uuid("00002902"));
                    if (descriptor == null
                            || !link.setCharacteristicNotification(notifier, true)) continue;
                    writer = writable;
                    // An acknowledged write is used when the characteristic supports it.
                    writable.setWriteType((writable.getProperties()
                            & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                            ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                            : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    descriptor.setValue((notifier.getProperties()
                            & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    // On success the latch is left to onDescriptorWrite. If the write is refused,
                    // the search moves on to the next candidate.
                    if (link.writeDescriptor(descriptor)) return;
                }
        } catch (Exception ignored) {
        }
        // No usable pair was found, so the latch is released with connected still false.
        ready.countDown();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt link,
                                  BluetoothGattDescriptor descriptor, int status) {
        connected = status == BluetoothGatt.GATT_SUCCESS;
        ready.countDown();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt link,
                                        BluetoothGattCharacteristic value) {
        byte[] raw = value.getValue();
        // The packet is cloned so the queued bytes stay independent of the characteristic's array.
        if (!closed && raw != null) input.offer(raw.clone());
    }

    /**
     * Sends raw followed by a carriage return and returns everything read before '>'. For example,
     * writing "010D" and getting back "41 0D 32\r>" returns "41 0D 32\r".
     */
    String query(String raw) throws Exception {
        if (closed) throw new IOException();
        command = raw;
        long start = SystemClock.elapsedRealtime();
        boolean probe = raw.equals("0100");
        deadline = SystemClock.elapsedRealtime() + (probe ? PROBE_BUDGET : OBD_BUDGET);
        byte[] line = (raw + "\r").getBytes("US-ASCII");
        if (socket != null) socket.getOutputStream().write(line);
        else {
            // Stale packets are dropped first so they are not prepended to this reply.
            input.clear();
            writer.setValue(line);
            if (!connected || !gatt.writeCharacteristic(writer)) throw new IOException();
        }

        StringBuilder builder = new StringBuilder();
        while (builder.length() < MAX_RESPONSE && !closed) {
            byte[] part;
            if (socket != null) {
                // The classic path reads one blocking byte at a time, and the deadline is not
                // applied here.
                int value = socket.getInputStream().read();
                if (value < 0) break;
                part = new byte[]{(byte) value};
            } else {
                // Waits only for the time left, at least 1 ms, so an expired deadline still gets
                // one short poll.
                part = input.poll(
                        Math.max(1, deadline - SystemClock.elapsedRealtime()),
                        TimeUnit.MILLISECONDS);
            }
            // null means the poll timed out; an empty packet is the disconnect or close marker.
            if (part == null || part.length == 0) break;
            for (byte value : part) {
                if (value == '>') {
                    deadline = 0;
                    duration = SystemClock.elapsedRealtime() - start;
                    if (duration > SLOW_MS) Journal.log("OBD slow " + raw + " ms=" + duration);
                    return builder.toString();
                }
                builder.append((char) value);
            }
        }
        // Reached when the input ended, timed out, was closed, or grew past 3000 characters
        // without a prompt.
        throw new IOException("ELM timeout");
    }

    @Override
    public void close() {
        // The flag is set first so callbacks and the read loop stop. The latch and queue are then
        // woken so blocked callers return.
        closed = true;
        ready.countDown();
        input.offer(new byte[0]);
        // A lone carriage return is tried only on a classic socket, and only after "monitor"; any
        // error is ignored.
        if ("monitor".equals(command) && socket != null)
            try {
                socket.getOutputStream().write('\r');
            } catch (Exception ignored) {
            }
        Link.close(socket);
        try {
            if (gatt != null) gatt.close();
        } catch (Exception ignored) {
        }
    }
}
