/*
 * Stand-in for phone B, the LIMIT console, which talks to phone A (Link and Remote) over a
 * Bluetooth RFCOMM link: the "LIMIT-B-16" handshake, then one JSON request a turn, each written
 * and read as a modified-UTF-8 string (DataOutputStream.writeUTF), the way Link reads them.
 * Requests: an op-less status poll with the map, and ops such as "settings", "set", "frame",
 * "lock", "open", "drive", "preview", "route" and "send" with their "v" and "key".
 * Under Robolectric the streams are those of the socket that A's shadowed server accepts.
 */
package console;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PhoneB {
    final DataInputStream in;
    final DataOutputStream out;

    public PhoneB(InputStream fromA, OutputStream toA) {
        in = new DataInputStream(fromA);
        out = new DataOutputStream(toA);
    }

    /** Greets A; returns A's greeting, "LIMIT-A-16" when A accepts this console. */
    public String hello() throws IOException {
        out.writeUTF("LIMIT-B-16");
        out.flush();
        return in.readUTF();
    }

    /** Sends one JSON request and returns A's JSON reply. */
    public String request(String json) throws IOException {
        out.writeUTF(json);
        out.flush();
        return in.readUTF();
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** The routine status poll, with the map around A's position. */
    public String poll() throws IOException {
        return request("{\"map\":true}");
    }

    public String op(String name, int value) throws IOException {
        return request("{\"op\":" + quote(name) + ",\"v\":" + value + "}");
    }

    public String op(String name, int value, String key) throws IOException {
        return request("{\"op\":" + quote(name) + ",\"v\":" + value + ",\"key\":" + quote(key) + "}");
    }

    /** Changes one setting of A's menu; old is the value B last saw. */
    public String set(String key, int value, int old) throws IOException {
        return request("{\"op\":\"set\",\"key\":" + quote(key) + ",\"v\":" + value + ",\"old\":" + old + "}");
    }
}
