/*
 * Check of the offline map asset (not part of the app): unzips offlineMap204-v2.zip into a scratch
 * "mobotex" folder as StartActivity does, opens the .map file with mapsforge 0.6.0's MapFile and
 * reads tiles, then loads the graph with each GraphHopper 0.5.0 call pattern the app uses and
 * routes car and foot between points of the guide's box, printing distances or the error.
 * Usage: java -cp <app class path>:. CheckOfflineMap offlineMap204-v2.zip SCRATCH_DIR
 */
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EncodingManager;

import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Runs the whole check in a fixed order: main unzips the archive first, because checkMapFile and
 * every load pattern read the unpacked files. checkMapFile then verifies the map header's box and
 * tile reads, and main passes a fresh GraphHopper per pattern to load. load routes each leg, and
 * its outcome is compared with the pattern's expected flag. Both checks add to the static failures
 * counter, which main turns into the summary line and the exit status, 0 or 1.
 */
public class CheckOfflineMap {
    /**
     * Names both the unpacked folder "<NAME>-gh", which holds the .map file and the graph, and the
     * sibling paths "<NAME>" and "<NAME>-gh/<NAME>" that two service patterns try to load.
     */
    static final String NAME = "offlineMap204";
    // two points well inside the guide's box (lat 50.000-50.020, lon 10.000-10.030) and two on
    // either side of the footway "Parkweg", which only foot may use
    static final double[][] LEGS = {
            {50.002, 10.002, 50.018, 10.028},
            {50.0045, 10.0060, 50.0095, 10.0140}};
    /**
     * Counts results that differ from what was expected. A pattern adds at most one however many
     * legs fail, and a tile read adds one per zoom.
     */
    static int failures = 0;

    public static void main(String[] args) throws Exception {
        // All unpacked entries land below args[1]/mobotex, mirroring the app's folder, so later
        // paths are built from this root.
        File mobotex = new File(args[1], "mobotex");
        unzip(new File(args[0]), mobotex);
        checkMapFile(new File(mobotex, NAME + "-gh/" + NAME + ".map"));

        String folder = new File(mobotex, NAME + "-gh").getAbsolutePath();
        for (String vehicle : new String[]{"foot", "car"}) {
            // MapOsmForgeFragment.loadGraphStorage as it stands: an EncodingManager of the vehicle only
            GraphHopper hopper = new GraphHopper().forMobile();
            // Expected to fail, so a successful load here is reported as unexpected.
            hopper.setEncodingManager(new EncodingManager(vehicle));
            load("fragment, EncodingManager(\"" + vehicle + "\")", hopper, folder, vehicle, false);
        }
        for (String vehicle : new String[]{"foot", "car"}) {
            // the fragment with the graph's encoders, request for the loaded vehicle
            GraphHopper hopper = new GraphHopper().forMobile();
            // With both encoders named, loading and routing are expected to succeed for either
            // vehicle.
            hopper.setEncodingManager(new EncodingManager("foot,car"));
            load("fragment, EncodingManager(\"foot,car\"), vehicle " + vehicle, hopper, folder, vehicle, true);
        }
        for (String vehicle : new String[]{"foot", "car"}) {
            // the fragment without setEncodingManager: load() reads the encoders from the graph
            GraphHopper hopper = new GraphHopper().forMobile();
            // The encoders come from the stored graph here; success is expected for both vehicles.
            load("fragment, no setEncodingManager, vehicle " + vehicle, hopper, folder, vehicle, true);
        }
        // CalcRouteService / RouteCalcService / LoadGraphTask (0.3's setCHShortcuts ported): no
        // EncodingManager, setCHWeighting("fastest"), request without a vehicle
        GraphHopper hopper = new GraphHopper().forMobile();
        hopper.setCHWeighting("fastest");
        // A null vehicle makes load build the service-style request: dijkstrabi, no vehicle, no
        // instructions.
        load("services, load(<n>-gh)", hopper, folder, null, true);
        hopper = new GraphHopper().forMobile();
        hopper.setCHWeighting("fastest");
        // This loads the folder mobotex/<NAME> rather than the -gh folder, and success is still
        // expected.
        load("services \"car\" branch, load(mobotex/<n>)", hopper,
                new File(mobotex, NAME).getAbsolutePath(), null, true);
        hopper = new GraphHopper().forMobile();
        hopper.setCHWeighting("fastest");
        // This path appends NAME inside the -gh folder and is expected to fail.
        load("services \"Foot\" branch, load(mobotex/<n>-gh/<n>)", hopper,
                new File(folder, NAME).getAbsolutePath(), null, false);

        System.out.println(failures == 0 ? "ALL AS EXPECTED" : failures + " UNEXPECTED RESULT(S)");
        // The non-zero exit status lets a script detect any unexpected result.
        System.exit(failures == 0 ? 0 : 1);
    }

