#!/usr/bin/env python3
"""Writes the small OpenStreetMap file behind the road-map stand-in's extract.

Three Estonian roads with maxspeed tags (Narva maantee in Tallinn, 50; Tallinn-Tartu road near
Kose, 90; Riia maantee in Parnu, 70), plus a test grid of short 90 km/h roads over Estonia: the
app's importer refuses a map with fewer than 20000 limited roads or 40000 tiles, as a guard
against a truncated download. Node ids rise and all nodes come before the ways, as the importer
needs. Built once with:
    python3 stubs/map/make_osm.py > /tmp/estonia.osm
    osmium cat /tmp/estonia.osm -o stubs/map/estonia-latest.osm.pbf -f pbf,add_metadata=false \
        --output-header=osmosis_replication_timestamp=2026-12-01T00:00:00Z
    (cd stubs/map && md5sum estonia-latest.osm.pbf > estonia-latest.osm.pbf.md5)
"""
import sys

ROADS = [
    ("Narva maantee", "primary", "50", [(59.43700, 24.76000), (59.43800, 24.77000), (59.43900, 24.78000), (59.44000, 24.79000)]),
    ("Tallinn-Tartu-Võru-Luhamaa", "trunk", "90", [(59.20000, 25.10000), (59.19000, 25.12000), (59.18000, 25.14000)]),
    ("Riia maantee", "primary", "70", [(58.37000, 24.52000), (58.36000, 24.53000), (58.35000, 24.54000)]),
]

out = sys.stdout
out.write('<?xml version="1.0" encoding="UTF-8"?>\n<osm version="0.6" generator="make_osm.py">\n')
node = 0
ways = []
for name, kind, speed, points in ROADS:
    refs = []
    for lat, lon in points:
        node += 1
        out.write(f' <node id="{node}" lat="{lat:.5f}" lon="{lon:.5f}"/>\n')
        refs.append(node)
    ways.append((refs, {"highway": kind, "name": name, "maxspeed": speed}))
for row in range(100):
    lat = 57.605 + row * 0.02
    first = node + 1
    for column in range(251):
        node += 1
        out.write(f' <node id="{node}" lat="{lat:.5f}" lon="{22.0 + column * 0.02:.5f}"/>\n')
    for column in range(250):
        ways.append(([first + column, first + column + 1], {"highway": "unclassified", "maxspeed": "90"}))
for number, (refs, tags) in enumerate(ways, start=1):
    out.write(f' <way id="{number}">\n')
    for ref in refs:
        out.write(f'  <nd ref="{ref}"/>\n')
    for key, value in tags.items():
        out.write(f'  <tag k="{key}" v="{value}"/>\n')
    out.write(' </way>\n')
out.write('</osm>\n')
