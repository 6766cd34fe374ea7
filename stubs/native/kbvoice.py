#!/usr/bin/env python3
# Stand-in for the speech helper programs libkbfast.so (fast speech) and libkbvoice.so (studio
# speech and voice bake). It speaks their line protocol: prints {"event":"ready"}, then reads one
# JSON command per stdin line and writes exactly one JSON reply line per command, in order, with
# "id" and "ok". synth writes a 24 kHz mono 16-bit WAV at "out" whose length follows the text;
# bake reads "audio" and writes "<dir>/speaker_emb.npy" (float32 band energies of the sample).
# quit or end of input ends it. It makes no real speech: each character becomes a short tone
# and takes 20 ms to make.
import json, math, os, struct, sys, time, wave

RATE = 24000


def synth(cmd):
    out = cmd.get("out") or ""
    text = str(cmd.get("text") or cmd.get("input") or "")
    if not out:
        return {"ok": False, "error": "no out"}
    if not text.strip():
        return {"ok": False, "error": "no text"}
    # Speaking takes time, as a model's does (20 ms a character), so a running job can be cancelled.
    time.sleep(0.02 * len(text))
    frames = bytearray()
    per_char = int(RATE * 0.06)
    for ch in text:
        if ch.isspace():
            frames += b"\0\0" * per_char
            continue
        freq = 160.0 + (ord(ch) % 40) * 8.0
        for i in range(per_char):
            env = math.sin(math.pi * i / per_char)
            frames += struct.pack("<h", int(9000 * env * math.sin(2 * math.pi * freq * i / RATE)))
    frames += b"\0\0" * int(RATE * 0.25)
    os.makedirs(os.path.dirname(out) or ".", exist_ok=True)
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(RATE)
        w.writeframes(bytes(frames))
    return {"ok": True, "seconds": round(len(frames) / 2 / RATE, 3)}


def bake(cmd):
    audio, folder = cmd.get("audio") or "", cmd.get("dir") or ""
    if not os.path.isfile(audio) or not os.path.isdir(folder):
        return {"ok": False, "error": "no sample"}
    with wave.open(audio, "rb") as w:
        width, n = w.getsampwidth(), w.getnframes()
        data = w.readframes(n)
    if width != 2 or n == 0:
        return {"ok": False, "error": "sample format"}
    samples = struct.unpack("<%dh" % n, data)
    bands = 16
    size = max(1, n // bands)
    emb = [math.sqrt(sum(s * s for s in samples[b * size:(b + 1) * size]) / size) / 32768.0 for b in range(bands)]
    header = "{'descr': '<f4', 'fortran_order': False, 'shape': (%d,), }" % bands
    header += " " * (63 - (len(header) + 10) % 64) + "\n"
    with open(os.path.join(folder, "speaker_emb.npy"), "wb") as f:
        f.write(b"\x93NUMPY\x01\x00" + struct.pack("<H", len(header)) + header.encode("latin1"))
        f.write(struct.pack("<%df" % bands, *emb))
    return {"ok": True}


def main():
    print(json.dumps({"event": "ready"}), flush=True)
    for line in sys.stdin:
        line = line.strip()
        if not line:
            continue
        try:
            cmd = json.loads(line)
        except ValueError:
            print("bad line: " + line[:200], file=sys.stderr)
            continue
        name = cmd.get("cmd")
        if name == "quit":
            break
        try:
            reply = synth(cmd) if name == "synth" else bake(cmd) if name == "bake" else {"ok": False, "error": "unknown cmd"}
        except Exception as e:  # a failed job answers its error and the helper goes on
            reply = {"ok": False, "error": str(e)}
        reply["id"] = cmd.get("id")
        print(json.dumps(reply), flush=True)


if __name__ == "__main__":
    main()
