#!/usr/bin/env python3
"""Stand-in for the app's catalog repository and backend API (own code, Python 3 stdlib only).

Every answer is computed from the files in data/ (or --data DIR):
  data/catalog.json                      the command catalog: {"commands": {<id>: {...}}}
  data/commands/<id>/manifest.yaml       one command's manifest, plus the README / CHANGELOG it names
  data/packages.json                     the package list: {"packages": [{"id", "name", ...}, ...]}

Routes (what AutoPieServerUrls builds from -Dautopie.server.url=http://HOST:PORT):
  GET /catalog/<branch>/commands.json               the catalog JSON (any branch: one data set)
  GET /catalog/<branch>/commands/<id>/<file>         files of a command folder
  GET /api/commands?cursor=C                         command pages (GenericResponseDTO<CloudCommandsListDto>)
  GET /api/commands/search?query=Q                   commands matching Q (id, name, namespace, status,
                                                     summary, version, type or a tag contains Q)
  GET /api/packages?query=Q&cursor=C                 package pages matching Q (GenericResponseDTO<CloudPackageListDTO>)
A cursor is the offset of the next item ("" = first page); the last page answers cursor "" and hasNext false.

Start: python3 stubs/server/server.py [--host 127.0.0.1] [--port 8765] [--page-size 3] [--data DIR] [--broken]
--port 0 picks a free port. The first line printed is "listening on http://HOST:PORT".
--broken answers every JSON route (catalog and API) with a body that is not valid JSON, to test error handling.
"""
import argparse
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


class StubState:
    def __init__(self, data_dir, page_size, broken):
        self.data_dir = os.path.abspath(data_dir)
        self.page_size = page_size
        self.broken = broken

    def read_json(self, name):
        with open(os.path.join(self.data_dir, name), encoding="utf-8") as handle:
            return json.load(handle)

    def catalog_commands(self):
        """The catalog's commands as CloudCommandModel objects (the map key becomes "id"), sorted by id."""
        catalog = self.read_json("catalog.json")
        commands = catalog.get("commands", {})
        items = []
        for command_id, command in commands.items():
            item = dict(command)
            item["id"] = command_id
            items.append(item)
        return sorted(items, key=lambda item: item["id"])

    def packages(self):
        return sorted(self.read_json("packages.json")["packages"], key=lambda item: item.get("name", "").lower())


def command_matches(command, query):
    """Mirrors CloudCommandModel.matchesSearch: a blank query matches all, otherwise a substring of a field or tag."""
    query = query.strip().lower()
    if not query:
        return True
    fields = ["id", "type", "name", "namespace", "status", "summary", "version"]
    values = [str(command.get(field, "")) for field in fields] + [str(tag) for tag in command.get("tags", [])]
    return any(query in value.lower() for value in values)


def package_matches(package, query):
    query = query.strip().lower()
    if not query:
        return True
    values = [str(package.get(field) or "") for field in ("id", "name", "summary", "description")]
    values += [str(tag) for tag in package.get("tags", [])]
    return any(query in value.lower() for value in values)


def page(items, cursor, page_size):
    """One page from offset `cursor`; raises ValueError for a cursor that is not an offset."""
    offset = int(cursor) if cursor else 0
    if offset < 0 or offset > len(items):
        raise ValueError("cursor out of range")
    chunk = items[offset:offset + page_size]
    next_offset = offset + len(chunk)
    has_next = next_offset < len(items)
    return chunk, (str(next_offset) if has_next else ""), has_next


def envelope(data, status=200, message=None):
    return {"success": 200 <= status < 300, "status": status, "message": message, "data": data}


class Handler(BaseHTTPRequestHandler):
    server_version = "AutoPieStubServer/1"
    state = None  # set in main()

    def log_message(self, fmt, *args):
        sys.stderr.write("stub-server: " + (fmt % args) + "\n")

    def send_body(self, status, body, content_type):
        payload = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def send_json(self, status, value):
        if self.state.broken:
            self.send_body(200, '{"broken": [', "application/json")
            return
        self.send_body(status, json.dumps(value, indent=2), "application/json")

    def do_GET(self):
        url = urlparse(self.path)
        params = {key: values[0] for key, values in parse_qs(url.query, keep_blank_values=True).items()}
        parts = [unquote(part) for part in url.path.split("/") if part]
        try:
            if parts[:1] == ["catalog"]:
                self.serve_catalog(parts[1:])
            elif parts[:1] == ["api"]:
                self.serve_api(parts[1:], params)
            else:
                self.send_json(404, envelope(None, 404, "not found"))
        except (OSError, json.JSONDecodeError, UnicodeDecodeError) as error:
            # Both decode errors are ValueErrors, so they are caught before the 400 branch.
            self.send_json(500, envelope(None, 500, "stub data unreadable: %s" % error))
        except ValueError as error:
            self.send_json(400, envelope(None, 400, str(error)))

    def serve_catalog(self, parts):
        # parts: <branch>, "commands.json" | <branch>, "commands", <id>, <file...>
        if len(parts) == 2 and parts[1] == "commands.json":
            if self.state.broken:
                self.send_body(200, '{"commands": {"text.word-count": ', "application/json")
                return
            commands = {item.pop("id"): item for item in self.state.catalog_commands()}
            self.send_body(200, json.dumps({"commands": commands}, indent=2), "application/json")
            return
        if len(parts) >= 4 and parts[1] == "commands":
            root = os.path.join(self.state.data_dir, "commands")
            target = os.path.abspath(os.path.join(root, *parts[2:]))
            if target.startswith(root + os.sep) and os.path.isfile(target):
                with open(target, "rb") as handle:
                    body = handle.read()
                content_type = "text/markdown; charset=utf-8" if target.endswith(".md") else "text/plain; charset=utf-8"
                self.send_body(200, body, content_type)
                return
        self.send_body(404, "not found\n", "text/plain; charset=utf-8")

    def serve_api(self, parts, params):
        size = self.state.page_size
        if parts == ["commands"]:
            items, cursor, has_next = page(self.state.catalog_commands(), params.get("cursor", ""), size)
            self.send_json(200, envelope({"kind": "commands", "items": items, "cursor": cursor, "hasNext": has_next}))
        elif parts == ["commands", "search"]:
            query = params.get("query", "")
            items = [item for item in self.state.catalog_commands() if command_matches(item, query)]
            self.send_json(200, envelope({"kind": "commands", "items": items, "cursor": "", "hasNext": False}))
        elif parts == ["packages"]:
            query = params.get("query", "")
            matching = [item for item in self.state.packages() if package_matches(item, query)]
            items, cursor, has_next = page(matching, params.get("cursor", ""), size)
            self.send_json(200, envelope({"kind": "packages", "items": items, "cursor": cursor, "hasNext": has_next}))
        else:
            self.send_json(404, envelope(None, 404, "not found"))


def main():
    parser = argparse.ArgumentParser(description="AutoPie catalog and API stand-in")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--page-size", type=int, default=3)
    parser.add_argument("--data", default=os.path.join(HERE, "data"))
    parser.add_argument("--broken", action="store_true")
    args = parser.parse_args()

    Handler.state = StubState(args.data, max(1, args.page_size), args.broken)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print("listening on http://%s:%d" % (args.host, server.server_address[1]), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
