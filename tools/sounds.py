#!/usr/bin/env python3
"""Writes the game's placeholder sounds: short silent WAVs (8 kHz, 16-bit mono), one per sound id,
at src/main/resources/res/<hex id>.wav as Strings reads them."""
import os, struct

SOUNDS = {
    14: "title and ending music (Strings.playMusic)",
    0x20001: "menu music",
    0x20002: "click (sound toggle)",
    0x20003: "level music",
    0x20004: "level music (levels 5, 6, 8, 10 of a world)",
    0x20005: "level won",
    0x20006: "level lost",
}
RATE, SAMPLES = 8000, 400  # 50 ms of silence

out = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources", "res")
os.makedirs(out, exist_ok=True)
for sid in SOUNDS:
    data = b"\0\0" * SAMPLES
    wav = (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt "
           + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE * 2, 2, 16)
           + b"data" + struct.pack("<I", len(data)) + data)
    with open(os.path.join(out, "%x.wav" % sid), "wb") as f:
        f.write(wav)
# SplashScreen's music, read by path; the emulator plays sampled audio, so it gets the same silent body
with open(os.path.join(out, "..", "gj.mp3"), "wb") as f:
    f.write(wav)
