#!/usr/bin/python3
# Stand-in for one USB fingerprint sensor (SM25 or AFM31), for tests and demos on machines
# without the hardware. It is not the sensor's firmware: it only answers the frames that
# FingerprintSensorSerialController (SM25) and AFM31_SensorController with CommandAFM31 (AFM31)
# send, on a pseudo-terminal linked under /dev so that jSerialComm lists it as a serial port.
# A simulated person puts a simulated finger on it; every capture of that finger is a bit
# different, so every enrolment gives a new 498-byte template (996 hex characters).
#
#   python3 stubs/sensor.py SM25|AFM31 [--link /dev/ttyUSB7] [--cut BYTES]
#
# Needs root to write the link; it prints the link and removes it on SIGTERM/SIGINT.
# Frames of the other sensor type are read and ignored, never answered.

import argparse
import os
import random
import signal
import sys
import time
import tty

TEMPLATE_BYTES = 498
SLOTS = 1700          # AFM31 flash slots 1..SLOTS (AFM31_SensorController.MAX_TEMPLATES)
LIFT_POLLS = 2        # after a capture the finger is away for this many finger-detect polls
SM25_STEP = 0.2       # seconds between the SM25 enrolment replies (the program waits up to 7 s)

# AFM31 result codes, as named in AFM31_SensorController
FAIL, ERR_TMPL_EMPTY, ERR_MERGE_FAIL, ERR_INVALID_TMPL_NO = 0x01, 0x12, 0x1A, 0x1D
ERR_GEN_COUNT, ERR_INVALID_BUFFER_ID, ERR_FP_NOT_DETECTED = 0x25, 0x26, 0x28


def le16(value):
    return (value & 0xFFFF).to_bytes(2, "little")


def word(frame, index):
    return int.from_bytes(frame[index:index + 2], "little")


def with_checksum(packet):
    return packet + le16(sum(packet))


class Finger:
    """The simulated finger: a fixed set of minutiae (x, y, angle, kind) per finger, captured
    with some jitter and a few points missed each time. After an enrolment the person moves on
    to the next finger."""

    def __init__(self):
        self.seed = random.randrange(1 << 30)
        self.number = 0
        self.away = 0
        self.next()

    def next(self):
        self.number += 1
        rng = random.Random(self.seed * 100 + self.number)
        self.minutiae = [(rng.randrange(256), rng.randrange(256), rng.randrange(256), rng.choice((1, 2)))
                         for _ in range(rng.randint(30, 45))]

    def down(self):
        if self.away:
            self.away -= 1
            return False
        return True

    def capture(self):
        jitter = lambda v: min(255, max(0, v + random.randint(-3, 3)))
        points = [None if random.random() < 0.1 else (jitter(x), jitter(y), jitter(a), k)
                  for x, y, a, k in self.minutiae]
        return (self.number, points)


