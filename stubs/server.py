#!/usr/bin/env python3
"""Stand-in for the outside servers of the OBLANOR launcher, for runs and tries on this machine.

Not the real services: one small HTTP server on 127.0.0.1 that does their work for the app's real mode.
- the companion service at the "server_base_url" setting: /api/health, /api/auth/*, /api/profile, /api/status,
  /api/modsList and /api/modsDownload (users, tokens and backups kept in memory while it runs);
- the rtsbox site at the "rtsbox_api_url" setting: POST /api/search_bbs.php, a page per item at /bbs/<id>,
  its cover at /img/<id>.png and its file at /down/<id>;
- the game APK at the "game_apk_url" setting: /game/new.apk.
Resources come from catalogue.json beside this file; the files it serves are made from their entries.

Usage: python3 stubs/server.py PORT
"""
import hashlib
import json
import os
import random
import secrets
import shutil
import socket
import struct
import sys
import threading
import time
import urllib.parse
import urllib.request
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "catalogue.json"), encoding="utf-8") as f:
    CATALOGUE = json.load(f)
RTSBOX_PAGE_SIZE = 5

lock = threading.Lock()
captchas = {}   # id -> (answer, expires at)
users = {}      # name -> {"password": sha256, "phone", "email", "profile": dict or None}
tokens = {}     # token -> name
downloads = {}  # mod id -> count
last_status = {}  # service name -> status, for events
probes = {}  # service name -> (normal count, all count) since start
events = []


def now():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


def file_bytes(item):
    """The resource's file: a small archive-like body made from its entry, the same on every request."""
    head = json.dumps(item, ensure_ascii=False).encode("utf-8")
    return head + hashlib.sha256(head).digest() * 256


def png(seed):
    """A 32x32 solid PNG whose colour comes from the seed."""
    r, g, b = hashlib.md5(str(seed).encode()).digest()[:3]
    raw = b"".join(b"\x00" + bytes((r, g, b)) * 32 for _ in range(32))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 32, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def apk():
    """A game package stand-in: a zip file with one entry naming the game package."""
    import io, zipfile
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("AndroidManifest.txt", "package=com.corrodinggames.rts\n")
    return buf.getvalue()


def matches(item, kind, keyword):
    kw = keyword.strip().lower()
    if item["kind"] != kind:
        return False
    return kw in ("", "%") or kw in item["title"].lower() or kw in item["uploader"].lower()


def cpu_percent():
    def sample():
        with open("/proc/stat") as f:
            v = [int(x) for x in f.readline().split()[1:]]
        return sum(v), v[3] + v[4]
    t1, i1 = sample()
    time.sleep(0.1)
    t2, i2 = sample()
    return round(100.0 * (1 - (i2 - i1) / (t2 - t1)), 1) if t2 > t1 else None


def memory_percent():
    info = {}
    with open("/proc/meminfo") as f:
        for line in f:
            k, v = line.split(":", 1)
            info[k] = int(v.split()[0])
    return round(100.0 * (1 - info["MemAvailable"] / info["MemTotal"]), 1)


def reading(fn):
    try:
        return fn()
    except (OSError, ValueError, KeyError, ZeroDivisionError):
        return None


