// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a WAV file (PCM 16-bit, mono, 16000 Hz): while any port transmits to it, one 20 ms frame
 * of their mixed samples every 20 ms (on the stand-in's media clock). The RIFF and data sizes are
 * written at delete().
 */
public class AudioMediaRecorder extends AudioMedia {
  private static final long FRAME_NANOS = 20_000_000L;
  private static final int FRAME_SAMPLES = 320;

  private RandomAccessFile file;
  private long dataBytes;
  private long sampleNo;
  private long lastTickNanos;

  public AudioMediaRecorder() {
    super(0, 0);
  }

  public void createRecorder(String file_name) throws Exception {
    synchronized (this) {
      if (file != null) {
        throw new Exception("Recorder already created (PJ_EEXISTS)");
      }
      RandomAccessFile f = new RandomAccessFile(file_name, "rw");
      f.setLength(0);
      f.write(header(0));
      file = f;
      dataBytes = 0;
      lastTickNanos = System.nanoTime();
    }
    Stack.addRecorder(this);
  }

  synchronized void tick(long now) {
    if (file == null) {
      return;
    }
    long frames = (now - lastTickNanos) / FRAME_NANOS;
    if (frames <= 0) {
      return;
    }
    lastTickNanos += frames * FRAME_NANOS;
    if (sources.isEmpty()) {
      return;
    }
    frames = Math.min(frames, 50);
    byte[] buf = new byte[(int) frames * FRAME_SAMPLES * 2];
    for (int i = 0; i < buf.length; i += 2) {
      int v = 0;
      for (AudioMedia source : sources) {
        v += source.sample(sampleNo);
      }
      v = (int) (v * txLevel);
      v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
      buf[i] = (byte) v;
      buf[i + 1] = (byte) (v >> 8);
      sampleNo++;
    }
    try {
      file.write(buf);
      dataBytes += buf.length;
    } catch (IOException e) {
      Stack.log("Recorder write failed: " + e);
    }
  }

  public synchronized void delete() {
    Stack.removeRecorder(this);
    if (file == null) {
      return;
    }
    try {
      file.seek(0);
      file.write(header(dataBytes));
      file.close();
    } catch (IOException e) {
      Stack.log("Recorder close failed: " + e);
    }
    file = null;
  }

  private static byte[] header(long dataBytes) {
    byte[] h = new byte[44];
    put(h, 0, "RIFF");
    putInt(h, 4, (int) (36 + dataBytes));
    put(h, 8, "WAVEfmt ");
    putInt(h, 16, 16);
    putShort(h, 20, 1);           // PCM
    putShort(h, 22, 1);           // mono
    putInt(h, 24, 16000);         // sample rate
    putInt(h, 28, 16000 * 2);     // byte rate
    putShort(h, 32, 2);           // block align
    putShort(h, 34, 16);          // bits per sample
    put(h, 36, "data");
    putInt(h, 40, (int) dataBytes);
    return h;
  }

  private static void put(byte[] b, int at, String s) {
    for (int i = 0; i < s.length(); i++) {
      b[at + i] = (byte) s.charAt(i);
    }
  }

  private static void putInt(byte[] b, int at, int v) {
    putShort(b, at, v);
    putShort(b, at + 2, v >> 16);
  }

  private static void putShort(byte[] b, int at, int v) {
    b[at] = (byte) v;
    b[at + 1] = (byte) (v >> 8);
  }
}
