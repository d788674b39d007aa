#!/usr/bin/env python3
"""Stand-in for WRFY's HTTP API, which cannot be had here: a small working server that keeps the
spots in memory.

PATCH /sendwifi stores a spot (a Wifi as JSON), or updates the one with the same macaddress, and
answers the stored spot. GET /getwifi?latitude=&longitude=&page= answers {"data": [...]}, the
stored spots nearest to that point first, PAGE_SIZE to a page, each with its distance as text;
a page with no spots answers "data": null.

    python3 stubs/api_server.py [port]    (default 8765, the port of the app's api_base_url)
"""
import json
import math
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PAGE_SIZE = 5
FIELDS = ("ssid", "macaddress", "speed_number", "speed_label", "latitude", "longitude", "status",
          "is_plug_available")
spots = {}


def distance_km(lat1, lon1, lat2, lon2):
    """Great-circle distance by the haversine formula."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2)
    return 6371.0 * 2 * math.asin(math.sqrt(a))


def page_of_spots(latitude, longitude, page):
    nearest = sorted(((distance_km(latitude, longitude, s["latitude"], s["longitude"]), s)
                      for s in spots.values()), key=lambda pair: pair[0])
    chosen = nearest[(page - 1) * PAGE_SIZE:page * PAGE_SIZE] if page >= 1 else []
    return [dict(s, distance="%.1f km" % km) for km, s in chosen] or None


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/getwifi":
            return self.answer(404, {"error": "not found"})
        query = parse_qs(url.query)
        try:
            latitude, longitude = float(query["latitude"][0]), float(query["longitude"][0])
            page = int(query.get("page", ["1"])[0])
        except (KeyError, ValueError):
            return self.answer(400, {"error": "latitude, longitude and page are numbers"})
        self.answer(200, {"data": page_of_spots(latitude, longitude, page)})

    def do_PATCH(self):
        if urlparse(self.path).path != "/sendwifi":
            return self.answer(404, {"error": "not found"})
        try:
            wifi = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            spot = {field: wifi.get(field) for field in FIELDS}
            spot["latitude"], spot["longitude"] = float(spot["latitude"]), float(spot["longitude"])
        except (ValueError, TypeError, AttributeError):
            return self.answer(400, {"error": "a Wifi as JSON, with latitude and longitude"})
        if not spot["macaddress"]:
            return self.answer(400, {"error": "macaddress is needed"})
        spots[spot["macaddress"]] = spot
        self.answer(200, spot)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print("WRFY stub API on http://localhost:%d/" % port, flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
