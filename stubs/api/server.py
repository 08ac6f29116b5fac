#!/usr/bin/env python3
"""Stand-in for the service's HTTPS API (the real service cannot be reached from here).

Serves, on 127.0.0.1:443 over TLS, every endpoint of ApiService that the app calls: account
check v3, main-account check, networking config v7, device list v7, client info update v6,
VIP info v4, log upload v3, forward status and the v1 MAC call, and the old client login whose
reply LoginActivity.addUser takes. Python 3 standard library only.

State lives in a JSON data file (--data), seeded from seed.json beside this script when it is
missing, and is read and written on every request:
  accounts  main account name -> {password, vipExpireTime, members: {member -> {password,
            network, machineID, ip, mac}}}; a member logs in as "main:member"
  networks  name -> {community, key, supernodes, addressPool, routes, portForwards,
            networkConfig, rateLimit}
  devices   [{network, uuid, clientId, name, hostname, goos, networking_ip, MAC, lastSeen, ...}]
  uploads   [{file, username, content, contact, feedback_type, size, time}]; the files
            themselves are kept in uploads/ beside the data file
Every answer is computed from the request and that state; errors are {"code": N, "message"}
with HTTP 200 as the app expects (1003/1004/1005 missing account/password/machine ID, 1006
member account without ':', 2001 wrong account or password, 400 other bad parameters).

  usage: server.py --data FILE --cert PEM --key PEM [--host 127.0.0.1] [--port 443] [--seed FILE]
"""
import argparse
import email.parser
import email.policy
import hashlib
import ipaddress
import json
import os
import re
import shutil
import ssl
import threading
import time
from datetime import date
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ONLINE_SECONDS = 600  # a device that reported within this time counts as online (status 2)


class ApiError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code
        self.message = message


class Store:
    """The data file, loaded and saved under one lock per request."""

    def __init__(self, path, seed):
        self.path = path
        self.lock = threading.Lock()
        self.seed = seed
        self.upload_dir = os.path.join(os.path.dirname(os.path.abspath(path)), "uploads")

    def load(self):
        if not os.path.exists(self.path):  # first start, or the folder was cleaned meanwhile
            os.makedirs(os.path.dirname(os.path.abspath(self.path)), exist_ok=True)
            shutil.copyfile(self.seed, self.path)
        with open(self.path, encoding="utf-8") as f:
            return json.load(f)

    def save(self, data):
        tmp = self.path + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(data, f, ensure_ascii=False, indent=1)
        os.replace(tmp, self.path)


def field(params, name):
    value = params.get(name)
    return value.strip() if isinstance(value, str) else ""


def require(params, name, code, message):
    value = field(params, name)
    if not value:
        raise ApiError(code, message)
    return value


def member_auth(data, params, uuid_key="uuid", password_key="password"):
    """Checks a member account "main:member" and its password; returns (main, member dict)."""
    uuid = require(params, uuid_key, 1003, "请输入成员账号")
    password = params.get(password_key) or ""
    if not password:
        raise ApiError(1004, "请输入密码")
    if ":" not in uuid:
        raise ApiError(1006, "账号格式不正确，请使用成员账号（名称:成员）")
    main_name, member_name = uuid.split(":", 1)
    member = data["accounts"].get(main_name, {}).get("members", {}).get(member_name)
    if member is None or member.get("password") != password:
        raise ApiError(2001, "用户名或密码错误")
    return main_name, member


def network_of(data, member):
    network = data["networks"].get(member.get("network"))
    if network is None:
        raise ApiError(4001, "成员账号没有所属网络")
    return network


def used_addresses(data, network_name):
    used = set()
    for account in data["accounts"].values():
        for member in account.get("members", {}).values():
            if member.get("network") == network_name and member.get("ip"):
                used.add(member["ip"])
    for device in data["devices"]:
        if device.get("network") == network_name and device.get("networking_ip"):
            used.add(device["networking_ip"])
    return used


def member_address(data, member):
    """The member's address in its network's pool; the lowest free one is given on first use."""
    pool = ipaddress.ip_network(network_of(data, member)["addressPool"], strict=False)
    if not member.get("ip"):
        used = used_addresses(data, member["network"])
        for host in pool.hosts():
            if str(host) not in used:
                member["ip"] = str(host)
                break
        else:
            raise ApiError(4002, "地址池已满")
    return member["ip"], pool.prefixlen