def probe(name, url):
    """Fetches url and returns its service line: measured status and latency."""
    start = time.monotonic()
    try:
        with urllib.request.urlopen(url, timeout=3) as r:
            r.read()
            status, detail = ("normal", "HTTP %d" % r.status)
    except Exception as e:  # any failure counts as down
        status, detail = ("down", str(e))
    latency = int((time.monotonic() - start) * 1000)
    with lock:
        if last_status.get(name) != status:
            events.insert(0, {"service": name, "level": status, "detail": detail, "time": now()})
            del events[20:]
        last_status[name] = status
        good, total = probes.get(name, (0, 0))
        good, total = good + (status == "normal"), total + 1
        probes[name] = (good, total)
    return {"name": name, "url": url, "status": status, "latency_ms": latency if status == "normal" else 0,
            "uptime_7d": round(100.0 * good / total, 1), "detail": "" if status == "normal" else detail, "note": ""}


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def error(self, status, message):
        self.send(status, {"error": message})

    def base(self):
        return "http://%s" % self.headers.get("Host", "127.0.0.1")

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")

    def user(self):
        auth = self.headers.get("Authorization", "")
        with lock:
            return tokens.get(auth[7:]) if auth.startswith("Bearer ") else None

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def route(self, method):
        url = urllib.parse.urlsplit(self.path)
        q = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        path = url.path
        handler = getattr(self, "h_%s_%s" % (method, path.strip("/").replace("/", "_").replace(".", "_")), None)
        if handler is None and path.startswith(("/bbs/", "/img/", "/down/")) and method == "GET":
            return self.rtsbox_file(path)
        if handler is None:
            return self.error(404, "没有这个接口：%s %s" % (method, path))
        handler(q)

    # ---- companion service ----
    def h_GET_api_health(self, q):
        with lock:
            n = len(users)
        self.send(200, {"ok": True, "service": "OBLANOR stand-in", "version": "stub", "users_total": n})

    def h_GET_api_auth_captcha(self, q):
        a, b = random.randint(1, 9), random.randint(1, 9)
        cid = secrets.token_hex(8)
        with lock:
            captchas[cid] = (str(a + b), time.time() + 300)
        self.send(200, {"captcha_id": cid, "prompt": "%d + %d = ?" % (a, b), "image": "", "expires_in": 300})

    def check_captcha(self, data):
        with lock:
            answer, until = captchas.pop(data.get("captcha_id", ""), (None, 0))
        return answer is not None and until > time.time() and str(data.get("captcha_answer", "")).strip() == answer

    def login_reply(self, name):
        token = secrets.token_hex(16)
        with lock:
            tokens[token] = name
        self.send(200, {"ok": True, "username": name, "token": token})

    def h_POST_api_auth_register(self, q):
        data = json.loads(self.body() or "{}")
        name, password = data.get("username", "").strip(), data.get("password", "")
        if not name or not password or not (data.get("phone") or data.get("email")):
            return self.error(400, "用户名、密码与手机号或邮箱不能为空")
        if not self.check_captcha(data):
            return self.error(400, "验证码错误或已过期")
        with lock:
            if name in users:
                taken = True
            else:
                taken = False
                users[name] = {"password": hashlib.sha256(password.encode()).hexdigest(),
                               "phone": data.get("phone", ""), "email": data.get("email", ""), "profile": None}
        if taken:
            return self.error(409, "用户名已被占用")
        self.login_reply(name)

    def h_POST_api_auth_login(self, q):
        data = json.loads(self.body() or "{}")
        name = data.get("username", "").strip()
        if not name or not data.get("password"):
            return self.error(400, "用户名与密码不能为空")
        if not self.check_captcha(data):
            return self.error(400, "验证码错误或已过期")
        with lock:
            u = users.get(name)
        if u is None or u["password"] != hashlib.sha256(data["password"].encode()).hexdigest():
            return self.error(401, "用户名或密码错误")
        self.login_reply(name)

    def h_POST_api_auth_logout(self, q):
        auth = self.headers.get("Authorization", "")
        with lock:
            tokens.pop(auth[7:], None)
        self.send(200, {"ok": True})

    def h_GET_api_auth_me(self, q):
        name = self.user()
        if name is None:
            return self.error(401, "未登录")
        with lock:
            has_backup = users[name]["profile"] is not None
        self.send(200, {"ok": True, "username": name, "has_backup": has_backup})

    def h_GET_api_profile(self, q):
        name = self.user()
        if name is None:
            return self.error(401, "未登录")
        with lock:
            self.send(200, users[name]["profile"] or {})

    def h_PUT_api_profile(self, q):
        name = self.user()
        if name is None:
            return self.error(401, "未登录")
        data = json.loads(self.body() or "{}")
        profile = {"preferences_xml": data.get("preferences_xml", ""), "mods": data.get("mods", []), "updated_at": now()}
        with lock:
            users[name]["profile"] = profile
        self.send(200, profile)

    def h_GET_api_status(self, q):
        base = self.base()
        services = [probe("配套服务", base + "/api/health"),
                    probe("模组站 rtsbox", base + "/bbs/%d" % CATALOGUE[0]["id"]),
                    probe("游戏下载", base + "/game/new.apk")]
        disk = reading(lambda: shutil.disk_usage("/"))
        server = {"hostname": socket.gethostname(), "cpu_percent": reading(cpu_percent),
                  "load_1min": reading(lambda: round(os.getloadavg()[0], 2)),
                  "memory_percent": reading(memory_percent),
                  "disk_percent": round(100.0 * disk.used / disk.total, 1) if disk else None,
                  "uptime_hours": reading(lambda: round(float(open("/proc/uptime").read().split()[0]) / 3600, 1))}
        with lock:
            ev = list(events)
        self.send(200, {"checked_at": now(), "services": services, "server": server, "events": ev})

    def h_GET_api_modsList(self, q):
        kind = q.get("kind", "mod")
        page, size = max(int(q.get("page", "1")), 1), max(int(q.get("page_size", "20")), 1)
        found = [i for i in CATALOGUE if matches(i, kind, q.get("keyword", ""))]
        items = []
        for i in found[(page - 1) * size:page * size]:
            with lock:
                n = downloads.get(i["id"], 0)
            items.append(dict(i, file_size=len(file_bytes(i)), downloads=n))
        self.send(200, {"ok": True, "total": len(found), "items": items})

    def h_GET_api_modsDownload(self, q):
        item = next((i for i in CATALOGUE if str(i["id"]) == q.get("mod_id")), None)
        if item is None:
            return self.error(404, "资源不存在")
        with lock:
            downloads[item["id"]] = downloads.get(item["id"], 0) + 1
        self.send(200, file_bytes(item), "application/octet-stream")

    # ---- rtsbox ----
    def h_POST_api_search_bbs_php(self, q):
        form = {k: v[0] for k, v in urllib.parse.parse_qs(self.body()).items()}
        kind = {"4": "mod", "5": "map"}.get(form.get("bbs_id"))
        if kind is None:
            return self.send(200, {"code": 400, "message": "未知分区"})
        page = max(int(form.get("page", "1")), 1)
        found = [i for i in CATALOGUE if matches(i, kind, form.get("keyword", ""))]
        base = self.base()
        data = [{"title": i["title"], "downurl": "%s/down/%d" % (base, i["id"]), "img": "%s/img/%d.png" % (base, i["id"]),
                 "bbsurl": "%s/bbs/%d" % (base, i["id"])}
                for i in found[(page - 1) * RTSBOX_PAGE_SIZE:page * RTSBOX_PAGE_SIZE]]
        self.send(200, {"code": 200, "data": data})

    def rtsbox_file(self, path):
        kind, _, key = path.strip("/").partition("/")
        item = next((i for i in CATALOGUE if str(i["id"]) == key.split(".")[0]), None)
        if item is None:
            return self.error(404, "资源不存在")
        if kind == "img":
            return self.send(200, png(item["id"]), "image/png")
        if kind == "down":
            return self.send(200, file_bytes(item), "application/octet-stream")
        ext = ".tmx" if item["kind"] == "map" else ".rwmod"
        fields = [("作者名字", item["uploader"]), ("类型", "地图" if item["kind"] == "map" else "单位"),
                  ("来源", "原创"), ("广告激励", "无"), ("阅读", str(item["id"] * 37)),
                  ("发布", item["created_at"]), ("文件名", item["title"] + ext), ("简介", item["description"])]
        html = "<html><body><h1>%s</h1><img class=\"cover\" src=\"%s/img/%d.png\">%s</body></html>" % (
            item["title"], self.base(), item["id"],
            "".join("<div><label>%s：</label><p>%s</p></div>" % f for f in fields))
        self.send(200, html.encode("utf-8"), "text/html; charset=utf-8")

    # ---- game package ----
    def h_GET_game_new_apk(self, q):
        self.send(200, apk(), "application/vnd.android.package-archive")

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: " + fmt % args + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
