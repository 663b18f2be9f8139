#!/usr/bin/env python3
"""Replacement, on this machine, for the maker's server that the app calls (see res/values/servers.xml):

- the update check: GET /rest/v1/check_for_update (app_rest/rest_version/rest_check_for_update) answers the
  newest release in releases.json of the package named by the caller's x-user-agent header that is newer than
  the caller's version code, as {"application": {...}}, and {} when there is none;
- the promo ads, a plain stand-in for the ad service: POST /ads/promote (ad_promote_url) answers the ads of
  ads.json as {"ads": [{id, packageName, image}]}, image being Base64 of the URL under which this server
  serves the ad's picture from images/.

    python3 stubs/server/server.py [port] [data folder]     (defaults: 8089, this folder)
"""
import base64
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

UPDATE_PATH = "/rest/v1/check_for_update"
PROMOTE_PATH = "/ads/promote"
IMAGES_PATH = "/images/"


def caller_of(user_agent):
    """'Android; com.example.app/app;1.0/3' -> ('com.example.app', 3)."""
    _platform, app, version = user_agent.split(";")
    return app.strip().split("/")[0], int(version.rsplit("/", 1)[1])


def newest_release(releases, package, version_code):
    newer = [r for r in releases if r["packageName"] == package and int(r["versionCode"]) > version_code]
    return max(newer, key=lambda r: int(r["versionCode"]), default=None)


class Handler(BaseHTTPRequestHandler):
    data = os.path.dirname(os.path.abspath(__file__))

    def load(self, name):
        with open(os.path.join(self.data, name)) as f:
            return json.load(f)

    def answer(self, status, body, content_type="application/json"):
        if isinstance(body, dict):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if self.path == UPDATE_PATH:
            try:
                package, version_code = caller_of(self.headers["x-user-agent"])
            except (AttributeError, ValueError, IndexError):
                return self.answer(400, {"error": "x-user-agent names no package and version"})
            release = newest_release(self.load("releases.json"), package, version_code)
            return self.answer(200, {"application": release} if release else {})
        name = self.path[len(IMAGES_PATH):]
        if self.path.startswith(IMAGES_PATH) and name in os.listdir(os.path.join(self.data, "images")):
            with open(os.path.join(self.data, "images", name), "rb") as f:
                return self.answer(200, f.read(), "image/png")
        self.answer(404, {"error": "not found"})

    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.path != PROMOTE_PATH:
            return self.answer(404, {"error": "not found"})
        base = "http://" + self.headers["Host"] + IMAGES_PATH
        ads = [{"id": ad["id"], "packageName": ad["packageName"],
                "image": base64.b64encode((base + ad["image"]).encode()).decode()}
               for ad in self.load("ads.json")]
        self.answer(200, {"ads": ads})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    if len(sys.argv) > 2:
        Handler.data = sys.argv[2]
    server = ThreadingHTTPServer(("localhost", port), Handler)
    print("serving on port", port, flush=True)
    server.serve_forever()
