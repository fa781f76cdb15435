/*
 * Looks for exactly one red ring in an RGB byte image and returns it as a 96×96 crop, or null. The
 * image is sampled on a grid at most about 640 wide, and red pixels form a mask. Each 8-connected
 * red region is flood-filled, then tested for size, squareness, fill ratio, a ring of red points,
 * and a bright interior with some dark marks. When two regions pass, the result is treated as
 * ambiguous.
 */
package ee.elnonor.limit;

import java.nio.ByteBuffer;

/** Локальный поиск красного дорожного знака. */
final class Sign {
    static int[] extract(ByteBuffer buffer, int start, int rowStride, int pixelStride, int width, int height) {
        // A 1920×1080 image gives step (1920+639)/640 = 3 and a 640×360 grid.
        int step = Math.max(1, (Math.max(width, height) + 639) / 640);
        int sampleWidth = width / step, sampleHeight = height / step;
        if (sampleWidth < 16 || sampleHeight < 16) return null;
        byte[] mask = new byte[sampleWidth * sampleHeight];
        for (int y = 0; y < sampleHeight; y++) {
            int row = start + y * step * rowStride;
            for (int x = 0, column = row; x < sampleWidth; x++, column += step * pixelStride) {
                // The three bytes at each pixel offset are read as red, green and blue.
                int red = buffer.get(column) & 255, green = buffer.get(column + 1) & 255, blue = buffer.get(column + 2) & 255;
                if (red > 145 && red - green > 48 && red - blue > 36) mask[y * sampleWidth + x] = 1;
            }
        }

        // In the mask, 1 means unvisited red and 2 means already assigned to a region.
        int[] queue = new int[mask.length], best = null;
        for (int i = 0; i < mask.length; i++) {
            if (mask[i] != 1) continue;
            int size = 0, minX = sampleWidth, minY = sampleHeight, maxX = 0, maxY = 0;
            queue[size++] = i; mask[i] = 2;
            for (int read = 0; read < size; read++) {
                int index = queue[read], x = index % sampleWidth, y = index / sampleWidth;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                for (int py = Math.max(0, y - 1); py <= Math.min(sampleHeight - 1, y + 1); py++) {
                    for (int px = Math.max(0, x - 1); px <= Math.min(sampleWidth - 1, x + 1); px++) {
                        int near = py * sampleWidth + px;
                        if (mask[near] == 1) { mask[near] = 2; queue[size++] = near; }
                    }
                }
            }
            int regionWidth = maxX - minX + 1, regionHeight = maxY - minY + 1;
            // A filled disc covers about 79% of its bounding box, so the 56% cap rejects solid
            // discs, and width and height must differ by at most 16%.
            if (regionWidth < 16 || Math.abs(regionWidth - regionHeight) > regionWidth * 0.16
                    || size < regionWidth * regionHeight * 0.12 || size > regionWidth * regionHeight * 0.56) continue;
            double cx = (minX + maxX) * 0.5, cy = (minY + maxY) * 0.5;
            int circleHits = 0;
            // 32 points lie on a circle at 0.435 of the box size, and at least 25 of them must be
            // red.
            for (int j = 0; j < 32; j++) {
                double angle = j * Math.PI / 16;
                int rx = (int) Math.round(cx + regionWidth * 0.435 * Math.cos(angle));
                int ry = (int) Math.round(cy + regionHeight * 0.435 * Math.sin(angle));
                if (mask[ry * sampleWidth + rx] != 0) circleHits++;
            }
            if (circleHits < 25) continue;
            int[] crop = new int[96 * 96]; int bright = 0, dark = 0;
            for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) {
                // Crop pixels span 0.96 of the box around its centre, in grid units that are
                // scaled by step for the buffer offset.
                int sx = (int) Math.round(cx + (x - 47.5) * regionWidth / 100);
                int sy = (int) Math.round(cy + (y - 47.5) * regionHeight / 100);
                int column = start + sy * rowStride * step + sx * pixelStride * step;
                int gray = ((buffer.get(column) & 255) + (buffer.get(column + 1) & 255) + (buffer.get(column + 2) & 255)) / 3;
                int dx = x - 48, dy = y - 48;
                // Within radius 34, about 3630 pixels, at least 1400 must be bright and 90 dark.
                if (dx * dx + dy * dy < 34 * 34) { if (gray > 190) bright++; if (gray < 128) dark++; }
                crop[y * 96 + x] = mask[sy * sampleWidth + sx] != 0 ? 255 : gray;
            }
            if (bright < 1400 || dark < 90) continue;
            // A second passing candidate makes the whole result null.
            if (best != null) return null;
            best = crop;
        }
        return best;
    }
}