def member_mac(member, uuid):
    """The MAC registered through the MAC call, else a stable locally administered one."""
    if not member.get("mac"):
        h = hashlib.md5(uuid.encode("utf-8")).hexdigest()
        member["mac"] = "02:" + ":".join(h[i:i + 2] for i in range(0, 10, 2))
    return member["mac"]


def device_view(device, now):
    keys = ("uuid", "clientId", "name", "hostname", "goos", "networking_ip", "MAC", "version")
    view = {k: device[k] for k in keys if k in device}
    seen = device.get("lastSeen")
    view["status"] = 2 if seen is not None and now - seen < ONLINE_SECONDS else 1
    return view


# ---------- endpoints: each takes (store, data, params, files) and returns the data part ----------

def check_account(store, data, params, files):
    uuid = require(params, "uuid", 1003, "请输入成员账号")
    require(params, "password", 1004, "请输入密码")
    machine = require(params, "machineID", 1005, "设备ID不能为空")
    main_name, member = member_auth(data, params)
    member["machineID"] = machine
    ip, prefix = member_address(data, member)
    return {"uuid": uuid, "network_name": network_of(data, member)["community"], "networking_ip": ip}


def check_main_account(store, data, params, files):
    username = require(params, "username", 1003, "请输入账号")
    password = params.get("password") or ""
    if not password:
        raise ApiError(1004, "请输入密码")
    machine = require(params, "machineID", 1005, "设备ID不能为空")
    account = data["accounts"].get(username)
    if account is None or account.get("password") != password:
        raise ApiError(2001, "用户名或密码错误")
    members = account.get("members", {})
    if not members:
        raise ApiError(2002, "主账号下没有成员账号")
    # the member this machine logged in with before, else the first one
    name = next((n for n, m in members.items() if m.get("machineID") == machine), next(iter(members)))
    return {"uuid": username + ":" + name, "password": members[name]["password"]}


def networking_config(store, data, params, files):
    main_name, member = member_auth(data, params)
    network = network_of(data, member)
    ip, prefix = member_address(data, member)
    return {
        "network_name": network["community"],
        "password": network["key"],
        "networking_ip": "%s/%d" % (ip, prefix),
        "supernode_addresses": network.get("supernodes", []),
        "mac_address": member_mac(member, field(params, "uuid")),
        "routerConfig": network.get("routes", []),
        "forwardList": [r for r in network.get("portForwards", []) if r.get("status") != "disable"],
        "networkConfig": network.get("networkConfig", {}),
        "rateLimit": network.get("rateLimit", 0),
    }


def login_info(store, data, params, files):
    main_name, member = member_auth(data, params)
    network = network_of(data, member)
    ip, prefix = member_address(data, member)
    return {"networking_ip": ip, "network_name": network["community"], "password": network["key"],
            "supernode_address": (network.get("supernodes") or [""])[0]}


def device_list(store, data, params, files):
    main_name, member = member_auth(data, params)
    network = network_of(data, member)
    now = time.time()
    devices = [device_view(d, now) for d in data["devices"] if d.get("network") == member["network"]]
    return [{"network_name": network["community"], "list": devices}]


def update_client_info(store, data, params, files):
    main_name, member = member_auth(data, params)
    uuid = field(params, "uuid")
    ip, prefix = member_address(data, member)
    device = next((d for d in data["devices"] if d.get("uuid") == uuid), None)
    if device is None:
        device = {"uuid": uuid, "clientId": uuid}
        data["devices"].append(device)
    hostname = field(params, "hostname")
    device.update({
        "network": member["network"],
        "name": hostname or uuid,
        "hostname": hostname,
        "goos": field(params, "goos"),
        "version": field(params, "version"),
        "network_card_name": field(params, "network_card_name"),
        "internal_ip": field(params, "internal_ip"),
        "subnet": field(params, "subnet"),
        "networking_ip": ip,
        "MAC": member_mac(member, uuid),
        "lastSeen": time.time(),
    })
    return device_view(device, time.time())


def vip_info(store, data, params, files):
    main_name, member = member_auth(data, params)
    expire = data["accounts"][main_name].get("vipExpireTime") or ""
    is_vip = bool(expire) and date.fromisoformat(expire) >= date.today()
    return {"isVip": is_vip, "vipExpireTime": expire}


