#!/usr/bin/env python3
"""Stand-in sign-in server for local runs.

The real sign-in service is not rebuilt here. This plain server answers the three calls the app's
ApiService makes, so SMS login can be tried on this machine:

  POST /api/sms/send   {"mobile", "smsType"}         issues a random 6-digit code and prints it here
  POST /api/login      {"mobile", "securityCode", ...} accepts only the code last issued for that phone
  GET  /api/user/info  header "Authorization: Bearer <token>"  returns the user for that token

Every answer is {"success": bool, "msg": str, "data": ...}. Everything is kept in memory.
Start: python3 stubs/signin_server.py [port]   (port also from SIGNIN_PORT; default 8848, as in
src/main/res/values/config.xml). SIGNIN_HOST sets the address to listen on (default 127.0.0.1).
"""
import json
import os
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

codes = {}   # phone -> code waiting to be used
users = {}   # phone -> user
tokens = {}  # token -> phone
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def reply(self, success, msg, data=None, status=200):
        body = json.dumps({"success": success, "msg": msg, "data": data}, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def read_json(self):
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}")
            return body if isinstance(body, dict) else {}
        except ValueError:
            return {}

    def do_POST(self):
        body = self.read_json()
        mobile = str(body.get("mobile") or "")
        if self.path == "/api/sms/send":
            if not mobile:
                return self.reply(False, "手机号不能为空")
            code = "%06d" % secrets.randbelow(1000000)
            with lock:
                codes[mobile] = code
            print("[SMS] %s 的验证码: %s" % (mobile, code), flush=True)
            return self.reply(True, "验证码已发送")
        if self.path == "/api/login":
            with lock:
                if not mobile or codes.get(mobile) != str(body.get("securityCode") or ""):
                    return self.reply(False, "验证码错误")
                del codes[mobile]
                user = users.setdefault(mobile, {
                    "userId": len(users) + 1, "mobile": mobile,
                    "nickname": "用户" + mobile[-4:], "avatar": "",
                })
                token = secrets.token_hex(16)
                tokens[token] = mobile
            return self.reply(True, "登录成功", {"accessToken": token})
        self.reply(False, "not found", status=404)

    def do_GET(self):
        if self.path == "/api/user/info":
            auth = self.headers.get("Authorization") or ""
            token = auth[len("Bearer "):] if auth.startswith("Bearer ") else ""
            with lock:
                phone = tokens.get(token)
                user = users.get(phone) if phone else None
            if user is None:
                return self.reply(False, "未登录或登录已过期")
            return self.reply(True, "", user)
        self.reply(False, "not found", status=404)


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("SIGNIN_PORT", "8848"))
    host = os.environ.get("SIGNIN_HOST", "127.0.0.1")
    server = ThreadingHTTPServer((host, port), Handler)
    print("stand-in sign-in server on http://%s:%d/" % (host, port), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
