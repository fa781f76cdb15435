/*
 * Stand-in for an ELM327-style Bluetooth OBD-II adapter on a car, for LIMIT's OBD jobs (Elm, Oil,
 * SpeedPoll, Pids, Bus) where no adapter or car can be had. It reads commands ended by '\r' from
 * one stream and answers on the other, each reply ended by the '>' prompt, from the car values
 * that the run sets (speed, rpm, coolant, load, fuel rate, odometer, wheel speeds):
 *   AT set-up commands (Z, I, E, L, H, S, AT, SP, CSM, CRA, D, RV), mode 01 PIDs 00, 04, 05, 0C,
 *   0D, 5E and A6, and ATMA, which streams CAN frames 0B4 (vehicle speed) or 0AA (four wheel
 *   speeds) until any byte arrives. Any other request gets "?" or "NO DATA".
 * Under Robolectric the streams are those of a shadowed RFCOMM socket. Alone, it reads standard
 * input: printf 'ATE0\r010D\r' | java stubs/elm/ElmAdapter.java 60   (a car at 60 km/h).
 */
package elm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class ElmAdapter implements Runnable {
    /** Odometer in km; below 0 the car does not report it. */
    public volatile int speed, rpm = 800, coolant = 90, load = 20, odometer = -1;
    public volatile double fuelRate = 1.5, volts = 12.6;
    /** Wheel speeds in km/h: front left, front right, rear left, rear right. */
    public volatile double[] wheels = {0, 0, 0, 0};
    final InputStream in;
    final OutputStream out;
    boolean echo = true, linefeeds, headers, spaces = true;
    String filter = "";
    public volatile boolean closed;

    public ElmAdapter(InputStream commands, OutputStream replies) {
        in = commands;
        out = replies;
    }

    public ElmAdapter start() {
        Thread thread = new Thread(this, "ELM327 stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override public void run() {
        StringBuilder line = new StringBuilder();
        try {
            for (int value, idle = 0; ; ) {
                // A writer that does not flush leaves a blocked pipe reader asleep for up to a
                // second, so bytes are looked for every 5 ms; after idle half-seconds the read
                // blocks, and so still sees the link close.
                if (in.available() == 0 && idle++ < 100) {
                    Thread.sleep(5);
                    continue;
                }
                idle = 0;
                if ((value = in.read()) < 0) break;
                if (value != '\r') {
                    if (value != '\n' && line.length() < 64) line.append((char) value);
                    continue;
                }
                String command = line.toString();
                line.setLength(0);
                String reply = answer(command.replace(" ", "").toUpperCase(Locale.US));
                send((echo ? command + "\r" : "") + reply);
            }
        } catch (IOException | InterruptedException ended) {
            // The other side closed the link.
        } finally {
            closed = true;
        }
    }

    void send(String reply) throws IOException {
        String end = linefeeds ? "\r\n" : "\r";
        if (reply != null) out.write((reply.replace("\r", end) + end + end + ">").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    String answer(String command) throws IOException {
        if (command.startsWith("AT")) return at(command.substring(2));
        if (command.startsWith("01") && command.length() == 4) return pid(command.substring(2));
        return command.isEmpty() ? "" : "?";
    }

    String at(String command) throws IOException {
        if (command.equals("Z") || command.equals("I")) return "ELM327 v1.5";
        if (command.equals("RV")) return String.format(Locale.US, "%.1fV", volts);
        if (command.equals("MA")) {
            monitor();
            return null;
        }
        if (command.matches("E[01]")) echo = command.endsWith("1");
        else if (command.matches("L[01]")) linefeeds = command.endsWith("1");
        else if (command.matches("H[01]")) headers = command.endsWith("1");
        else if (command.matches("S[01]")) spaces = command.endsWith("1");
        else if (command.startsWith("CRA")) filter = command.substring(3);
        else if (!command.matches("D|AT[012]|SP[0-9A-C]|CSM[01]")) return "?";
        return "OK";
    }

    String hex(String pid, long value, int bytes) {
        StringBuilder text = new StringBuilder(headers ? "7E8" + (spaces ? " " : "") + String.format("%02X", bytes + 2) : "");
        text.append(headers && spaces ? " " : "").append("41").append(spaces ? " " : "").append(pid);
        for (int i = bytes - 1; i >= 0; i--) text.append(spaces ? " " : "").append(String.format("%02X", (value >> (8 * i)) & 0xff));
        return text.toString();
    }

    String pid(String pid) {
        switch (pid) {
            case "00": return hex(pid, 1L << (32 - 0x04) | 1L << (32 - 0x05) | 1L << (32 - 0x0C) | 1L << (32 - 0x0D), 4);
            case "04": return hex(pid, Math.round(load * 255 / 100.0), 1);
            case "05": return hex(pid, coolant + 40, 1);
            case "0C": return hex(pid, rpm * 4L, 2);
            case "0D": return hex(pid, Math.max(0, Math.min(255, speed)), 1);
            case "5E": return hex(pid, Math.round(fuelRate / 0.05), 2);
            case "A6": return odometer < 0 ? "NO DATA" : hex(pid, odometer * 10L, 4);
            default: return "NO DATA";
        }
    }

    /** Streams the frames that pass the CRA filter, every 50 ms, until a byte arrives. */
    void monitor() throws IOException {
        while (!closed) {
            // Any byte ends the monitor, as on the real chip.
            if (in.available() > 0) {
                in.read();
                break;
            }
            int[] data = new int[8];
            String id;
            if (filter.equals("0AA")) {
                id = "0AA";
                for (int wheel = 0; wheel < 4; wheel++) {
                    int raw = (int) Math.round(wheels[wheel] * 100) + 6767;
                    int offset = (wheel ^ 1) * 2;
                    data[offset] = raw >> 8;
                    data[offset + 1] = raw & 0xff;
                }
            } else {
                id = "0B4";
                int raw = speed * 100;
                data[5] = raw >> 8;
                data[6] = raw & 0xff;
                int sum = 0xbc;
                for (int i = 0; i < 7; i++) sum += data[i];
                data[7] = sum & 0xff;
            }
            StringBuilder frame = new StringBuilder(headers ? id : "");
            for (int value : data) frame.append(spaces ? " " : "").append(String.format("%02X", value));
            out.write((frame + "\r").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try {
                Thread.sleep(50);
            } catch (InterruptedException stop) {
                return;
            }
        }
        out.write("\r>".getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    public static void main(String[] args) {
        ElmAdapter adapter = new ElmAdapter(System.in, System.out);
        adapter.speed = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        adapter.run();
    }
}
