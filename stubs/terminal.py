#!/usr/bin/python3
# Stand-in for one fingerprint/card terminal on the MQTT broker, for tests and demos on
# machines without the hardware. It is not the device's firmware: it only answers the
# commands the desktop program sends (see FXMLTehnopolisController, TUsers, DBUtils,
# FXMLEditUserController, FXMLRoomsController, CountUsersInDevice) and keeps what they
# ask for in a small state, which it prints and writes as JSON to --state FILE.
#
#   python3 stubs/terminal.py MAC TYPE IP [--host localhost] [--port 8883]
#       [--ca var/certs/ca.crt] [--cert var/certs/client.crt] [--key var/certs/client.key]
#       [--state FILE]
#
# Needs python3-paho-mqtt 1.6 (Debian bookworm).

import argparse
import datetime
import hashlib
import json
import os
import random
import sys
import threading
import time

import paho.mqtt.client as mqtt

TEMPLATE_BYTES = 498  # 996 hex characters, the size of Globals.FAKE_TEMPLATE
PING_DELAY = 0.2      # the program clears its ping answer right after sending the ping
SCAN_DELAY = 0.5      # time to "place" a finger or a card
RESTART_DELAY = 2.0


class Terminal:

    def __init__(self, mac, type_, ip, state_file):
        self.mac = mac
        self.type = type_
        self.ip = ip
        self.state_file = state_file
        self.client = None
        self.restarting = False
        self.state = {
            "mac": mac, "type": type_, "ip": ip,
            "users": {},      # slot -> {sap, pin, card, template}; slot 0 is in "slot0"
            "slot0": {},      # sap -> {sap, pin, card, template} for users sent with slot 0
            "antipass": [],   # saps marked inside
            "access": {},     # sap -> "granted" | "removed"
            "power": None,    # "on" | "off" after set_power
            "timesync": None,  # the last timesync text
            "clock_offset": 0.0,  # seconds: synced time minus local time
            "last_template": None,
            "last_card": None,
            "last_message": None,
            "counters": {"received": 0, "sent": 0, "inserts": 0, "enrolments": 0,
                         "cards": 0, "restarts": 0, "ignored": 0},
        }
        self.save()

    # --- output -------------------------------------------------------------

    def log(self, text):
        print(text, flush=True)

    def send(self, topic, payload, qos=0):
        self.client.publish(topic, payload, qos, False)
        self.state["counters"]["sent"] += 1
        self.log("-> %s %s" % (topic, payload))

    def save(self):
        if not self.state_file:
            return
        tmp = self.state_file + ".tmp"
        with open(tmp, "w") as f:
            json.dump(self.state, f, indent=1, sort_keys=True)
        os.replace(tmp, self.state_file)

    def alive(self):
        self.send("alive", "%s/%s/%s" % (self.mac, self.type, self.ip))

    # --- users --------------------------------------------------------------

    def entries(self):
        return list(self.state["users"].values()) + list(self.state["slot0"].values())

    def saps(self):
        return {u["sap"] for u in self.entries()}

    def remove_sap(self, sap):
        for table in (self.state["users"], self.state["slot0"]):
            for key in [k for k, u in table.items() if u["sap"] == sap]:
                del table[key]
        if sap in self.state["antipass"]:
            self.state["antipass"].remove(sap)
        self.state["access"].pop(str(sap), None)

    # --- simulated finger and card --------------------------------------------

    def scan_finger(self):
        n = self.state["counters"]["enrolments"] + 1
        seed = "%s/%d/%d" % (self.mac, n, random.getrandbits(64))
        data = b""
        block = 0
        while len(data) < TEMPLATE_BYTES:
            data += hashlib.sha256(("%s/%d" % (seed, block)).encode()).digest()
            block += 1
        self.state["counters"]["enrolments"] = n
        return data[:TEMPLATE_BYTES].hex()

    def scan_card(self):
        self.state["counters"]["cards"] += 1
        return "%010d" % random.getrandbits(32)

    # --- commands -----------------------------------------------------------

    def on_connect(self, client, userdata, flags, rc):
        self.log("connected rc=%s" % rc)
        if rc != 0:
            return
        client.subscribe([(self.mac, 2), ("all", 2), (self.mac + "/command", 1)])
        if self.restarting:
            self.restarting = False
            self.alive()

    def on_subscribe(self, client, userdata, mid, granted_qos):
        self.log("subscribed")  # tests wait for this line before they send

    def on_message(self, client, userdata, msg):
        payload = msg.payload.decode("utf-8", "replace")
        self.log("<- %s %s%s" % (msg.topic, payload, " (retained)" if msg.retain else ""))
        self.state["counters"]["received"] += 1
        self.state["last_message"] = {"topic": msg.topic, "payload": payload}
        try:
            if msg.topic == self.mac + "/command":
                self.command(payload)
            else:
                self.handle(payload)
        except Exception as ex:  # a bad message must not stop the client
            self.state["counters"]["ignored"] += 1
            self.log("!! %s: %r" % (payload[:80], ex))
        self.save()

    def ignore(self, payload):
        self.state["counters"]["ignored"] += 1
        self.log("   ignored: %s" % payload[:80])

    def command(self, payload):
        # restardDevice sends "systemctl restart <type>"; nothing is run, a restart is simulated
        words = payload.split()
        if words[:2] == ["systemctl", "restart"] and words[2:] == [self.type]:
            self.state["counters"]["restarts"] += 1
            self.restarting = True
            # disconnect after this callback, once the broker has its acknowledgement
            threading.Timer(0.2, self.client.disconnect).start()
        else:
            self.ignore(payload)

    def handle(self, payload):
        p = [f.strip() for f in payload.split("/")]
        cmd = p[0]
        s = self.state

        def value(i):  # "" and "null" mean absent
            return p[i] if len(p) > i and p[i] not in ("", "null") else None

        if cmd == "whoisalive":
            self.alive()
        elif cmd == "ping":
            time.sleep(PING_DELAY)
            self.alive()
        elif cmd == "enroll":
            time.sleep(SCAN_DELAY)
            s["last_template"] = self.scan_finger()
            self.send("template", "%s/%s" % (self.mac, s["last_template"]), 1)
        elif cmd == "enroll_card":
            time.sleep(SCAN_DELAY)
            s["last_card"] = self.scan_card()
            self.send("card", "%s/%s" % (self.mac, s["last_card"]))
        elif cmd == "insert" and len(p) == 6:
            # insert/<slot>/<sap>/<pin>/<template>/<card>
            slot, sap = int(p[1]), int(p[2])
            user = {"sap": sap, "pin": value(3), "template": value(4), "card": value(5)}
            if slot == 0:
                s["slot0"][str(sap)] = user
            else:
                s["users"][str(slot)] = user
            s["counters"]["inserts"] += 1
        elif cmd == "remove_user" and len(p) > 1:
            self.remove_sap(int(p[1]))
        elif cmd == "clear":
            s["users"].clear()
            s["slot0"].clear()
            s["antipass"].clear()
            s["access"].clear()
        elif cmd == "change_code" and len(p) > 2:
            # change_code/<sap>/<pin>/<card>; pin and card may be "" or "null"; only known saps change
            sap = int(p[1])
            for user in self.entries():
                if user["sap"] == sap:
                    user["pin"] = value(2)
                    user["card"] = value(3)
        elif cmd == "add_antipass" and len(p) > 1:
            sap = int(p[1])
            if sap not in s["antipass"]:
                s["antipass"].append(sap)
        elif cmd == "remove_antipass" and len(p) > 1:
            sap = int(p[1])
            if sap in s["antipass"]:
                s["antipass"].remove(sap)
        elif cmd == "grant_access" and len(p) > 1:
            s["access"][str(int(p[1]))] = "granted"
        elif cmd == "remove_access" and len(p) > 1:
            s["access"][str(int(p[1]))] = "removed"
        elif cmd == "timesync" and len(p) > 1:
            synced = datetime.datetime.strptime(p[1], "%d-%m-%Y %H:%M:%S")
            s["timesync"] = p[1]
            s["clock_offset"] = round((synced - datetime.datetime.now()).total_seconds(), 1)
        elif cmd == "set_power" and len(p) > 1 and p[1] in ("on", "off"):
            s["power"] = p[1]
            if self.type == "energy":
                # FXMLRoomsController reads <mac>/power/<on|off>; the time keeps "/on/" in the
                # text, which is what PowerState looks for in the logged message
                self.send("room", "%s/power/%s/%d" % (self.mac, p[1], time.time() * 1000))
        elif cmd == "get_users":
            self.send("users", "%s/%d" % (self.mac, len(self.saps())))
        else:
            self.ignore(payload)

    # --- main loop ------------------------------------------------------------

    def run(self, host, port, ca, cert, key):
        self.client = mqtt.Client(client_id=self.mac, clean_session=False)
        self.client.tls_set(ca_certs=ca, certfile=cert, keyfile=key)
        self.client.will_set("system", "%s offline" % self.mac, 0, False)
        self.client.on_connect = self.on_connect
        self.client.on_message = self.on_message
        self.client.on_subscribe = self.on_subscribe
        self.log("terminal %s type=%s ip=%s broker=%s:%d" % (self.mac, self.type, self.ip, host, port))
        self.client.connect(host, port, 60)
        while True:
            self.client.loop_forever()
            if not self.restarting:
                return
            self.log("restarting")
            self.save()
            time.sleep(RESTART_DELAY)
            self.client.reconnect()


def main():
    ap = argparse.ArgumentParser(description="MQTT stand-in for one terminal device")
    ap.add_argument("mac", help="12 characters, as in devices.mac")
    ap.add_argument("type", help="access, attendance, enroll, enroll_access, inside, olock, energy, ...")
    ap.add_argument("ip")
    ap.add_argument("--host", default="localhost")
    ap.add_argument("--port", type=int, default=8883)
    ap.add_argument("--ca", default="var/certs/ca.crt")
    ap.add_argument("--cert", default="var/certs/client.crt")
    ap.add_argument("--key", default="var/certs/client.key")
    ap.add_argument("--state", help="JSON file rewritten after every message")
    a = ap.parse_args()
    if len(a.mac) != 12 or "/" in a.mac:
        ap.error("MAC must be 12 characters without '/'")
    try:
        Terminal(a.mac, a.type, a.ip, a.state).run(a.host, a.port, a.ca, a.cert, a.key)
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
