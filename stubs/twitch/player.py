#!/usr/bin/env python3
"""Stand-in for the Twitch player (player.twitch.tv), which cannot be had here.

For a channel (?channel=X) or a video (?video=ID), it serves a page that shows the game frames (PNG files) of the
folder given at its start, one after another, cycling through them. It serves HTTPS with a certificate of its own,
made at start with openssl. Chromium reaches it under the player's own host name through the settings in
stubs/twitch/chromium-stand-in (copied to /etc/chromium.d/).

    python3 stubs/twitch/player.py FRAMES_DIR [--port 443] [--interval 2]
"""
import argparse
import http.server
import json
import os
import ssl
import subprocess
import tempfile
import urllib.parse

PAGE = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>%(title)s</title></head>
<body style="margin:0;background:#000;overflow:hidden">
<img id="frame" style="display:block;width:100vw;height:100vh;object-fit:contain">
<script>
var frames = %(frames)s, index = 0;
function next() {
    document.getElementById("frame").src = "/frames/" + encodeURIComponent(frames[index]);
    index = (index + 1) %% frames.length;
}
next();
setInterval(next, %(interval)d);
</script></body></html>"""


def make_handler(folder, interval):
    class Player(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            url = urllib.parse.urlparse(self.path)
            query = urllib.parse.parse_qs(url.query)
            frames = sorted(f for f in os.listdir(folder) if f.lower().endswith(".png"))
            if url.path.startswith("/frames/"):
                name = os.path.basename(urllib.parse.unquote(url.path[len("/frames/"):]))
                if name not in frames:
                    return self.send_error(404)
                with open(os.path.join(folder, name), "rb") as f:
                    return self.reply(f.read(), "image/png")
            if "channel" not in query and "video" not in query:
                return self.send_error(404, "channel or video expected")
            title = query["channel"][0] if "channel" in query else "video " + query["video"][0]
            page = PAGE % {"title": title, "frames": json.dumps(frames), "interval": int(interval * 1000)}
            self.reply(page.encode(), "text/html; charset=utf-8")

        def reply(self, body, content_type):
            self.send_response(200)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.send_header("Cache-Control", "no-store")
            self.end_headers()
            self.wfile.write(body)

    return Player


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("frames")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--interval", type=float, default=2.0)
    args = parser.parse_args()

    keys = tempfile.mkdtemp()
    cert, key = os.path.join(keys, "cert.pem"), os.path.join(keys, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=player.twitch.tv",
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)

    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(args.frames, args.interval))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("Twitch player stand-in on port %d, frames from %s" % (args.port, args.frames), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
