#!/usr/bin/env python3
"""Stand-in for the game server (not the real one): plays the login that the client expects,
then answers each command with the file of the same name in risposte/, sent as it is.
Every line the client sends is printed; "##" lines (module and editor events) get no answer.
Usage: gameserver.py PORT [HOST]  (loopback only)."""
import os
import re
import socketserver
import sys

RISPOSTE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "risposte")


def log(*args):
    print(*args, flush=True)


class Sessione(socketserver.StreamRequestHandler):
    def send(self, text):
        self.wfile.write(text.encode("utf-8"))
        self.wfile.flush()

    def ask(self, prompt, blank=True):
        """Sends prompt and reads one line; with blank False, empty lines are skipped."""
        self.send(prompt)
        while True:
            line = self.rfile.readline()
            if not line:
                raise EOFError
            line = line.decode("utf-8", "replace").rstrip("\r\n")
            log("%s> %s" % (self.client_address[1], line))
            if blank or line.strip():
                return line

    def reply(self, command):
        words = command.strip().lower().split()
        for name in (" ".join(words), words[0] if words else ""):
            path = os.path.join(RISPOSTE, name)
            if re.fullmatch(r"[a-z0-9_]+", name) and os.path.isfile(path):
                with open(path, "rb") as f:
                    self.wfile.write(f.read())
                self.wfile.flush()
                return
        self.send("Non capisco '%s'.\n" % command.strip())

    def handle(self):
        log("%s connesso" % self.client_address[1])
        try:
            self.ask("Vuoi i codici ANSI (si/no)? ")
            self.send("\nThe Gate - Versione 2.13 TG++ (server di prova)\n")
            name = self.ask("&YQual e' il tuo nome('&W?&Y' per aiuto)?&-", False)
            self.ask("Password: &x", False)
            self.ask("&X\n&L[premi &WRETURN&L]&-")
            self.send("&!logged\"\"Benvenuto, &W%s&-!\n" % name)
            self.reply("guarda")
            while True:
                command = self.ask("")
                if command.strip().lower() == "fine":
                    self.send("Arrivederci, %s.\n" % name)
                    break
                if not command.startswith("##"):
                    self.reply(command)
        except (EOFError, ConnectionError):
            pass
        log("%s disconnesso" % self.client_address[1])


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 7890
    host = sys.argv[2] if len(sys.argv) > 2 else "127.0.0.1"
    with Server((host, port), Sessione) as server:
        log("server di prova su %s:%d" % (host, port))
        server.serve_forever()