def merge(captures):
    """Averages each minutia over the captures that saw it; (finger, points) like a capture."""
    points = []
    for seen in zip(*(c[1] for c in captures)):
        seen = [p for p in seen if p]
        points.append(tuple(sum(v) // len(seen) for v in zip(*seen)) if seen else None)
    return (captures[0][0], points)


def template(capture):
    """498 bytes: 04, count, finger, 00, then 4 bytes per minutia, zero-padded."""
    points = [p for p in capture[1] if p]
    data = bytes([4, len(points), capture[0] & 0xFF, 0]) + b"".join(bytes(p) for p in points)
    return data.ljust(TEMPLATE_BYTES, b"\0")


class Sensor:

    def __init__(self, kind, fd, cut=None):
        self.kind = kind
        self.fd = fd
        self.cut = cut                # bytes of each template transfer that get through the line
        self.left = None              # what is left of them during a transfer
        self.size = 24 if kind == "SM25" else 26
        self.finger = Finger()
        self.counters = {}
        self.enrolled = None          # SM25: the last enrolled template, for GET_ENROLL_DATA
        self.image = None             # AFM31: the last captured image
        self.buffers = [None] * 3     # AFM31: RAM buffers 0..2
        self.slots = {}               # AFM31: flash slot -> template

    def log(self, text):
        print(text, file=sys.stderr, flush=True)

    def send(self, packet):
        if self.left is not None:
            packet, self.left = packet[:self.left], max(0, self.left - len(packet))
        os.write(self.fd, packet)

    def feed(self, data):
        """Takes whole frames of this sensor's type off data; returns what is left."""
        while True:
            start = data.find(b"\x55\xaa")
            if start < 0:
                return data[-1:] if data.endswith(b"\x55") else b""
            data = data[start:]
            if len(data) < self.size:
                return data
            frame = data[:self.size]
            afm31_frame = frame[2:4] == b"\0\0"
            if word(frame, self.size - 2) == sum(frame[:-2]) & 0xFFFF and afm31_frame == (self.kind == "AFM31"):
                data = data[self.size:]
                if self.kind == "SM25":
                    self.sm25(frame)
                else:
                    self.afm31(frame)
            else:
                data = data[2:]

    # --- SM25: 24-byte frames, 55AA CMD LEN DATA[16] CKS; replies AA55 RCM LEN RET DATA[14] CKS ---

    def sm25_reply(self, cmd, ret=0, data=b"\0\0"):
        packet = (b"\xaa\x55" + le16(cmd) + le16(2 + len(data)) + le16(ret) + data).ljust(22, b"\0")
        self.send(with_checksum(packet))
        self.log("SM25 %#06x -> ret %d data %s" % (cmd, ret, data.hex()))

    def sm25(self, frame):
        cmd = word(frame, 2)
        self.counters[cmd] = self.counters.get(cmd, 0) + 1
        if cmd == 0x0113:                                   # detect finger
            self.sm25_reply(cmd, data=le16(self.finger.down()))
        elif cmd == 0x0118:                                 # enroll: three presses, then success
            captures = []
            for prompt in (0xF1, 0xF2, 0xF3):
                self.sm25_reply(cmd, data=le16(prompt))     # place the finger
                time.sleep(SM25_STEP)
                captures.append(self.finger.capture())
                self.sm25_reply(cmd, data=le16(0xF4))       # lift the finger
                time.sleep(SM25_STEP)
            self.enrolled = template(merge(captures))
            self.finger.next()
            self.sm25_reply(cmd)
        elif cmd == 0x0119:                                 # get enroll data: ack, then 508 bytes
            if self.enrolled is None:
                self.sm25_reply(cmd, ret=1)
                return
            self.left = self.cut
            self.sm25_reply(cmd, data=le16(TEMPLATE_BYTES))
            self.send(with_checksum(b"\xa5\x5a" + le16(cmd) + le16(2 + TEMPLATE_BYTES) + le16(0) + self.enrolled))
            self.left = None
            self.log("SM25 template %s..." % self.enrolled[:8].hex())
        elif cmd in (0x0150, 0x0124, 0x010E, 0x0130):       # test, LED on, finger timeout, cancel
            self.sm25_reply(cmd)
        else:
            self.sm25_reply(cmd, ret=1)

    # --- AFM31: 26-byte frames, 55AA 0000 CMD LEN PARAM[16] CKS; replies AA55 0000 RCM LEN RET DATA[14] CKS ---

    def afm31_reply(self, cmd, ret=0, data=b""):
        packet = (b"\xaa\x55\0\0" + le16(cmd) + le16(2 + len(data)) + le16(ret) + data).ljust(24, b"\0")
        self.send(with_checksum(packet))
        self.log("AFM31 %#06x -> ret %#04x %s" % (cmd, ret, data.hex()))

    def afm31(self, frame):
        cmd, p0, p1 = word(frame, 4), word(frame, 8), word(frame, 10)
        self.counters[cmd] = self.counters.get(cmd, 0) + 1
        if cmd == 0x0001:                                   # test connection
            self.afm31_reply(cmd)
        elif cmd == 0x0021:                                 # finger detect
            self.afm31_reply(cmd, data=le16(self.finger.down()))
        elif cmd == 0x0020:                                 # get image
            if not self.finger.down():
                self.afm31_reply(cmd, ERR_FP_NOT_DETECTED)
                return
            self.image = self.finger.capture()
            self.finger.away = LIFT_POLLS                   # the person lifts the finger
            self.afm31_reply(cmd)
        elif cmd == 0x0060:                                 # generate: image -> buffer p0
            if p0 > 2:
                self.afm31_reply(cmd, ERR_INVALID_BUFFER_ID)
            elif self.image is None:
                self.afm31_reply(cmd, ERR_FP_NOT_DETECTED)
            else:
                self.buffers[p0] = self.image
                self.afm31_reply(cmd)
        elif cmd == 0x0061:                                 # merge buffers 0..p1-1 into buffer p0
            captures = self.buffers[:p1]
            if p0 > 2 or not 2 <= p1 <= 3 or None in captures:
                self.afm31_reply(cmd, ERR_GEN_COUNT)
            elif len({c[0] for c in captures}) > 1:
                self.afm31_reply(cmd, ERR_MERGE_FAIL)
            else:
                self.buffers[p0] = merge(captures)
                self.finger.next()
                self.afm31_reply(cmd)
        elif cmd in (0x0040, 0x0041):                       # store buffer p1 in slot p0 / load it back
            if p1 > 2:
                self.afm31_reply(cmd, ERR_INVALID_BUFFER_ID)
            elif not 1 <= p0 <= SLOTS:
                self.afm31_reply(cmd, ERR_INVALID_TMPL_NO)
            elif (self.buffers[p1] if cmd == 0x0040 else self.slots.get(p0)) is None:
                self.afm31_reply(cmd, ERR_TMPL_EMPTY)
            else:
                if cmd == 0x0040:
                    self.slots[p0] = self.buffers[p1]
                else:
                    self.buffers[p1] = self.slots[p0]
                self.afm31_reply(cmd)
        elif cmd == 0x0042:                                 # upload buffer p0: ack, then 510 bytes
            if p0 > 2 or self.buffers[p0] is None:
                self.afm31_reply(cmd, ERR_TMPL_EMPTY)
                return
            self.left = self.cut
            self.afm31_reply(cmd)
            data = template(self.buffers[p0])
            self.send(with_checksum(b"\xa5\x5a\0\0" + le16(cmd) + le16(2 + TEMPLATE_BYTES) + le16(0) + data))
            self.left = None
            self.log("AFM31 template %s..." % data[:8].hex())
        elif cmd == 0x0044:                                 # delete slots p0..p1
            for slot in range(p0, p1 + 1):
                self.slots.pop(slot, None)
            self.afm31_reply(cmd)
        elif cmd == 0x0046:                                 # slot p0 used?
            self.afm31_reply(cmd, data=le16(p0 in self.slots))
        else:
            self.afm31_reply(cmd, FAIL)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for a USB fingerprint sensor on a pty.")
    parser.add_argument("kind", choices=("SM25", "AFM31"))
    parser.add_argument("--link", default="/dev/ttyUSB7",
                        help="symlink to the pty; jSerialComm lists it only directly under /dev")
    parser.add_argument("--cut", type=int, metavar="BYTES",
                        help="a bad line: each template transfer (the answer to the request and the "
                             "template packet) breaks off after BYTES bytes")
    args = parser.parse_args()

    master, slave = os.openpty()
    tty.setraw(slave)                  # the slave stays open, so the master never sees EIO
    pts = os.ttyname(slave)
    for sig in (signal.SIGTERM, signal.SIGINT):    # SIGINT too when started in the background
        signal.signal(sig, lambda *_: sys.exit(0))
    sensor = Sensor(args.kind, master, args.cut)
    pending = b""
    try:
        if os.path.islink(args.link):
            os.remove(args.link)
        os.symlink(pts, args.link)
        print(args.link, flush=True)
        sensor.log("%s stand-in on %s -> %s" % (args.kind, args.link, pts))
        while True:
            pending = sensor.feed(pending + os.read(master, 4096))
    finally:
        if os.path.islink(args.link) and os.readlink(args.link) == pts:
            os.remove(args.link)
        sensor.log("commands: %s" % {"%#06x" % c: n for c, n in sorted(sensor.counters.items())})


if __name__ == "__main__":
    main()
