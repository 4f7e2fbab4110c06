#!/usr/bin/env python3
"""Stand-ins for the app's content server and its Shoutcast stream server, for local runs.

Not the real servers: two small HTTP servers (Python 3 standard library only) that the track
list's web and live-stream entries point at on this machine.

  (a) file server, http://AUDIO_HOST:FILE_PORT/ : serves TRACKS_DIR (default stubs/tracks) with
      GET/HEAD; at start it writes the web tracks 001.wav and 002.wav there if missing
      (a few seconds of silent 8 kHz mono 16-bit PCM).
  (b) stream server, http://AUDIO_HOST:STREAM_PORT/ :
      /stream     endless silent MP3 frames with ICY-ish headers, counting its listeners
      /7.html     Shoutcast v1 status: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE
      /listen.m3u a playlist holding the /stream URL

Settings (environment): AUDIO_HOST=localhost FILE_PORT=18080 STREAM_PORT=18000
STREAM_MAX_LISTENERS=32 STREAM_BITRATE=64 STREAM_SONG_TITLE="Live recitation" TRACKS_DIR.
Start: python3 stubs/servers.py   (runs until Ctrl-C)
"""
import functools
import html
import os
import threading
import time
import wave
from http.server import BaseHTTPRequestHandler, SimpleHTTPRequestHandler, ThreadingHTTPServer

HOST = os.environ.get("AUDIO_HOST", "localhost")
FILE_PORT = int(os.environ.get("FILE_PORT", "18080"))
STREAM_PORT = int(os.environ.get("STREAM_PORT", "18000"))
MAX_LISTENERS = int(os.environ.get("STREAM_MAX_LISTENERS", "32"))
BITRATE = int(os.environ.get("STREAM_BITRATE", "64"))
SONG_TITLE = os.environ.get("STREAM_SONG_TITLE", "Live recitation")
TRACKS_DIR = os.environ.get("TRACKS_DIR", os.path.join(os.path.dirname(os.path.abspath(__file__)), "tracks"))
WEB_TRACKS = ("001.wav", "002.wav")
TRACK_SECONDS = 3


def write_tracks():
    """Writes the silent web tracks into TRACKS_DIR unless they are there."""
    os.makedirs(TRACKS_DIR, exist_ok=True)
    for name in WEB_TRACKS:
        path = os.path.join(TRACKS_DIR, name)
        if not os.path.exists(path):
            with wave.open(path, "wb") as out:
                out.setnchannels(1)
                out.setsampwidth(2)
                out.setframerate(8000)
                out.writeframes(b"\0\0" * 8000 * TRACK_SECONDS)


class FileHandler(SimpleHTTPRequestHandler):
    """GET/HEAD of the files in TRACKS_DIR."""
    extensions_map = dict(SimpleHTTPRequestHandler.extensions_map,
                          **{".wav": "audio/wav", ".m3u": "audio/x-mpegurl", ".mp3": "audio/mpeg"})


def silent_chunk():
    """About a quarter second of audio at BITRATE and its duration: silent MPEG-1 Layer III frames
    (44.1 kHz mono, all-zero side info) when BITRATE is an MPEG-1 Layer III rate, else zero bytes."""
    rates = [32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320]
    if BITRATE in rates:
        frame = bytes([0xFF, 0xFB, (rates.index(BITRATE) + 1) << 4, 0xC0])
        frame += bytes(144 * BITRATE * 1000 // 44100 - 4)
        return frame * 10, 10 * 1152 / 44100
    return bytes(max(1, BITRATE) * 1000 // 8 // 4), 0.25


class StreamHandler(BaseHTTPRequestHandler):
    """The Shoutcast stand-in; the listener figures are class-wide."""
    lock = threading.Lock()
    current = peak = 0
    clients = set()

    def reply(self, body, content_type):
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/stream":
            self.stream()
        elif path == "/7.html":
            cls = StreamHandler
            with cls.lock:
                figures = (cls.current, 1, cls.peak, MAX_LISTENERS, len(cls.clients), BITRATE)
            line = ",".join(map(str, figures)) + "," + html.escape(SONG_TITLE, quote=False)
            self.reply("<html><body>%s</body></html>" % line, "text/html; charset=utf-8")
        elif path == "/listen.m3u":
            self.reply("#EXTM3U\n#EXTINF:-1,%s\nhttp://%s:%d/stream\n" % (SONG_TITLE, HOST, STREAM_PORT),
                       "audio/x-mpegurl")
        else:
            self.send_error(404)

    def stream(self):
        cls = StreamHandler
        with cls.lock:
            cls.current += 1
            cls.peak = max(cls.peak, cls.current)
            cls.clients.add(self.client_address[0])
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            self.send_header("icy-br", str(BITRATE))
            self.send_header("icy-name", SONG_TITLE)
            self.send_header("Cache-Control", "no-cache")
            self.end_headers()
            chunk, seconds = silent_chunk()
            while True:
                self.wfile.write(chunk)
                self.wfile.flush()
                time.sleep(seconds)
        except OSError:
            pass  # the client went away
        finally:
            with cls.lock:
                cls.current -= 1
            self.close_connection = True


def main():
    write_tracks()
    files = ThreadingHTTPServer((HOST, FILE_PORT), functools.partial(FileHandler, directory=TRACKS_DIR))
    stream = ThreadingHTTPServer((HOST, STREAM_PORT), StreamHandler)
    threading.Thread(target=stream.serve_forever, daemon=True).start()
    print("file server:   http://%s:%d/ (%s)" % (HOST, FILE_PORT, TRACKS_DIR))
    print("stream server: http://%s:%d/stream, /7.html, /listen.m3u" % (HOST, STREAM_PORT))
    try:
        files.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        stream.shutdown()
        files.server_close()
        stream.server_close()


if __name__ == "__main__":
    main()
