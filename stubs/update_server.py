#!/usr/bin/env python3
"""Stand-in for the update server, for running the app locally; not the real server.

The real deployment server cannot be had, so this plain stand-in answers the app's calls in
the form its request and model classes expect:
  POST /Updater/UpdaterService.svc/PackageList             GetPackageList -> ArrayOfPackages
  POST /Updater/UpdaterService.svc/Package                 GetPackage -> zip bytes, 404 if unknown
  POST /Updater/UpdaterService.svc/AcknowledgeInstallation logged, answers <boolean>true</boolean>
  GET/POST /WebConsole/MobileUser  sign-in form, then window.AFSREInterface.saveToken(<Token>)
Packages are DATA/<globalCfg|android>/<folder>/..., listed in folder-name order, zipped in
memory on each request; a package's Id is "<folder>.zip". Wrong login/password/sessionId gets
401 "SyrotecSfaAuthenticationFailed". With --proxy-user every request also needs that HTTP Basic
auth, else 401 with a WWW-Authenticate challenge.

  python3 stubs/update_server.py --port 8080 --data stubs/update-server-data --user demo:demo \
      [--user other:pw] [--proxy-user user:pass] [--ack-file /tmp/ack.log]
"""
import argparse, base64, datetime, html, io, json, os, pathlib, secrets, threading, zipfile
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs
from xml.sax.saxutils import escape

SERVICE, SIGN_IN = "/Updater/UpdaterService.svc/", "/WebConsole/MobileUser"
NS = "http://schemas.updater.example/2012/07/Updater"
PLATFORMS = ("globalCfg", "android")
AUTH_FAILED = "SyrotecSfaAuthenticationFailed"
XML, HTML = "application/xml; charset=utf-8", "text/html; charset=utf-8"
TRUE = '<boolean xmlns="http://schemas.microsoft.com/2003/10/Serialization/">true</boolean>'
FORM = ('<!DOCTYPE html><html><body><h3>Update server stand-in: sign in</h3><p>%s</p>'
        '<form method="post" action="' + SIGN_IN + '"><input name="login" placeholder="login"> '
        '<input name="password" type="password" placeholder="password"> <button>Sign in</button>'
        '</form></body></html>')


def package_folders(data, platform):
    root = os.path.join(data, platform) if platform in PLATFORMS else None
    if root is None or not os.path.isdir(root):
        return []
    return sorted(n for n in os.listdir(root) if os.path.isdir(os.path.join(root, n)))


