#!/usr/bin/env python3
"""Stand-in for the orchestrator, a server that commands other machines and is not rebuilt here.

It answers what the REST mode's tracker calls at http://localhost:8080:
  GET  /api/createclip?stream=NAME  -> the name of a clip that it makes up (NAME-clip-1, NAME-clip-2, ...)
  POST /api/savegame                -> keeps the posted game and prints it
  GET  /api/savegame                -> the games kept so far, as a JSON list

    python3 stubs/orchestrator/orchestrator.py [--port 8080]
"""
import argparse
import http.server
import json
import urllib.parse

clips = {}
games = []


class Orchestrator(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        if url.path == "/api/createclip":
            stream = urllib.parse.parse_qs(url.query).get("stream", [""])[0]
            clips[stream] = clips.get(stream, 0) + 1
            clip = "%s-clip-%d" % (stream, clips[stream])
            print("createclip for %s: %s" % (stream, clip), flush=True)
            return self.reply(clip.encode(), "text/plain")
        if url.path == "/api/savegame":
            return self.reply(json.dumps(games).encode(), "application/json")
        self.send_error(404)

    def do_POST(self):
        if self.path != "/api/savegame":
            return self.send_error(404)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        games.append(json.loads(body))
        print("savegame received: %s" % body, flush=True)
        self.reply(b"saved", "text/plain")

    def reply(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    port = parser.parse_args().port
    print("Orchestrator stand-in on port %d" % port, flush=True)
    http.server.ThreadingHTTPServer(("127.0.0.1", port), Orchestrator).serve_forever()
