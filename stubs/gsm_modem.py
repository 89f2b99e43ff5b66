#!/usr/bin/env python3
"""Stand-in for the GSM modem, which these machines lack.

Usage: stubs/gsm_modem.py PORT   (PORT as in config/modem.ini, e.g. COM3)
Makes a pty linked at /dev/PORT and answers AT commands as a modem would:
AT, AT+CMGF=n, ATH -> OK; ATD<number>; -> NO CARRIER; AT+CMGS=... -> "> ", then takes the
text or PDU up to Ctrl-Z and answers +CMGS: <n> and OK; anything else ERROR.
Every call and SMS it gets is printed on stdout.
"""
import os
import sys
import tty

name = sys.argv[1]
link = "/dev/" + name
master, slave = os.openpty()
tty.setraw(slave)  # no echo, no line editing: the server reads only the answers
if os.path.lexists(link):
    os.remove(link)
os.symlink(os.ttyname(slave), link)
print("modem on " + link, flush=True)

buf = b""
sms_to = None  # the AT+CMGS argument while a message body is awaited
sent = 0


def answer(text):
    os.write(master, b"\r\n" + text.encode() + b"\r\n")


try:
    while True:
        buf += os.read(master, 1024)
        while True:
            if sms_to is not None:
                if b"\x1a" not in buf:
                    break
                body, buf = buf.split(b"\x1a", 1)
                sent += 1
                print("SMS to %s: %s" % (sms_to, body.decode("latin-1")), flush=True)
                sms_to = None
                answer("+CMGS: %d" % sent)
                answer("OK")
                continue
            if b"\r" not in buf:
                break
            line, buf = buf.split(b"\r", 1)
            cmd = line.decode("latin-1").strip()
            up = cmd.upper()
            if not cmd:
                continue
            if up == "AT" or up.startswith("AT+CMGF=") or up == "ATH":
                answer("OK")
            elif up.startswith("ATD"):
                print("CALL " + cmd[3:].rstrip(";"), flush=True)
                answer("NO CARRIER")
            elif up.startswith("AT+CMGS="):
                sms_to = cmd[8:].strip('"')
                os.write(master, b"\r\n> ")
            else:
                answer("ERROR")
finally:
    os.remove(link)