def forward_status(store, data, params, files):
    main_name, member = member_auth(data, params)
    status = field(params, "status")
    if status not in ("enable", "disable"):
        raise ApiError(400, "status 只能是 enable 或 disable")
    port = field(params, "port")
    if not port.isdigit() or not 1 <= int(port) <= 65535:
        raise ApiError(400, "端口无效")
    for rule in network_of(data, member).get("portForwards", []):
        if int(rule.get("listening_port", 0)) == int(port):
            rule["status"] = status
            return rule
    raise ApiError(400, "没有监听端口为 %s 的端口转发" % port)


def upload_log(store, data, params, files):
    upload = files.get("file")
    if upload is None or not upload[1]:
        raise ApiError(400, "缺少日志文件")
    filename, content = upload
    safe = re.sub(r"[^A-Za-z0-9._-]", "_", os.path.basename(filename or "log.zip")) or "log.zip"
    os.makedirs(store.upload_dir, exist_ok=True)
    stored = "%d-%s" % (len(data["uploads"]) + 1, safe)
    with open(os.path.join(store.upload_dir, stored), "wb") as f:
        f.write(content)
    entry = {"file": stored, "size": len(content), "time": int(time.time())}
    for key in ("username", "content", "contact", "feedback_type"):
        entry[key] = params.get(key, "")
    data["uploads"].append(entry)
    return entry


def update_mac(store, data, params, files):
    uuid = require(params, "ucID", 1003, "请输入成员账号")
    if ":" not in uuid:
        raise ApiError(1006, "账号格式不正确，请使用成员账号（名称:成员）")
    main_name, member_name = uuid.split(":", 1)
    member = data["accounts"].get(main_name, {}).get("members", {}).get(member_name)
    if member is None:
        raise ApiError(2001, "成员账号不存在")
    mac = field(params, "MAC").lower().replace("-", ":")
    if not re.fullmatch(r"([0-9a-f]{2}:){5}[0-9a-f]{2}", mac):
        raise ApiError(400, "MAC地址格式不正确")
    member["mac"] = mac
    for device in data["devices"]:
        if device.get("uuid") == uuid:
            device["MAC"] = mac
    return {"ucID": uuid, "MAC": mac}


ROUTES = {
    ("GET", "/open/client/v3/verification/accountNumber"): check_account,
    ("POST", "/open/client/v3/verification/accountMain"): check_main_account,
    ("GET", "/login/client"): login_info,
    ("POST", "/open/client/v7/networking/config"): networking_config,
    ("GET", "/open/client/v7/list"): device_list,
    ("POST", "/open/client/v6/update/info"): update_client_info,
    ("GET", "/open/client/v4/vip/info"): vip_info,
    ("POST", "/open/client/forward/update/status"): forward_status,
    ("POST", "/open/api/client/upload/log/v3"): upload_log,
    ("POST", "/v1/update/client/mac"): update_mac,
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None

    def do_HEAD(self):
        # the app's network check probes the root of the API host
        code = 200 if urlsplit(self.path).path == "/" else 404
        self.send_response(code)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def do_GET(self):
        self.handle_api("GET")

    def do_POST(self):
        self.handle_api("POST")

    def read_params(self):
        url = urlsplit(self.path)
        params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        files = {}
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("application/x-www-form-urlencoded"):
            for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items():
                params[k] = v[0]
        elif ctype.startswith("multipart/form-data"):
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + body)
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                payload = part.get_payload(decode=True) or b""
                if part.get_filename() is not None:
                    files[name] = (part.get_filename(), payload)
                else:
                    params[name] = payload.decode("utf-8")
        return url.path, params, files

    def handle_api(self, method):
        path, params, files = self.read_params()
        endpoint = ROUTES.get((method, re.sub("/+", "/", path)))
        if endpoint is None:
            self.reply(404, {"code": 404, "message": "not found: " + path})
            return
        with self.store.lock:
            data = self.store.load()
            try:
                result = {"code": 0, "message": "success", "data": endpoint(self.store, data, params, files)}
                self.store.save(data)
            except ApiError as e:
                result = {"code": e.code, "message": e.message}
        self.reply(200, result)

    def reply(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="HTTPS stand-in of the service's API")
    ap.add_argument("--data", required=True)
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--seed", default=os.path.join(here, "seed.json"))
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=443)
    args = ap.parse_args()

    Handler.store = Store(args.data, args.seed)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    # the handshake runs on the first read, in the connection's own thread
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("API stand-in on https://%s:%d, data %s" % (args.host, args.port, args.data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
