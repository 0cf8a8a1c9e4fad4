#!/usr/bin/env python3
"""Stand-in for the update site (www.updates.example and downloads.example), which cannot be had here.

Over HTTPS it serves /currentVersion.txt, the version given at its start, and /Ralsarex-<version>.zip, the file given
at its start (the name the program asks for: the version as a decimal number, so 1 asks for Ralsarex-1.0.zip; 404 while
the file is missing). At start it makes its own certificate for both host names and a trust store holding it
(KEYS/truststore.p12, password changeit). The JVM reaches it by settings of its start:
-Djdk.net.hosts.file=stubs/updates/hosts and -Djavax.net.ssl.trustStore=KEYS/truststore.p12
-Djavax.net.ssl.trustStorePassword=changeit.

    python3 stubs/updates/updates.py VERSION ZIP_FILE KEYS [--port 443]
"""
import argparse
import http.server
import os
import ssl
import subprocess


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("version")
    parser.add_argument("zip")
    parser.add_argument("keys")
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()

    os.makedirs(args.keys, exist_ok=True)
    cert, key = os.path.join(args.keys, "cert.pem"), os.path.join(args.keys, "key.pem")
    trust = os.path.join(args.keys, "truststore.p12")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=www.updates.example",
                    "-addext", "subjectAltName=DNS:www.updates.example,DNS:downloads.example",
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    if os.path.exists(trust):
        os.remove(trust)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "updates", "-file", cert, "-keystore", trust,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    archive = "/Ralsarex-%s.zip" % float(args.version)

    class Updates(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path == "/currentVersion.txt":
                return self.reply(args.version.encode())
            if self.path == archive and os.path.exists(args.zip):
                with open(args.zip, "rb") as f:
                    return self.reply(f.read())
            self.send_error(404)

        def reply(self, body):
            self.send_response(200)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Updates)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("Update site stand-in on port %d: version %s, %s" % (args.port, args.version, archive), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
