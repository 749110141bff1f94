#!/bin/sh
# Builds the guide database src/main/assets/en/main.sqlite from main.sql (sqlite3 CLI; user_version
# stays 0) and writes the built file's SHA-1 and size into src/main/assets/en/main_json.txt
# (sqlite_hash, sqlite_size), plus offlineMap.fileSize and fileSize_v2 when src/main/assets/offlineMap204-v2.zip
# exists. Run from anywhere: sh src/main/data/build-main-db.sh
set -e
cd "$(dirname "$0")/../../.."
db=src/main/assets/en/main.sqlite
json=src/main/assets/en/main_json.txt
zip=src/main/assets/offlineMap204-v2.zip
rm -f "$db"
sqlite3 -bail "$db" < src/main/data/main.sql
sqlite3 "$db" "VACUUM;"
hash=$(sha1sum "$db" | cut -d' ' -f1)
size=$(wc -c < "$db" | tr -d ' ')
sed -i -e "s/\"sqlite_hash\": *\"[^\"]*\"/\"sqlite_hash\": \"$hash\"/" \
       -e "s/\"sqlite_size\": *\"[^\"]*\"/\"sqlite_size\": \"$size\"/" "$json"
if [ -f "$zip" ]; then
    zsize=$(wc -c < "$zip" | tr -d ' ')
    sed -i -e "s/\"fileSize\(_v2\)\{0,1\}\": *\"[^\"]*\"/\"fileSize\1\": \"$zsize\"/g" "$json"
fi
echo "$db: $size bytes, sha1 $hash"
