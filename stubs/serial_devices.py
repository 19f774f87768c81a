#!/usr/bin/env python3
"""Stand-in for the two serial devices LessonCam Control talks to, for a machine without them.

camera:  a VISCA pan/tilt/zoom camera at address 1.
trigger: the "Presenter series" trigger microphone, text lines ending in CR.

Neither is the real device: each opens a pseudo-terminal, links its slave at LINK (a name the
program's port list accepts), prints the pty's own path (for -p where /dev is not writable),
answers what the program sends and prints one decoded line per frame or command received.

Usage: serial_devices.py camera  [LINK] [--off]         LINK defaults to /dev/tty.usbserial-cam
       serial_devices.py trigger [LINK] [--no-trigger]  LINK defaults to /dev/tty.usbmodem-mic
       kill -USR1 <pid of the trigger>                  sends "$Mic Trigger$"
"""
import os
import pty
import select
import signal
import sys
import threading
import tty

# Zoom positions of steps 1 to 21, the table the program converts its zoom steps with.
ZOOM_TABLE = [0x0000, 0x07F8, 0x0E7B, 0x13FD, 0x18C2, 0x1CF7, 0x20BA, 0x2422, 0x273D, 0x2A19,
              0x2CBF, 0x2F36, 0x3184, 0x33AE, 0x35B9, 0x37A7, 0x397C, 0x3B3A, 0x3CE4, 0x3E7A,
              0x4000]
VIDEO_FORMATS = {6: '1080p30', 7: '1080p25', 8: '720p30', 9: '720p25'}

ACK = b'\x90\x41\xff'
COMPLETION = b'\x90\x51\xff'
NOT_EXECUTABLE = b'\x90\x61\x41\xff'
SYNTAX_ERROR = b'\x90\x60\x02\xff'
VERSION = b'\x90\x50\x02\x20\x05\x12\x01\x00\x02\xff'
POWER_ON = b'\x01\x04\x00\x02'


def nibbles(value):
    """16 bits as four bytes of one nibble each, high first."""
    return bytes((value >> shift) & 0xF for shift in (12, 8, 4, 0))


def from_nibbles(data):
    value = 0
    for b in data:
        value = (value << 4) | (b & 0xF)
    return value


def signed16(value):
    return value - 0x10000 if value & 0x8000 else value


def degrees(units):
    """Pan and tilt travel in steps of 1/14.4 degree."""
    return round(units * 10 / 144)


def zoom_step(position):
    return next((i + 1 for i, p in enumerate(ZOOM_TABLE) if position <= p), len(ZOOM_TABLE))


