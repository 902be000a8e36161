#!/usr/bin/env python3
"""Stand-in for the two outside servers the starter talks to, for trying it out here.

Sign-in server: /oauth/authorize (a login form), /oauth/token (authorization_code and password grants),
/oauth/check_token. Account center under /account/: rules per client id, URL access decisions, URL and
module authorities. Every answer is computed from data.json (read again on each request) and the request.
Usage: python3 stub.py [port]   (default 8090, listens on 127.0.0.1 only)
"""
import html, json, os, re, secrets, sys, time
from base64 import b64decode
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlencode, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")
codes, tokens = {}, {}
FORM = """<html><body><p>%s</p><form method="post" action="/oauth/authorize">
<input type="hidden" name="client_id" value="%s"><input type="hidden" name="redirect_uri" value="%s">
<input type="hidden" name="state" value="%s">User <input name="username"> Password <input name="password" type="password">
<button>Sign in</button></form></body></html>"""


def data():
    with open(DATA, encoding="utf-8") as f:
        return json.load(f)


def ant(pattern, path):
    regex = re.escape(pattern).replace(r"/\*\*", "(/.*)?").replace(r"\*\*", ".*").replace(r"\*", "[^/]*")
    return re.fullmatch(regex, path) is not None


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, content_type="application/json", headers=()):
        raw = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def params(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(length).decode() if length else ""
        query = dict(parse_qsl(urlsplit(self.path).query))
        if "json" not in (self.headers.get("Content-Type") or ""):
            query.update(parse_qsl(self.body))
        return query

    def client(self, p, d):
        auth = self.headers.get("Authorization", "")
        cid, secret = b64decode(auth[6:]).decode().split(":", 1) if auth.startswith("Basic ") else (p.get("client_id"), p.get("client_secret"))
        client = d["clients"].get(cid)
        return cid if client and client["secret"] == secret else None

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        path, p, d = urlsplit(self.path).path, self.params(), data()
        if path == "/oauth/authorize":
            if self.command == "GET" or not p.get("username"):
                return self.answer(200, FORM % ("", *(html.escape(p.get(k, ""), True) for k in ("client_id", "redirect_uri", "state"))), "text/html")
            user = d["users"].get(p["username"])
            if not user or user["password"] != p.get("password"):
                return self.answer(401, FORM % ("Wrong user name or password", *(html.escape(p.get(k, ""), True) for k in ("client_id", "redirect_uri", "state"))), "text/html")
            code = secrets.token_urlsafe(8)
            codes[code] = (p["username"], p.get("client_id"), p.get("redirect_uri"))
            target = p["redirect_uri"] + ("&" if "?" in p["redirect_uri"] else "?") + urlencode({"code": code, "state": p.get("state", "")})
            return self.answer(302, "", "text/plain", [("Location", target)])
        if path == "/oauth/token":
            cid = self.client(p, d)
            if cid is None:
                return self.answer(401, {"error": "invalid_client"})
            if p.get("grant_type") == "authorization_code":
                username, code_client, redirect = codes.pop(p.get("code"), (None, None, None))
                if code_client != cid or redirect != p.get("redirect_uri"):
                    return self.answer(400, {"error": "invalid_grant"})
            elif p.get("grant_type") == "password":
                username = p.get("username")
                if d["users"].get(username, {}).get("password") != p.get("password"):
                    return self.answer(400, {"error": "invalid_grant", "error_description": "Bad credentials"})
            else:
                return self.answer(400, {"error": "unsupported_grant_type"})
            token = secrets.token_urlsafe(16)
            tokens[token] = (username, cid, int(time.time()) + 3600)
            return self.answer(200, {"access_token": token, "token_type": "bearer", "expires_in": 3600,
                                     "scope": " ".join(d["clients"][cid]["scope"])})
        if path == "/oauth/check_token":
            username, cid, exp = tokens.get(p.get("token"), (None, None, 0))
            if exp < time.time():
                return self.answer(400, {"error": "invalid_token"})
            return self.answer(200, {"active": True, "user_name": username, "client_id": cid, "exp": exp,
                                     "scope": d["clients"][cid]["scope"], "authorities": d["users"][username]["authorities"]})
        if path == "/account/auth/client/access/config":
            return self.answer(200, d["rules"].get(p.get("clientId"), []))
        if path == "/account/auth/url/access":
            access = json.loads(self.body or "{}")
            for deny in d["denied"]:
                if deny["username"] == access.get("username") and deny["method"] == access.get("method") and ant(deny["url"], access.get("url", "")):
                    return self.answer(200, {"code": 403, "msg": "access denied"})
            return self.answer(200, {"code": 0})
        if path == "/account/auth/menu/url-authority":
            for key, authority in d["urlAuthorities"].get(p.get("username"), {}).items():
                method, pattern = key.split(" ", 1)
                if method == p.get("method") and ant(pattern, p.get("path", "")):
                    return self.answer(200, authority)
            return self.answer(200, {})
        if path == "/account/auth/menu/module-authority":
            return self.answer(200, d["moduleAuthorities"].get(p.get("username"), {}).get(p.get("moduleCode"), {}))
        self.answer(404, {"error": "not_found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    print("stub on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