def zip_folder(folder):
    """Same files give the same bytes: sorted entries, fixed dates and modes. Folder entries come
    before their files, because the app's ZipExtractor does not create parent folders."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as zf:
        for dirpath, dirnames, filenames in os.walk(folder):
            dirnames.sort()
            rel = os.path.relpath(dirpath, folder).replace(os.sep, "/") + "/"
            for name in ([] if rel == "./" else [""]) + sorted(filenames):
                info = zipfile.ZipInfo((rel + name).removeprefix("./"), (1980, 1, 1, 0, 0, 0))
                info.external_attr = (0o644 << 16) if name else (0o40755 << 16) | 0x10
                data = pathlib.Path(dirpath, name).read_bytes() if name else b""
                zf.writestr(info, data, zipfile.ZIP_DEFLATED if name else zipfile.ZIP_STORED)
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    cfg = None      # parsed arguments, set in main()
    sessions = {}   # sessionId -> expiry, for tokens issued by the sign-in page
    lock = threading.Lock()

    def reply(self, code, body="", ctype="text/plain; charset=utf-8", reason=None, headers=()):
        body = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(code, reason)
        for name, value in list(headers) + [("Content-Type", ctype), ("Content-Length", len(body))]:
            self.send_header(name, str(value))
        self.end_headers()
        self.wfile.write(body)

    def basic_auth_ok(self):
        """The app's proxy user and password, sent by okhttp's authenticator after a 401."""
        if not self.cfg.proxy_user:
            return True
        expected = "Basic " + base64.b64encode(self.cfg.proxy_user.encode("utf-8")).decode("ascii")
        if self.headers.get("Authorization") == expected:
            return True
        self.reply(401, "Basic authentication required\n",
                   headers=[("WWW-Authenticate", 'Basic realm="update server stand-in"')])
        return False

    def folder(self, platform, name):
        return os.path.join(self.cfg.data, platform, name)

    def user_ok(self, login, password, session_id):
        if session_id:
            with self.lock:
                expiry = self.sessions.get(session_id)
            return expiry is not None and expiry > datetime.datetime.now(datetime.timezone.utc)
        return (login, password) in self.cfg.users

    def do_GET(self):
        if self.basic_auth_ok():
            if self.path.split("?")[0] == SIGN_IN:
                self.reply(200, FORM % "", HTML)
            else:
                self.reply(404, "Not found\n")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = self.path.split("?")[0]
        if not self.basic_auth_ok():
            return
        if path == SIGN_IN:
            return self.sign_in(body)
        method = path[len(SERVICE):] if path.startswith(SERVICE) else None
        if method not in ("PackageList", "Package", "AcknowledgeInstallation"):
            return self.reply(404, "Not found\n")
        try:  # the request's elements by local name; the namespace is not checked
            req = {el.tag.split("}")[-1]: el.text for el in ET.fromstring(body).iter()}
        except ET.ParseError as e:
            return self.reply(400, "Bad XML: %s\n" % e)
        if not self.user_ok(req.get("login"), req.get("password"), req.get("sessionId")):
            return self.reply(401, "Authentication failed\n", reason=AUTH_FAILED)
        platform = req.get("platform")
        if method == "PackageList":
            if platform not in PLATFORMS:
                return self.reply(400, "platform must be globalCfg or android\n")
            items = "".join("  <Package><Id>%s.zip</Id><Description>%s</Description><Size>%d</Size>"
                            "<Platform>%s</Platform><Type>Full</Type></Package>\n" % (
                                escape(n), escape(n), len(zip_folder(self.folder(platform, n))), platform)
                            for n in package_folders(self.cfg.data, platform))
            self.reply(200, '<?xml version="1.0" encoding="utf-8"?>\n<ArrayOfPackages xmlns="%s">\n%s'
                            '</ArrayOfPackages>\n' % (NS, items), XML)
        elif method == "Package":
            name = (req.get("packageId") or "").rpartition(".zip")
            if name[1:] != (".zip", "") or name[0] not in package_folders(self.cfg.data, platform):
                return self.reply(404, "Unknown package\n")
            self.reply(200, zip_folder(self.folder(platform, name[0])), "application/zip")
        else:
            file_name, date = req.get("InstalledPackageFileName"), req.get("InstallationDate")
            if not file_name or not date:
                return self.reply(400, "installationResult missing\n")
            who = req.get("login") or "session " + req.get("sessionId")
            with self.lock, open(self.cfg.ack_file, "a", encoding="utf-8") as f:
                f.write("\t".join(" ".join(v.split()) for v in (file_name, date, who)) + "\n")
            self.reply(200, TRUE, XML)

    def sign_in(self, body):
        form = {k: v[0] for k, v in parse_qs(body.decode("utf-8")).items()}
        user = (form.get("login", ""), form.get("password", ""))
        if user not in self.cfg.users:
            return self.reply(401, FORM % "Wrong login or password.", HTML, AUTH_FAILED)
        session_id = secrets.token_hex(16)
        expiry = datetime.datetime.now(datetime.timezone.utc) + datetime.timedelta(days=30)
        with self.lock:
            self.sessions[session_id] = expiry
        # LoginToken reads ExpirationDate as yyyy-MM-dd'T'HH:mm:ss in UTC, with no zone suffix.
        token = ("<Token><SessionId>%s</SessionId><UserInternalId>%d</UserInternalId><ExpirationDate>"
                 "%s</ExpirationDate></Token>" % (session_id, self.cfg.users.index(user) + 1,
                                                  expiry.strftime("%Y-%m-%dT%H:%M:%S")))
        self.reply(200, '<!DOCTYPE html><html><body><p>Signed in as %s.</p><pre>%s</pre><script>'
                        'if (window.AFSREInterface) window.AFSREInterface.saveToken(%s);</script>'
                        '</body></html>' % (html.escape(user[0]), html.escape(token),
                                            json.dumps(token).replace("</", "<\\/")), HTML)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the update server (not the real server).")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(__file__), "update-server-data"))
    ap.add_argument("--user", action="append", default=[], metavar="LOGIN:PASSWORD", help="repeatable")
    ap.add_argument("--proxy-user", metavar="USER:PASSWORD", help="also require this HTTP Basic auth")
    ap.add_argument("--ack-file", help="where acknowledgements are appended (default DATA/ack.log)")
    cfg = ap.parse_args()
    if not cfg.user or any(":" not in u for u in cfg.user):
        ap.error("give at least one --user login:password")
    cfg.users = [tuple(u.split(":", 1)) for u in cfg.user]
    cfg.ack_file = cfg.ack_file or os.path.join(cfg.data, "ack.log")
    Handler.cfg = cfg
    server = ThreadingHTTPServer(("127.0.0.1", cfg.port), Handler)
    print("Update server stand-in on http://127.0.0.1:%d, data %s" % (cfg.port, cfg.data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