class Camera:
    def __init__(self, write, powered):
        self.write = write
        self.power = powered
        self.pan = self.tilt = self.zoom = 0
        self.buffer = b''

    def receive(self, data):
        # frames run from an 81 byte to FF; bytes before an 81 are dropped
        self.buffer += data
        while True:
            start = self.buffer.find(b'\x81')
            if start < 0:
                self.buffer = b''
                return
            end = self.buffer.find(b'\xff', start)
            if end < 0:
                self.buffer = self.buffer[start:]
                return
            frame, self.buffer = self.buffer[start + 1:end], self.buffer[end + 1:]
            self.frame(frame)

    def frame(self, body):
        if not self.power and body != POWER_ON:
            self.write(NOT_EXECUTABLE)
            print('not executable (power is off):', body.hex(' '), flush=True)
        elif body[:1] == b'\x09':
            self.inquiry(body[1:])
        elif body[:1] == b'\x01':
            self.command(body[1:])
        else:
            self.syntax_error(body)

    def inquiry(self, q):
        if q == b'\x00\x02':
            self.write(VERSION)
            print('version inquiry', flush=True)
        elif q == b'\x06\x12':
            self.write(b'\x90\x50' + nibbles(self.pan & 0xFFFF) + nibbles(self.tilt & 0xFFFF) + b'\xff')
            print('pan-tilt inquiry: %d %d' % (degrees(self.pan), degrees(self.tilt)), flush=True)
        elif q == b'\x04\x47':
            self.write(b'\x90\x50' + nibbles(self.zoom) + b'\xff')
            print('zoom inquiry: %d' % zoom_step(self.zoom), flush=True)
        else:
            self.syntax_error(b'\x09' + q)

    def command(self, c):
        head, arg = c[:2], c[2:]
        if c in (b'\x04\x00\x02', b'\x04\x00\x03'):
            self.power = c[2] == 2
            line = 'power ' + ('on' if self.power else 'off')
        elif c == b'\x04\xa0\x10':
            line = 'reset defaults'
        elif head in (b'\x06\x02', b'\x06\x03') and len(arg) == 10:
            pan, tilt = signed16(from_nibbles(arg[2:6])), signed16(from_nibbles(arg[6:10]))
            if head == b'\x06\x02':
                self.pan, self.tilt = pan, tilt
                line = 'pan-tilt abs %d %d' % (degrees(pan), degrees(tilt))
            else:
                self.pan, self.tilt = self.pan + pan, self.tilt + tilt
                line = 'pan-tilt rel %d %d, now %d %d' % (degrees(pan), degrees(tilt),
                                                          degrees(self.pan), degrees(self.tilt))
        elif head == b'\x04\x47' and len(arg) == 4:
            self.zoom = from_nibbles(arg)
            line = 'zoom %d' % zoom_step(self.zoom)
        elif c[:3] == b'\x06\x35\x00' and len(c) == 4:
            line = 'video format ' + VIDEO_FORMATS.get(c[3], str(c[3]))
        elif head == b'\x04\xa4' and len(arg) == 1:
            line = 'flip horizontal %d vertical %d' % (arg[0] & 1, (arg[0] >> 1) & 1)
        elif head in (b'\x04\x5b', b'\x04\x35', b'\x04\x23') and len(arg) == 1:
            name = {b'\x04\x5b': 'gamma', b'\x04\x35': 'white balance', b'\x04\x23': 'flicker'}[head]
            line = '%s %d' % (name, arg[0])
        elif head in (b'\x04\xa1', b'\x04\xa2') and len(arg) == 4:
            line = '%s %d' % ('brightness' if head == b'\x04\xa1' else 'contrast', from_nibbles(arg))
        elif head == b'\x04\x49' and len(arg) == 4:
            line = 'saturation %d%%' % ((from_nibbles(arg) + 6) * 10)
        else:
            self.syntax_error(b'\x01' + c)
            return
        # ACK at once, completion as a separate write later; powering up takes a real camera longer
        self.write(ACK)
        threading.Timer(1.0 if c[:2] == b'\x04\x00' else 0.05, self.write, [COMPLETION]).start()
        print(line, flush=True)

    def syntax_error(self, body):
        self.write(SYNTAX_ERROR)
        print('syntax error:', body.hex(' '), flush=True)


class Trigger:
    def __init__(self, write, trigger_mode):
        self.write = write
        self.trigger_mode = trigger_mode
        self.buffer = b''
        signal.signal(signal.SIGUSR1, lambda *_: self.send_trigger())

    def receive(self, data):
        self.buffer += data
        while b'\r' in self.buffer:
            line, self.buffer = self.buffer.split(b'\r', 1)
            text = line.decode('latin-1').strip()
            if text == 'INFO MVOL':
                self.write(b'Name = Presenter Stand-in\r\n')
            elif text == 'ENABLETRIG':
                self.write(b'1\r\n' if self.trigger_mode else b'0\r\n')
            else:
                continue
            print(text, flush=True)

    def send_trigger(self):
        self.write(b'$Mic Trigger$\r\n')
        print('sent $Mic Trigger$', flush=True)


def main(argv):
    words = [a for a in argv if not a.startswith('--')]
    flags = [a for a in argv if a.startswith('--')]
    if not words or words[0] not in ('camera', 'trigger'):
        sys.exit(__doc__)
    kind = words[0]
    link = words[1] if len(words) > 1 else \
        ('/dev/tty.usbserial-cam' if kind == 'camera' else '/dev/tty.usbmodem-mic')

    master, slave = pty.openpty()
    tty.setraw(slave)   # no echo and no line editing; the slave stays open while the stand-in runs
    lock = threading.RLock()   # the SIGUSR1 handler may write while the main thread does

    def write(data):
        with lock:
            os.write(master, data)

    if kind == 'camera':
        device = Camera(write, '--off' not in flags)
    else:
        device = Trigger(write, '--no-trigger' not in flags)

    path = os.ttyname(slave)
    try:
        if os.path.islink(link):
            os.unlink(link)
        os.symlink(path, link)
        print('%s stand-in on %s, linked at %s' % (kind, path, link), flush=True)
    except OSError as e:
        link = None
        print('%s stand-in on %s (no link: %s)' % (kind, path, e), flush=True)

    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        while True:
            if select.select([master], [], [])[0]:
                device.receive(os.read(master, 4096))
    except KeyboardInterrupt:
        pass
    finally:
        if link and os.path.islink(link):
            os.unlink(link)


if __name__ == '__main__':
    main(sys.argv[1:])
