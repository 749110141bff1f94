#!/bin/sh
# Builds the offline map asset src/main/assets/offlineMap204-v2.zip from its text sources here:
# the GraphHopper 0.5.0 graph from city.osm (ImportGraph.java), the empty mapsforge file for the
# box given by city.osm's <bounds> (MapFileGenerator.java), then checks the zip (CheckOfflineMap.java).
# Class path: $CP if set, else the jars in the local Maven repository.
set -e
cd "$(dirname "$0")/../.."
M2=${M2_REPO:-$HOME/.m2/repository}
CP=${CP:-$M2/com/graphhopper/graphhopper/0.5.0/graphhopper-0.5.0.jar:$M2/net/sf/trove4j/trove4j/3.0.3/trove4j-3.0.3.jar:$M2/org/slf4j/slf4j-api/1.7.12/slf4j-api-1.7.12.jar:$M2/org/mapsforge/mapsforge-core/0.6.0/mapsforge-core-0.6.0.jar:$M2/org/mapsforge/mapsforge-map/0.6.0/mapsforge-map-0.6.0.jar:$M2/org/mapsforge/mapsforge-map-reader/0.6.0/mapsforge-map-reader-0.6.0.jar}
SRC=stubs/offlinemap
OUT=target/offlinemap
NAME=offlineMap204
rm -rf $OUT
mkdir -p $OUT/classes $OUT/zip src/main/assets
javac -nowarn -d $OUT/classes -cp "$CP" $SRC/ImportGraph.java $SRC/MapFileGenerator.java $SRC/CheckOfflineMap.java

java -cp "$OUT/classes:$CP" ImportGraph $SRC/city.osm $OUT/zip/$NAME-gh
rm -f $OUT/zip/$NAME-gh/gh.lock
BOUNDS=$(sed -n 's/.*<bounds minlat="\([^"]*\)" minlon="\([^"]*\)" maxlat="\([^"]*\)" maxlon="\([^"]*\)".*/\1 \2 \3 \4/p' $SRC/city.osm)
java -cp $OUT/classes MapFileGenerator $OUT/zip/$NAME-gh/$NAME.map $BOUNDS

rm -f src/main/assets/$NAME-v2.zip
(cd $OUT/zip && zip -q -X -9 ../../../src/main/assets/$NAME-v2.zip $NAME-gh/ $NAME-gh/*)
unzip -l src/main/assets/$NAME-v2.zip
# GraphHopper 0.5 unmaps its memory-mapped files by reflection (on close), which JDK 9+ allows only with these
java --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED \
    -cp "$OUT/classes:$CP" CheckOfflineMap src/main/assets/$NAME-v2.zip $OUT/check