    static void load(String pattern, GraphHopper hopper, String folder, String vehicle, boolean expectOk) {
        StringBuilder result = new StringBuilder();
        boolean ok = true;
        try {
            // A false return is turned into an exception so that it takes the same catch path as
            // any other load failure and is printed with a reason.
            if (!hopper.load(folder)) {
                throw new IllegalStateException("load returned false");
            }
            result.append("loaded ").append(hopper.getEncodingManager()).append(", nodes ")
                    .append(hopper.getGraphHopperStorage().getNodes());
            for (double[] leg : LEGS) {
                GHRequest request = new GHRequest(leg[0], leg[1], leg[2], leg[3]);
                // If the loaded manager has no encoder for the vehicle, getEncoder or toString on
                // its result throws. The catch block then records the pattern as failing.
                if (vehicle != null) {
                    // MapOsmForgeFragment.startCalculate
                    request.setAlgorithm("astarbi").setWeighting("fastest")
                            .setVehicle(hopper.getEncodingManager().getEncoder(vehicle).toString())
                            .setLocale(Locale.US);
                } else {
                    // CalcRouteService.generateDistance / RouteCalcService
                    request.setAlgorithm("dijkstrabi");
                    // Both hints are put on the request's hints map in one chain before routing.
                    request.getHints().put("instructions", false).put("douglas.minprecision", 1);
                }
                GHResponse response = hopper.route(request);
                // An error on one leg marks the pattern as failing, but the loop goes on, so every
                // leg's outcome still appears in the printed line.
                if (response.hasErrors()) {
                    ok = false;
                    result.append("; route errors ").append(response.getErrors());
                } else {
                    result.append(String.format(Locale.US, "; %s %.1f m (%d points)",
                            vehicle == null ? "default vehicle" : vehicle, response.getDistance(),
                            response.getPoints().getSize()));
                }
            }
        } catch (Exception e) {
            ok = false;
            // Newlines are flattened so that each pattern's result stays on one printed line.
            result.append(e.getClass().getSimpleName()).append(": ").append(e.getMessage().replace('\n', ' '));
        } finally {
            // Closing in finally releases the graph even after a failed load. The next pattern
            // always starts from a new instance.
            hopper.close();
        }
        // The pattern is counted only when its overall outcome disagrees with expectOk. For
        // example, a failing load with expectOk false prints "[as expected] ... FAILS".
        if (ok != expectOk) {
            failures++;
        }
        System.out.println((ok == expectOk ? "[as expected] " : "[UNEXPECTED] ") + pattern + " -> "
                + (ok ? "OK " : "FAILS ") + result);
    }

    static void checkMapFile(File file) {
        final List<String> warnings = new ArrayList<>();
        Logger mapsforgeLog = Logger.getLogger("org.mapsforge");
        // Records of WARNING or above logged under "org.mapsforge" reach this handler. The list is
        // never cleared, so after the first warning every later tile read also counts as
        // unexpected.
        mapsforgeLog.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                    warnings.add(record.getMessage());
                }
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        MapFile mapFile = new MapFile(file);
        MapFileInfo info = mapFile.getMapFileInfo();
        System.out.println("map file " + file.getName() + ": version " + info.fileVersion + ", size "
                + info.fileSize + ", bounding box " + info.boundingBox + ", zoom " + info.zoomLevelMin
                + "-" + info.zoomLevelMax + ", start position " + mapFile.startPosition());
        // The header's box must contain the box that the LEGS points lie in, lat 50.000 to 50.020
        // and lon 10.000 to 10.030.
        if (!(info.boundingBox.minLatitude <= 50.000 && info.boundingBox.maxLatitude >= 50.020
                && info.boundingBox.minLongitude <= 10.000 && info.boundingBox.maxLongitude >= 10.030)) {
            failures++;
            System.out.println("[UNEXPECTED] bounding box does not cover the guide's box");
        }
        // Each zoom reads the single 256-pixel tile containing the box's centre, lon 10.015 and
        // lat 50.010.
        for (byte zoom : new byte[]{7, 10, 14, 16, 20}) {
            Tile tile = new Tile(MercatorProjection.longitudeToTileX(10.015, zoom),
                    MercatorProjection.latitudeToTileY(50.010, zoom), zoom, 256);
            MapReadResult result = mapFile.readMapData(tile);
            // A tile passes only when data came back and no warning has been logged so far.
            boolean ok = result != null && warnings.isEmpty();
            if (!ok) {
                failures++;
            }
            System.out.println((ok ? "[as expected] " : "[UNEXPECTED] ") + "readMapData(" + tile + ") -> "
                    + (result == null ? "null" : "ways " + result.ways.size() + ", POIs "
                    + result.pointOfInterests.size() + ", water " + result.isWater) + ", warnings " + warnings);
        }
        mapFile.close();
    }

    // as StartActivity.unzipFile: every entry below the folder that receives the zip
    static void unzip(File zip, File dir) throws Exception {
        ZipFile zipFile = new ZipFile(zip);
        for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = e.nextElement();
            // Entry names are resolved below dir as they stand, so nested paths recreate the
            // archive's layout.
            File out = new File(dir, entry.getName());
            System.out.println("unzipped " + entry.getName() + " (" + entry.getSize() + " bytes)");
            if (entry.isDirectory()) {
                out.mkdirs();
                continue;
            }
            // Creating the parent first lets a file be written even when its directory entry comes
            // later in the archive or is absent.
            out.getParentFile().mkdirs();
            InputStream in = zipFile.getInputStream(entry);
            OutputStream os = new FileOutputStream(out);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the entry, which ends the copy.
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
            os.close();
            in.close();
        }
        zipFile.close();
    }
}
