#!/usr/bin/env python3
"""Stand-in for the vehicle controller board, a device that is not rebuilt here.

It opens a pseudo-terminal, links it to the path given as its first argument (for example
/dev/ttyUSB0), prints each output command the dashboard writes, and answers each tach request
with the raw count given as its second argument.

    python3 stubs/controller.py /dev/ttyUSB0 2400
"""
import os
import pty
import sys
import tty

# the last byte of an output command, by output number (Controller's command rows)
OUTPUTS = {24: 1, 23: 2, 22: 3, 21: 4, 17: 5, 18: 6, 19: 7, 20: 8}
SET, CLEAR = 0x4F, 0x46
TACH_REQUEST = b"\x31"


def main():
    link, count = sys.argv[1], int(sys.argv[2])
    master, slave = pty.openpty()  # the slave stays open too, so the program can reopen it
    tty.setraw(slave)
    if os.path.lexists(link):
        os.unlink(link)
    os.symlink(os.ttyname(slave), link)
    print("controller on", link, "tach count", count, flush=True)
    data = b""
    try:
        while True:
            data += os.read(master, 256)
            # a frame is 0x41, a length byte, then that many bytes
            while len(data) >= 2 and len(data) >= 2 + data[1]:
                if data[0] != 0x41:
                    data = data[1:]
                    continue
                body, data = data[2:2 + data[1]], data[2 + data[1]:]
                if body == TACH_REQUEST:
                    os.write(master, bytes([0x41, 3, 0x31, count >> 8 & 0xFF, count & 0xFF]))
                elif len(body) == 5 and body[1] in (SET, CLEAR):
                    print("output", OUTPUTS.get(body[4], "?"), "on" if body[1] == SET else "off",
                          flush=True)
    except KeyboardInterrupt:
        pass
    finally:
        os.unlink(link)


if __name__ == "__main__":
    main()
