/*
 * Stand-in for the mapsforge map writer (not served here): writes the plainest valid mapsforge
 * binary map file (format version 4, as mapsforge 0.6.0's MapFile reads it) for a bounding box.
 * It holds no POIs and no ways: a header without optional fields or tags, one zoom interval
 * (base zoom 14, zoom levels 0-21) and a tile index whose tiles are all empty and not water
 * (the spec's empty tile: its offset equals the next tile's offset). The map therefore draws as
 * plain land background under the app's markers and routes.
 * Usage: java MapFileGenerator.java OUT.map MIN_LAT MIN_LON MAX_LAT MAX_LON
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MapFileGenerator {
    static final byte BASE_ZOOM = 14;
    static final byte MIN_ZOOM = 0;
    static final byte MAX_ZOOM = 21;
    // fixed creation date (2016-01-01 UTC), so the same sources give the same file
    static final long MAP_DATE = 1451606400000L;

    public static void main(String[] args) throws IOException {
        double minLat = Double.parseDouble(args[1]);
        double minLon = Double.parseDouble(args[2]);
        double maxLat = Double.parseDouble(args[3]);
        double maxLon = Double.parseDouble(args[4]);

        // tiles of the base zoom level covering the box, row by row from north to south
        long left = lonToTileX(minLon, BASE_ZOOM), right = lonToTileX(maxLon, BASE_ZOOM);
        long top = latToTileY(maxLat, BASE_ZOOM), bottom = latToTileY(minLat, BASE_ZOOM);
        long tiles = (right - left + 1) * (bottom - top + 1);
        long subFileSize = tiles * 5;

        ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(headerBytes);
        header.writeInt(4);                     // file version
        header.writeLong(0);                    // file size, set below
        header.writeLong(MAP_DATE);
        header.writeInt(microdegrees(minLat));
        header.writeInt(microdegrees(minLon));
        header.writeInt(microdegrees(maxLat));
        header.writeInt(microdegrees(maxLon));
        header.writeShort(256);                 // tile size
        writeString(header, "Mercator");
        header.writeByte(0);                    // flags: no debug data, no optional fields
        header.writeShort(0);                   // POI tags
        header.writeShort(0);                   // way tags
        header.writeByte(1);                    // zoom intervals
        header.writeByte(BASE_ZOOM);
        header.writeByte(MIN_ZOOM);
        header.writeByte(MAX_ZOOM);
        long subFileStart = 20 + 4 + header.size() + 16;
        header.writeLong(subFileStart);
        header.writeLong(subFileSize);
        byte[] headerData = headerBytes.toByteArray();
        long fileSize = subFileStart + subFileSize;
        for (int i = 0; i < 8; i++) {
            headerData[4 + i] = (byte) (fileSize >>> (56 - 8 * i));
        }

        DataOutputStream out = new DataOutputStream(new FileOutputStream(args[0]));
        out.write("mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(headerData.length);
        out.write(headerData);
        // tile index: 5-byte offsets within the sub-file; every tile is empty, so each offset is the
        // end of the index (= the sub-file size) and the water bit stays clear
        for (long i = 0; i < tiles; i++) {
            for (int b = 4; b >= 0; b--) {
                out.writeByte((int) (subFileSize >>> (8 * b)));
            }
        }
        out.close();
        System.out.println(args[0] + ": " + fileSize + " bytes, " + tiles + " tiles at zoom " + BASE_ZOOM
                + " (x " + left + "-" + right + ", y " + top + "-" + bottom + ")");
    }

    static int microdegrees(double degrees) {
        return (int) Math.round(degrees * 1000000);
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeByte(bytes.length);            // VBE-U length; these strings are shorter than 128 bytes
        out.write(bytes);
    }

    static long lonToTileX(double lon, byte zoom) {
        long n = 1L << zoom;
        return Math.min(Math.max((long) Math.floor((lon + 180) / 360 * n), 0), n - 1);
    }

    static long latToTileY(double lat, byte zoom) {
        long n = 1L << zoom;
        double sinLat = Math.sin(Math.toRadians(lat));
        double y = 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI);
        return Math.min(Math.max((long) Math.floor(y * n), 0), n - 1);
    }
}
