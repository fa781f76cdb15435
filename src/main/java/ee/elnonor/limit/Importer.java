/*
 * Converts an OpenStreetMap PBF extract into a tiled file of road segments with speed limits.
 * build reads each blob header and blob, and block sends dense node groups to dense and ways to
 * way. dense appends ids and coordinates to node.tmp. way looks node coordinates up by binary
 * search over that file, writes 14-byte segment records to seg.tmp and tallies bytes per tile in
 * tiles. All dense nodes must precede the first way, because the first lookup maps the node file
 * and dense then refuses to run. build finally regroups the segments by tile into the target file
 * and deletes both temp files.
 */
package ee.elnonor.limit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.InflaterInputStream;

final class Importer {
	/**
	 * Highway values accepted as roads; ways with any other highway value, or none, are ignored.
	 */
	static final Set<String> roads = new HashSet<>(Arrays.asList(
		"motorway motorway_link trunk trunk_link primary primary_link secondary secondary_link tertiary tertiary_link unclassified residential living_street service road track".split(" ")
	));
	/**
	 * Key is tx * 10000 + ty. value[0] is the byte size of the tile's segments in the output, and
	 * value[1] becomes its running write offset in the final pass. The TreeMap keeps the header
	 * sorted by key.
	 */
	final TreeMap<Integer,int[]> tiles = new TreeMap<>();
	DataOutputStream nodeOut, segOut;
	File indexFile;
	ByteBuffer pointBuf;
	/**
	 * stamp is the replication timestamp from OSMHeader and is returned as the map version. lastId
	 * enforces strictly ascending node ids so that point can binary search.
	 */
	long stamp, lastId;
	/**
	 * count is the number of nodes written; wayCount counts roads with a known limit in at least
	 * one direction.
	 */
	int count = 0, wayCount = 0;

	static void require(boolean ok) throws IOException {
		if (!ok) throw new IOException("Invalid map");
	}

	// Minimal protobuf reader over a byte range.
	static class Proto {
		byte[] buf;
		int pos, end;

		Proto(byte[] data) {
			buf = data;
			end = data.length;
		}

		Proto(byte[] data, int offset, int end) {
			buf = data;
			pos = offset;
			this.end = end;
		}

		/**
		 * Reads a base-128 varint, low group first: bytes 0xAC 0x02 give 0x2C + (2 << 7) = 300.
		 * Throws if the range ends mid-number or the value runs past 10 bytes.
		 */
		long num() throws IOException {
			long value = 0;
			int shift = 0;
			while (shift < 64 && pos < end) {
				int b = buf[pos++] & 0xFF;
				value |= (long) (b & 0x7F) << shift;
				if (b < 0x80) return value;
				shift += 7;
			}
			throw new IOException("varint");
		}

		// Zigzag-decoded varint
		long delta() throws IOException {
			long value = num();
			// Zigzag decoding: 3 becomes -2 and 4 becomes 2.
			return -(value & 1) ^ value >>> 1;
		}

		/**
		 * Returns a view over the next length-delimited field and moves pos past it; the view
		 * shares buf.
		 */
		Proto part() throws IOException {
			int length = (int) num();
			require(length >= 0 && length <= end - pos);
			int offset = pos;
			pos += length;
			return new Proto(buf, offset, pos);
		}

		String text() throws IOException {
			Proto part = part();
			return new String(buf, part.pos, part.end - part.pos, "UTF-8");
		}

		/**
		 * The wire type is the low three bits of the tag (varint, 64-bit, length-delimited or
		 * 32-bit); groups and any other type throw.
		 */
		void skip(int tag) throws IOException {
			switch (tag & 7) {
				case 0 -> num();
				case 1 -> pos += 8;
				case 2 -> part();
				case 5 -> pos += 4;
				default -> throw new IOException("wire");
			}
			require(pos <= end);
		}
	}

