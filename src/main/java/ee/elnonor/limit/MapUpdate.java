/*
 * Downloads the Estonia road extract, checks it and converts it into a versioned binary road map
 * in app storage. Each map is named by its data timestamp in seconds, and the shared preference
 * mapTime records which one is current, with ORIGINAL (0) meaning none. start launches one
 * background run at a time, guarded by busy, while run publishes progress text through the
 * volatile status for other threads to read. local memory-maps whichever map date accepts.
 */
package ee.elnonor.limit;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class MapUpdate implements Runnable {
    /**
     * Set by start and cleared only in run's finally, so at most one update thread exists.
     */
    static volatile boolean busy;
    static volatile String status = "";
    static final long ORIGINAL=0;

    final Context context;
    final boolean estonian;

    MapUpdate(Context c, boolean est) { context = c.getApplicationContext(); estonian = est; }
    String localize(String ru, String et) { return estonian ? et : ru; }

    static File map(Context c, long version) { return new File(c.getFilesDir(), "ee-" + version + ".bin"); }
    static long date(Context c) {
        // A stored version counts only while its file still exists, so a deleted map falls back to
        // ORIGINAL.
        long v = c.getSharedPreferences("limit", 0).getLong("mapTime", ORIGINAL);
        return v > 0 && map(c, v).isFile() ? v : ORIGINAL;
    }
    static String label(Context c) {
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The version is seconds since the epoch, formatted as a UTC day; with no map this yields
        // 01.01.1970.
        return f.format(new Date(date(c) * 1000L));
    }

    static Roads local(Context c) {
       long version = date(c);
       if (version == ORIGINAL) return null;
        try (FileInputStream in = new FileInputStream(map(c, version))) {
            FileChannel ch = in.getChannel();
            // The read-only mapping stays usable after the stream is closed by try-with-resources.
            return new Roads(ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size()));
        } catch (Exception e) {
            // Forgetting a map that cannot be opened makes later calls return null at once.
            c.getSharedPreferences("limit", 0).edit().remove("mapTime").apply();
            return null;
        }
    }

    /**
     * Synchronized so that two callers cannot both see busy as false.
     */
    static synchronized void start(Context c, boolean est) {
        if (busy) return;
        busy = true;
        Journal.log("map update check");
        status = est ? "Kontrollin…" : "Проверяю…";
        new Thread(new MapUpdate(c, est)).start();
    }

    /**
     * The extract's address; the "mapServer" setting replaces it, for a stand-in on this machine.
     */
    static final String SOURCE = "https://download.geofabrik.de/europe/estonia-latest.osm.pbf";

    HttpURLConnection connect(String suffix) throws IOException {
        String address = context.getSharedPreferences("limit", 0).getString("mapServer", "");
        URL source = new URL(address.isEmpty() ? SOURCE : address);
        URL url = new URL(source + suffix);
        // Follows at most six redirects by hand, checking scheme and host against the source on
        // each hop before connecting.
        for (int redirect=0; redirect < 6; redirect++){
            Importer.require(source.getProtocol().equals(url.getProtocol()) && source.getHost().equals(url.getHost()));
            HttpURLConnection c= (HttpURLConnection)url.openConnection();
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(20000); c.setReadTimeout(60000);
            c.setRequestProperty("Accept-Encoding","identity");
            c.setRequestProperty("User-Agent","LIMIT-EE/1.1 Android");
            int status = c.getResponseCode();
            if (status == 200) return c;
            String location = c.getHeaderField("Location");
            c.disconnect();
            if (status < 300 || status >= 400 || location == null) throw new IOException("HTTP " + status);
            // A relative Location is resolved against the current URL.
            url = new URL(url, location);
        }
        throw new IOException("redirect");
    }

    // Reads the timestamp from the first blob of the downloaded data.
    static long header(byte[] b) throws IOException {
        // The stream starts with a 4-byte big-endian header length, which must fit inside the 64
        // KiB prefix.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b)); int n = in.readInt(); int size = 0; Importer.require(n > 0 && n < b.length);
        byte[] s = new byte[n]; in.readFully(s); Importer.Proto h = new Importer.Proto(s);
        // Key 3<<3 is field 3 as a varint, the size of the following blob; other fields are
        // skipped.
        while (h.pos < h.end) { int key = (int)h.num(); if (key == 3<<3) size = (int)h.num(); else h.skip(key); }
        Importer.Proto head = Importer.blob(in, size);
        while (head.pos < head.end) { int key = (int)head.num();
            // Field 32 of the header block holds the timestamp that becomes the map version.
            if (key == 32<<3) return head.num();
            head.skip(key); }
        throw new IOException("timestamp");
    }

    @Override
    public void run() {
        File base = context.getFilesDir(), download = new File(base, "estonia.part"), binary = new File(base, "roads.part");
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Clears leftovers from an interrupted earlier run.
            for (String name : new String[]{"node.tmp", "seg.tmp", "estonia.part", "roads.part"}) new File(base, name).delete();
            long oldTime = date(context);
            HttpURLConnection c = connect("");
            long newTime;
            try (DataInputStream in = new DataInputStream(c.getInputStream())) {
                // An unknown length (-1) is accepted; otherwise it must lie between 50 and 400 MB.
                long length = c.getContentLengthLong(); Importer.require(length == -1 || length > 50_000_000L && length < 400_000_000L);
                byte[] first = new byte[65536]; in.readFully(first); newTime = header(first);
                // The first 64 KiB are enough to read the data timestamp, so an unchanged extract
                // costs no full download.
                if (newTime <= oldTime) { status = localize("Новой базы пока нет","Uuemat kaarti pole"); return; }
                // Example: a 150 MB file needs 100 + 4 × 150 = 700 MB free; an unknown length
                // needs 600 MB.
                if (base.getUsableSpace() < 100_000_000L + 4L * Math.max(125_000_000L, length)) { status = localize("Недостаточно места","Liiga vähe vaba ruumi"); return; }
                MessageDigest sha = MessageDigest.getInstance("MD5"); sha.update(first);
                try (FileOutputStream out = new FileOutputStream(download)) {
                    // total starts at 65536 because the prefix was already hashed and written.
                    out.write(first); long total = 65536; byte[] buffer = new byte[65536]; int read;
                    while ((read = in.read(buffer)) != -1) { total += read; Importer.require(total < 400_000_000L && (length < 0 || total <= length));
                        sha.update(buffer, 0, read); out.write(buffer, 0, read);
                        // Example: 90 MB read of 180 MB shows 50%; with unknown length it shows
                        // megabytes instead.
                        status = localize("Загрузка ", "Laadimine ") + (length > 0 ? 100 * total / length + "%" : total / 1_000_000 + " MB"); }
                    Importer.require(length < 0 || total == length);
                }
                status = localize("Проверка файла…","Faili kontroll…");
                HttpURLConnection sum = connect(".md5");
                try (DataInputStream sums = new DataInputStream(sum.getInputStream())) { byte[] raw = new byte[32]; sums.readFully(raw);
                    // The digest is zero-padded to 32 hex digits and compared, ignoring case, with
                    // the first 32 characters of the .md5 file.
                    Importer.require(String.format(Locale.US, "%032x", new BigInteger(1, sha.digest())).equalsIgnoreCase(new String(raw, "US-ASCII"))); }
                finally { sum.disconnect(); }
            } finally { c.disconnect(); }
            long built = new Importer().build(download, binary, percent -> status = localize("Обработка ","Töötlemine ") + percent + "%");
            // The built map must carry the same timestamp as the downloaded header.
            Importer.require(newTime == built && binary.renameTo(map(context,built)));
            // The file is renamed before the preference is committed, and the old map is deleted
            // only afterwards, so mapTime never names a missing file.
            if (!context.getSharedPreferences("limit", 0).edit().putLong("mapTime", built).commit()) throw new IOException();
            if(oldTime!=ORIGINAL) map(context,oldTime).delete();
            Journal.log("map updated");
            status = localize("Обновлено. Применится со следующей поездки.","Uuendatud. Kasutusel järgmisel sõidul.");
        } catch (Exception | OutOfMemoryError e) {
            Journal.log("map update failed");
            status = localize("Ошибка обновления. Проверьте сеть и свободное место.","Uuendus ebaõnnestus. Kontrolli võrku ja vaba ruumi.");
        }
        finally {
            download.delete(); binary.delete(); busy = false;
        }
    }
}
