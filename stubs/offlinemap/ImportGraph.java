/*
 * Stand-in for the guide maker's offline-graph build: GraphHopper 0.5.0's own OSM import of the
 * hand-written extract city.osm into a GraphHopper 0.5 graph folder, for the two vehicles the app
 * routes with ("foot,car", in that order: foot is the default vehicle for requests that name none),
 * with contraction hierarchies prepared for the "fastest" weighting of each.
 * Usage: java -cp <graphhopper 0.5.0 class path>:. ImportGraph city.osm out/offlineMap204-gh
 */
import com.graphhopper.GraphHopper;
import com.graphhopper.util.CmdArgs;

public class ImportGraph {
    public static void main(String[] args) {
        CmdArgs cmdArgs = new CmdArgs()
                .put("osmreader.osm", args[0])
                .put("graph.location", args[1])
                .put("graph.flagEncoders", "foot,car")
                .put("prepare.chWeighting", "fastest")
                .put("graph.dataaccess", "RAM_STORE")
                // small segments keep the files of this tiny graph small (the default is 1 MB each)
                .put("graph.dataaccess.segmentSize", 4096);
        GraphHopper hopper = new GraphHopper().init(cmdArgs);
        hopper.importOrLoad();
        System.out.println("graph " + hopper.getGraphHopperStorage().toDetailsString()
                + ", nodes: " + hopper.getGraphHopperStorage().getNodes()
                + ", encoders: " + hopper.getEncodingManager().toDetailsString());
        hopper.close();
    }
}
