#!/usr/bin/env python3
# Stand-in for the text helper program libkbtext.so (listen, translate, chat, tashkeel). It speaks
# its line protocol: prints {"event":"ready"} with no id, then works one JSON job per stdin line:
# progress lines without "ok", then one final line with "id" and "ok". The results are computed
# from the job's input, not by real models: listen measures the WAV at "wav" (its voiced spans),
# translate and chat answer word by word, tashkeel puts a fatha after each Arabic letter. Each
# step takes STEP seconds, as a model's work takes time, so a running job can be cancelled.
import json, os, struct, sys, time, wave

STEP = 0.05


def emit(obj):
    print(json.dumps(obj, ensure_ascii=False), flush=True)


def need_model(job):
    path = job.get("dir") if job.get("cmd") == "tashkeel" else job.get("model")
    return path and os.path.exists(path)


def listen(job):
    path = job.get("wav") or ""
    if not os.path.isfile(path):
        return {"ok": False, "error": "no wav"}
    with wave.open(path, "rb") as w:
        rate, n, width, channels = w.getframerate(), w.getnframes(), w.getsampwidth(), w.getnchannels()
        data = w.readframes(n)
    if width != 2:
        return {"ok": False, "error": "wav format"}
    samples = struct.unpack("<%dh" % (n * channels), data)
    step = max(1, rate // 50)
    report = max(step, n // 10 // step * step)
    spans, start = [], None
    for i in range(0, n, step):
        loud = max((abs(s) for s in samples[i * channels:(i + step) * channels]), default=0) > 500
        if loud and start is None:
            start = i
        if not loud and start is not None:
            spans.append([round(start / rate, 2), round(i / rate, 2)])
            start = None
        if (i + step) % report < step or i + step >= n:
            time.sleep(STEP)
            emit({"event": "progress", "id": job.get("id"), "progress": round(min(1.0, (i + step) / max(n, 1)), 2)})
    if start is not None:
        spans.append([round(start / rate, 2), round(n / rate, 2)])
    return {"ok": True, "seconds": round(n / rate, 3), "spans": spans}


def words_job(job, make):
    text = str(job.get("text") or job.get("prompt") or "")
    if not text.strip():
        return {"ok": False, "error": "no text"}
    out = []
    for word in text.split():
        out.append(make(word))
        time.sleep(STEP)
        emit({"event": "partial", "id": job.get("id"), "text": " ".join(out)})
    return {"ok": True, "text": " ".join(out)}


def tashkeel_word(word):
    return "".join(c + "\u064e" if "\u0621" <= c <= "\u064a" else c for c in word)


def main():
    emit({"event": "ready"})
    for line in sys.stdin:
        line = line.strip()
        if not line:
            continue
        try:
            job = json.loads(line)
        except ValueError:
            print("bad line: " + line[:200], file=sys.stderr)
            continue
        cmd = job.get("cmd")
        if cmd == "quit":
            break
        try:
            if cmd not in ("listen", "translate", "chat", "tashkeel"):
                reply = {"ok": False, "error": "unknown cmd"}
            elif not need_model(job):
                reply = {"ok": False, "error": "model"}
            elif cmd == "listen":
                reply = listen(job)
            elif cmd == "translate":
                to = str(job.get("to") or job.get("target") or "en")
                reply = words_job(job, lambda w: "%s:%s" % (to, w))
            elif cmd == "chat":
                reply = words_job(job, lambda w: w[::-1])
            else:
                reply = words_job(job, tashkeel_word)
        except Exception as e:  # a failed job answers its error and the helper goes on
            reply = {"ok": False, "error": str(e)}
        reply["id"] = job.get("id")
        emit(reply)


if __name__ == "__main__":
    main()