	/**
	 * Reads a Blob of limit bytes, at most 32 MiB. Tag 10 is raw data and is returned in place.
	 * Tag 16 is raw_size, which must come before tag 26. Tag 26 is the zlib data, which is
	 * inflated to exactly raw_size bytes, and any extra output is rejected.
	 */
	static Proto blob(DataInputStream input, int limit) throws IOException {
		require(limit > 0 && limit <= 32 << 20);
		byte[] raw = new byte[limit];
		input.readFully(raw);
		Proto proto = new Proto(raw);
		int rawSize = 0;
		while (proto.pos < proto.end) {
			int tag = (int) proto.num();
			if (tag == 10) return proto.part();
			if (tag == 16) {
				rawSize = (int) proto.num();
				continue;
			}
			if (tag == 26) {
				require(rawSize > 0 && rawSize <= 32 << 20);
				Proto zip = proto.part();
				byte[] data = new byte[rawSize];
				try (DataInputStream inflater = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(raw, zip.pos, zip.end - zip.pos)))) {
					inflater.readFully(data);
					require(inflater.read() == -1);
				}
				return new Proto(data);
			}
			proto.skip(tag);
		}
		throw new IOException("compression");
	}

	/**
	 * Dense node fields are 10 for ids, 66 for latitude and 74 for longitude. All are delta coded,
	 * so each value adds to the previous one.
	 */
	void dense(Proto proto) throws IOException {
		Proto idPart = null, x = null, y = null;
		while (proto.pos < proto.end) {
			int tag = (int) proto.num();
			if (tag == 10) idPart = proto.part();
			else if (tag == 66) y = proto.part();
			else if (tag == 74) x = proto.part();
			else proto.skip(tag);
		}
		require(idPart != null && x != null && y != null && pointBuf == null);
		long id = 0, lon = 0, lat = 0;
		while (idPart.pos < idPart.end) {
			id += idPart.delta();
			lon += x.delta();
			lat += y.delta();
			// Ids must rise across all blocks, and the node count stays below 50 million.
			require(id > lastId && ++count < 50000000);
			lastId = id;
			nodeOut.writeLong(id);
			// Raw units are 1e-7 degree, since block checks that granularity is 100, so dividing
			// by 100 stores 1e-5 degree units. Each record is 16 bytes: id, longitude, latitude.
			nodeOut.writeInt((int) Math.rint(lon / 100.0));
			nodeOut.writeInt((int) Math.rint(lat / 100.0));
		}
	}

	// Binary search over the sorted node file (id, packed coordinates), 16 bytes per entry
	long point(long id) throws IOException {
		// The first call flushes the node stream and maps the whole file read-only; that mapping
		// serves all later lookups.
		if (pointBuf == null) {
			nodeOut.flush();
			try (FileInputStream file = new FileInputStream(indexFile)) {
				pointBuf = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, indexFile.length());
			}
		}
		int low = 0, high = count - 1;
		while (low <= high) {
			// Precedence makes this (low + high) >>> 1. The result carries longitude in the high
			// 32 bits and latitude in the low 32, or is 0 when the id is absent.
			int middle = low + high >>> 1;
			long value = pointBuf.getLong(middle * 16);
			if (value == id) return pointBuf.getLong(middle * 16 + 8);
			if (value < id) low = middle + 1;
			else high = middle - 1;
		}
		return 0;
	}

	/**
	 * Returns a limit in km/h, or 0 for unknown: "50" gives 50, while "130", "none" and values
	 * under 4 give 0.
	 */
	static int speed(String value) {
		if ("EE:urban".equals(value)) return 50;
		if ("EE:rural".equals(value)) return 90;
		if (value == null || value.length() > 3) return 0;
		try {
			int km = Integer.parseInt(value);
			return km >= 4 && km <= 120 ? km : 0;
		} catch (Exception ignored) {
			return 0;
		}
	}

	/**
	 * Way fields are 18 for key indexes, 26 for value indexes and 66 for node refs; keys and
	 * values are read in step from the string table.
	 */
	void way(Proto proto, List<String> dictionary) throws IOException {
		Proto keys = null, refs = null, values = null;
		while (proto.pos < proto.end) {
			int tag = (int) proto.num();
			if (tag == 18) keys = proto.part();
			else if (tag == 26) values = proto.part();
			else if (tag == 66) refs = proto.part();
			else proto.skip(tag);
		}
		if (keys == null || refs == null) return;
		String highway = null, oneway = null, limit = null, forward = null, backward = null;
		boolean dynamic = false, circle = false;
		while (keys.pos < keys.end) {
			String key = dictionary.get((int) keys.num());
			String value = dictionary.get((int) values.num());
			if (key.equals("highway")) highway = value;
			if (key.equals("junction")) circle = value.equals("roundabout");
			if (key.equals("oneway")) oneway = value;
			if (key.equals("maxspeed")) limit = value;
			if (key.equals("maxspeed:forward")) forward = value;
			if (key.equals("maxspeed:backward")) backward = value;
			// A variable, conditional or per-lane limit leaves the whole way with no limit in
			// either direction.
			if (key.startsWith("maxspeed") && (key.contains("variable") || key.contains("conditional") || key.contains("lanes") || key.equals("maxspeed:type") && value.equals("variable")))
				dynamic = true;
		}
		if (!roads.contains(highway)) return;
		// A direction-specific tag overrides the plain maxspeed.
		int ahead = dynamic ? 0 : speed(forward == null ? limit : forward);
		int back = dynamic ? 0 : speed(backward == null ? limit : backward);
		if (ahead + back > 0) wayCount++;
		// 255 marks a direction in which driving is not allowed
		if (circle || "yes".equals(oneway) || "true".equals(oneway) || "1".equals(oneway)) back = 255;
		if ("-1".equals(oneway)) ahead = 255;
		long id = 0, last = 0;
		while (refs.pos < refs.end) {
			id += refs.delta();
			long point = point(id);
			// A missing node (0) or a repeated point restarts the chain, so no segment spans a
			// gap.
			if (point == 0 || last == 0 || point == last) {
				last = point;
				continue;
			}
			int x1 = (int) (last >> 32), y1 = (int) last;
			int x2 = (int) (point >> 32), y2 = (int) point;
			require(Math.abs(x1 - x2) < 31000 && Math.abs(y1 - y2) < 31000);
			// Tiles are 1000 units (0.01 degree) square. The segment's box is widened by 70 units
			// in x and 35 in y, and the record is written to each tile it touches. For x from
			// 24500 to 24990, the columns run from 24430 / 1000 = 24 to 25060 / 1000 = 25.
			for (int tx = (Math.min(x1, x2) - 70) / Section.TILE_E5;
					tx <= (Math.max(x1, x2) + 70) / Section.TILE_E5; tx++)
				for (int ty = (Math.min(y1, y2) - 35) / Section.TILE_E5;
						ty <= (Math.max(y1, y2) + 35) / Section.TILE_E5; ty++) {
					int tile = tx * 10000 + ty;
					int[] usage = tiles.get(tile);
					if (usage == null) tiles.put(tile, usage = new int[2]);
					// Each record becomes 10 bytes in the output: four shorts plus the two limit
					// bytes.
					usage[0] += 10;
					segOut.writeInt(tile);
					// Coordinates are stored relative to the tile corner. Segments are under 31000
					// units per axis and the margin is small, so the offsets fit a short.
					segOut.writeShort(x1 - tx * Section.TILE_E5);
					segOut.writeShort(y1 - ty * Section.TILE_E5);
					segOut.writeShort(x2 - tx * Section.TILE_E5);
					segOut.writeShort(y2 - ty * Section.TILE_E5);
					segOut.writeByte(ahead);
					segOut.writeByte(back);
				}
			last = point;
		}
	}

	/**
	 * Tag 10 is the string table, whose entries are tag 10 strings. Tag 18 is a primitive group,
	 * where 18 holds dense nodes, 26 holds ways and 10 holds plain nodes, which are rejected. Tag
	 * 136 (granularity) must be 100, and tags 152 and 160 (latitude and longitude offsets) must be
	 * 0; the scaling in dense relies on both.
	 */
	void block(Proto proto) throws IOException {
		ArrayList<String> dictionary = new ArrayList<>();
		while (proto.pos < proto.end) {
			int tag = (int) proto.num();
			if (tag == 10) {
				Proto table = proto.part();
				while (table.pos < table.end) {
					require(table.num() == 10);
					dictionary.add(table.text());
				}
			} else if (tag == 18) {
				Proto items = proto.part();
				while (items.pos < items.end) {
					int item = (int) items.num();
					if (item == 18) dense(items.part());
					else if (item == 26) way(items.part(), dictionary);
					else {
						require(item != 10);
						items.skip(item);
					}
				}
			} else if (tag == 136) require(proto.num() == 100);
			else if (tag == 152 || tag == 160) require(proto.num() == 0);
			else proto.skip(tag);
		}
	}

	long build(File source, File target, Progress progress) throws IOException {
		File folder = source.getParentFile();
		indexFile = new File(folder, "node.tmp");
		File segments = new File(folder, "seg.tmp");
		long version;
		try {
			try (DataInputStream input = new DataInputStream(new FileInputStream(source));
			     DataOutputStream nodes = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(indexFile), 131072));
			     DataOutputStream segs = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(segments), 131072))) {
				nodeOut = nodes;
				segOut = segs;
				while (input.available() > 0) {
					// Progress is the share of the source already read, from 0 to 100.
					progress.set(100 - (int) (input.available() * 100L / source.length()));
					int headerSize = input.readInt();
					require(headerSize > 0 && headerSize <= 65536);
					byte[] headerRaw = new byte[headerSize];
					input.readFully(headerRaw);
					Proto header = new Proto(headerRaw);
					String type = "";
					// In the blob header, tag 10 is the type string and tag 24 is the blob size,
					// which blob validates.
					int dataSize = 0;
					while (header.pos < header.end) {
						int tag = (int) header.num();
						if (tag == 10) type = header.text();
						else if (tag == 24) dataSize = (int) header.num();
						else header.skip(tag);
					}
					Proto data = blob(input, dataSize);
					if (type.equals("OSMHeader")) while (data.pos < data.end) {
						int tag = (int) data.num();
						// Tag 256 is field 32 with wire type 0, the replication timestamp.
						if (tag == 256) stamp = data.num();
						else data.skip(tag);
					} else if (type.equals("OSMData")) block(data);
				}
			}
			version = stamp;
			// Rejects a build with no timestamp, too few limited roads or tiles, or an oversized
			// segment file.
			require(version > 0 && wayCount > 20000 && tiles.size() > 40000 && segments.length() < 220000000L);
			// Layout: tile count, then (tile, size) pairs, then 10-byte segments grouped by tile
			int offset = tiles.size() * 8 + 4;
			try (RandomAccessFile file = new RandomAccessFile(target, "rw");
			     DataInputStream readSegments = new DataInputStream(new BufferedInputStream(new FileInputStream(segments), 131072))) {
				// Each 14-byte temp record shrinks to 10 bytes, so the file is the header plus 10
				// bytes per record.
				file.setLength(offset + segments.length() / 14 * 10);
				MappedByteBuffer out = file.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, file.length());
				out.putInt(tiles.size());
				for (Map.Entry<Integer,int[]> row : tiles.entrySet()) {
					int[] usage = row.getValue();
					out.putInt(row.getKey());
					out.putInt(usage[0]);
					// usage[1] now holds the tile's start offset; for example, with 3 tiles the
					// data begins at 3 * 8 + 4 = 28.
					usage[1] = offset;
					offset += usage[0];
				}
				for (long pos = 0; pos < segments.length(); pos += 14) {
					int[] usage = tiles.get(readSegments.readInt());
					// The long carries the four coordinate shorts and the short carries ahead and
					// back, in their written order. usage[1] then moves to the tile's next free
					// slot.
					out.putLong(usage[1], readSegments.readLong());
					out.putShort(usage[1] + 8, readSegments.readShort());
					usage[1] += 10;
				}
				out.force();
				((Buffer) out).position(0);
				// The finished buffer is rewound to its start and handed to Roads.
				new Roads(out);
			}
		} finally {
			// Temp files are removed whether the build succeeds or throws.
			indexFile.delete();
			segments.delete();
		}
		return version;
	}

	/**
	 * Receives percent values from build, one per blob.
	 */
	interface Progress {
		void set(int percent);
	}
}
