#!/usr/bin/env python3
"""Stand-in for the DS servers (see README.md): HTTP on --port, UDP echo on the same port."""
import argparse, json, os, plistlib, secrets, socket, sqlite3, tempfile, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

LOCK = threading.Lock()
STATE = {}
STATE_FILE = None


def save():
    tmp = STATE_FILE + ".tmp"
    with open(tmp, "w") as f:
        json.dump(STATE, f, indent=1)
    os.replace(tmp, STATE_FILE)


def table(name):
    return STATE.setdefault(name, {})


def log(name, entry):
    entry["time"] = time.time()
    STATE.setdefault(name, []).append(entry)


def profile_db():
    """The networks as an SQLite file with HotspotDB's profile table."""
    with tempfile.NamedTemporaryFile(suffix=".db") as f:
        db = sqlite3.connect(f.name)
        db.execute("CREATE TABLE profile (ssid VARCHAR(64) PRIMARY KEY, psk TEXT, wepkey TEXT,"
                   " cpid INTEGER NOT NULL DEFAULT 0, alias VARCHAR(64))")
        db.executemany("INSERT INTO profile VALUES (?, ?, ?, ?, ?)",
                       [(ssid, n.get("psk"), n.get("wepkey"), n.get("cpid") or 0, n.get("alias"))
                        for ssid, n in table("networks").items()])
        db.commit()
        db.close()
        return f.read()


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body=None):
        data = body if isinstance(body, bytes) else \
            (body if isinstance(body, str) else json.dumps({} if body is None else body)).encode()
        self.send_response(code)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def account(self):
        user = table("tokens").get(self.headers.get("X-DS-TOKEN", ""))
        return table("accounts").get(user) if user else None

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        with LOCK:
            code, body = self.get(url.path, q)
            save()
        self.reply(code, body)

    def do_POST(self):
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        with LOCK:
            code, body = self.post(self.path, req)
            save()
        self.reply(code, body)

    def get(self, path, q):
        uuid = self.headers.get("X-DS-UUID")
        net = table("networks").get(q.get("ssid"))
        if path == "/alive":
            headers = {k.lower(): v for k, v in self.headers.items() if k.lower().startswith("x-ds-")}
            log("alive", {"uuid": uuid, "headers": headers})
            if "x-ds-aggregate" in headers:
                log("aggregates", {"uuid": uuid, "report": json.loads(headers["x-ds-aggregate"])})
            return 200, headers.get("x-ds-alive", "")
        if path == "/tc":
            return (200, {"terms": net["terms"]}) if net and net.get("terms") else (404, None)
        if path == "/message":
            return (200, net["message"]) if net and net.get("message") else (404, None)
        if path == "/config":
            if not STATE.get("policy"):
                return 404, None
            policy = plistlib.loads(STATE["policy"].encode())
            policy.setdefault("profile-db-url", "http://%s/profiles.db" % self.headers["Host"])
            return 200, plistlib.dumps(policy).decode()
        if path == "/profiles.db":
            return 200, profile_db()
        if path not in ("/provider/list", "/credential/list"):
            return 404, None
        acct, info = self.account(), table("provider-info")
        if acct is None:
            return 401, None
        creds = acct["credentials"]
        if path == "/provider/list":
            search = q.get("search", "").lower()
            return 200, [dict(p, provId=int(cpid), hasCredential=cpid in creds)
                         for cpid, p in info.items() if search in p.get("name", "").lower()]
        return 200, [dict(info.get(cpid, {}), provId=int(cpid), username=c["username"]) for cpid, c in creds.items()]

    def post(self, path, req):
        uuid = self.headers.get("X-DS-UUID")
        accounts, acct = table("accounts"), self.account()
        if path in ("/account/create", "/account/login"):
            user, known = req.get("username"), accounts.get(req.get("username"))
            if path == "/account/create":
                if known:
                    return 409, None
                known = accounts[user] = {"password": req.get("password"), "eula": req.get("eula"),
                                          "usercode": secrets.token_hex(4), "credentials": {}, "devices": {}}
            elif not known:
                return 404, None
            elif known["password"] != req.get("password"):
                return 403, None
            token = secrets.token_hex(16)
            table("tokens")[token] = user
            return 200, {"token": token, "usercode": known["usercode"]}
        if path == "/register":
            device = table("devices").setdefault(uuid, {})
            device.update(type=req.get("type"), version=req.get("version"), identifiers=req.get("identifiers"),
                          licence=self.headers.get("X-DS-LUID"))
            bound = any(uuid in a["devices"] for a in accounts.values())
            return 200, {"registered": "complete" if bound else "pending", "map-broken": STATE.get("map-broken", False)}
        if path == "/device":
            if uuid not in table("devices"):
                return 404, None
            table("devices")[uuid]["identifiers"] = req.get("identifiers")
            return 200, None
        if path == "/login":
            return self.login(uuid, acct, req)
        if path == "/logout":
            return (200, None) if table("sessions").pop(req.get("session"), None) else (404, None)
        if path == "/tc/accept":
            net = table("networks").get(req.get("ssid"))
            if not net or not net.get("terms"):
                return 404, None
            log("accepted", {"uuid": uuid, "ssid": req.get("ssid"), "bssid": req.get("bssid")})
            return 200, None
        if path in ("/analytics", "/log", "/location"):
            log({"/analytics": "analytics", "/log": "logs", "/location": "locations"}[path], dict(req, uuid=uuid))
            return 200, None
        if path == "/aplog":
            for e in req.get("entries", []):
                log("aplog", dict(e, uuid=uuid))
            return 200, None
        if acct is None:
            return 401, None
        creds, cpid = acct["credentials"], str(req.get("cpid"))
        if path == "/account/device":
            acct["devices"][uuid] = req.get("identifiers")
        elif path == "/account/vpn":
            acct["vpn"] = {"username": req.get("username"), "password": req.get("password")}
        elif path == "/account/edit":
            acct["flags"] = req.get("flags")
        elif path == "/credential/add" and cpid not in creds or path == "/credential/edit" and cpid in creds:
            creds[cpid] = {"username": req.get("username"), "password": req.get("password")}
        elif path == "/credential/delete" and cpid in creds:
            del creds[cpid]
        elif path == "/easywifi/enable":
            acct["easywifi"] = {"cpid": req.get("cpid"), "destruction-complete": req.get("account-destruction-complete")}
        elif path == "/easywifi/disable":
            acct.pop("easywifi", None)
        else:
            return (409 if path == "/credential/add" else 404), None
        return 200, None

    def login(self, uuid, acct, req):
        ssid = req.get("ssid")
        net = table("networks").get(ssid)
        if net is None:
            return 404, None
        if net.get("shade", 0) > req.get("max-grey-shade", 0):
            return 200, {"result": "blacklisted"}
        if net.get("terms") and not any(a["uuid"] == uuid and a["ssid"] == ssid for a in STATE.get("accepted", [])):
            return 200, {"result": "tc"}
        if net.get("cpid") is None:
            return 200, {"result": "none"}
        cred = acct and acct["credentials"].get(str(net["cpid"]))
        if not cred:
            return 200, {"result": "no-account"}
        if table("providers").get(str(net["cpid"]), {}).get(cred["username"]) != cred["password"]:
            return 403, None
        session = secrets.token_hex(16)
        table("sessions")[session] = {"uuid": uuid, "ssid": ssid, "bssid": req.get("bssid"), "user": cred["username"]}
        return 200, {"result": "success", "session": session, "message": "Logged in as " + cred["username"]}

    def log_message(self, fmt, *args):
        pass


def echo(sock):
    while True:
        data, peer = sock.recvfrom(65535)
        sock.sendto(data, peer)


def main():
    global STATE_FILE
    p = argparse.ArgumentParser(description=__doc__)
    p.add_argument("--port", type=int, default=8980)
    p.add_argument("--state", required=True, help="JSON state file, read at start and kept up to date")
    args = p.parse_args()
    STATE_FILE = args.state
    if os.path.exists(STATE_FILE):
        with open(STATE_FILE) as f:
            STATE.update(json.load(f))
    for _ in range(20):
        http = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
        udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        try:
            udp.bind(("127.0.0.1", http.server_address[1]))
            break
        except OSError:
            udp.close()
            http.server_close()
            if args.port:
                raise
    threading.Thread(target=echo, args=(udp,), daemon=True).start()
    print("PORT %d" % http.server_address[1], flush=True)
    http.serve_forever()


if __name__ == "__main__":
    main()
