/*
 * Supplies a sound device to javax.sound.sampled through the MixerProvider hook, so AudioSystem
 * can hand out clips without audio hardware. One shared mixer is exposed, and only while the
 * property is set. Each line request on it creates a new StandInClip, which records its data,
 * start and loop calls, state and gain, and sends START and STOP events to its listeners.
 */
package com.torbeto.testsupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card (javax.sound.sampled): the test machines have none, so
 * AudioSystem.getClip() fails and the client's ring tones stay silent. Installed through
 * META-INF/services, it offers a mixer only in a JVM whose system property
 * "testsupport.sound" is "true" (set before the first sound is loaded). Its clips play nothing;
 * they keep what was asked of them (started, looping, stopped, gain) for the test to read.
 */
public class SoundDeviceStandIn extends MixerProvider {

  /**
   * Mixer.Info's constructor is protected, hence the empty subclass. getMixer compares by identity
   * against this one instance.
   */
  private static final Mixer.Info INFO = new Mixer.Info("Test sound device", "testsupport", "stand-in", "1") {
  };
  private static final StandInMixer MIXER = new StandInMixer();

  /**
   * Read on every call. Boolean.getBoolean accepts "true" in any letter case.
   */
  private static boolean enabled() {
    return Boolean.getBoolean("testsupport.sound");
  }

  @Override
  public Mixer.Info[] getMixerInfo() {
    // An empty array hides the device, leaving AudioSystem with the machine's own mixers.
    return enabled() ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
  }

  @Override
  public Mixer getMixer(Mixer.Info info) {
    // A null info asks a provider for its default mixer, so it is accepted. Any other info is
    // refused.
    if (enabled() && (info == null || info == INFO)) {
      return MIXER;
    }
    throw new IllegalArgumentException("no such mixer: " + info);
  }

  /** A clip of this device: what was played and how. */
  public static final class StandInClip implements Clip {
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * FloatControl's constructor is protected, hence the subclass. The gain runs from -80 to 6 dB
     * in 0.01 steps and starts at 0 dB; setValue outside that range throws.
     */
    private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6f, 0.01f, -1, 0f, "dB") {
    };
    private AudioFormat format;
    private byte[] data = new byte[0];
    /**
     * Volatile so a test thread sees state set on the client's thread. starts changes only inside
     * the synchronized start and loop.
     */
    private volatile boolean open;
    private volatile boolean active;
    private volatile boolean looping;
    private volatile int starts;
    private int framePosition;

    /** The sound loaded (PCM bytes). */
    public byte[] data() {
      // A copy, so the test cannot alter the stored sound.
      return data.clone();
    }

    /** Whether the clip sounds now (started or looping, not stopped). */
    public boolean isSounding() {
      return active;
    }

    public boolean isLooping() {
      // True only while active, so a stopped clip never reports looping.
      return active && looping;
    }

    /** How many times it was started (start or loop). */
    public int starts() {
      return starts;
    }

    public float gainDb() {
      return gain.getValue();
    }

    @Override
    public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
      this.format = format;
      // Copies bufferSize bytes from offset; copyOfRange pads with zeros past the array's end. A
      // second open replaces the format and data.
      this.data = java.util.Arrays.copyOfRange(data, offset, offset + bufferSize);
      open = true;
    }

    @Override
    public void open(AudioInputStream stream) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Reads the whole stream into memory before delegating; the stream is not closed here.
      stream.transferTo(out);
      open(stream.getFormat(), out.toByteArray(), 0, out.size());
    }

    @Override
    public int getFrameLength() {
      // Bytes divided by frame size, where the max guards a frame size of -1 or 0. For example,
      // 8000 bytes of 16-bit stereo (frame size 4) give 2000 frames.
      return format == null ? 0 : data.length / Math.max(1, format.getFrameSize());
    }

    @Override
    public long getMicrosecondLength() {
      // For example, 2000 frames at 8000 Hz give 0.25 s, which is 250000.
      return format == null ? 0 : (long) (getFrameLength() / format.getFrameRate() * 1_000_000);
    }

    @Override
    public synchronized void setFramePosition(int frames) {
      // Stored only; nothing ever advances it.
      framePosition = frames;
    }

    @Override
    public void setMicrosecondPosition(long microseconds) {
    }

    @Override
    public void setLoopPoints(int start, int end) {
    }

    @Override
    public synchronized void loop(int count) {
      // loop(0) plays once without looping. Any other count, including LOOP_CONTINUOUSLY, marks
      // the clip as looping, and both cases count as a start.
      looping = count != 0;
      begin();
    }

    @Override
    public synchronized void start() {
      // Clears looping, so a start after a loop reads as a plain start.
      looping = false;
      begin();
    }

    private void begin() {
      // Counts and sends START on every call, even when already active: starting twice gives
      // starts 2 and two events.
      active = true;
      starts++;
      event(LineEvent.Type.START);
    }

    @Override
    public synchronized void stop() {
      boolean was = active;
      active = false;
      looping = false;
      // STOP goes out only if the clip was active, so stopping a stopped clip sends nothing.
      if (was) {
        event(LineEvent.Type.STOP);
      }
    }

    private void event(LineEvent.Type type) {
      for (LineListener l : listeners) {
        // Listeners run on the caller's thread while the clip's lock is held.
        l.update(new LineEvent(this, type, framePosition));
      }
    }

    @Override
    public void drain() {
    }

    @Override
    public void flush() {
    }

    @Override
    public boolean isRunning() {
      return active;
    }

    @Override
    public boolean isActive() {
      return active;
    }

    @Override
    public AudioFormat getFormat() {
      return format;
    }

    @Override
    public int getBufferSize() {
      return data.length;
    }

    @Override
    public int available() {
      return 0;
    }

    @Override
    public synchronized int getFramePosition() {
      return framePosition;
    }

    @Override
    public long getLongFramePosition() {
      return getFramePosition();
    }

    @Override
    public long getMicrosecondPosition() {
      return 0;
    }

    @Override
    public float getLevel() {
      return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line.Info getLineInfo() {
      // format is null until the clip is opened.
      return new DataLine.Info(Clip.class, format);
    }

    @Override
    public void open() throws LineUnavailableException {
      // Only the open forms that take data work; this one always throws.
      throw new LineUnavailableException("open with data");
    }

    @Override
    public void close() {
      // Stops first, so listeners get STOP if the clip was sounding.
      stop();
      open = false;
    }

    @Override
    public boolean isOpen() {
      return open;
    }

    @Override
    public Control[] getControls() {
      return new Control[] {gain};
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
      return control == FloatControl.Type.MASTER_GAIN;
    }

    @Override
    public Control getControl(Control.Type control) {
      if (control == FloatControl.Type.MASTER_GAIN) {
        return gain;
      }
      throw new IllegalArgumentException("unsupported control " + control);
    }

    @Override
    public void addLineListener(LineListener listener) {
      listeners.add(listener);
    }

    @Override
    public void removeLineListener(LineListener listener) {
      listeners.remove(listener);
    }
  }

  private static final class StandInMixer implements Mixer {
    private final Line.Info clipInfo = new Line.Info(Clip.class);

    @Override
    public Mixer.Info getMixerInfo() {
      return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
      return new Line.Info[] {clipInfo};
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
      return new Line.Info[0];
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
      return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
      return new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
      // Supported when the requested class is Clip or one of its supertypes, DataLine or Line.
      // SourceDataLine is not.
      return info.getLineClass().isAssignableFrom(Clip.class);
    }

    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
      if (!isLineSupported(info)) {
        throw new IllegalArgumentException("unsupported line " + info);
      }
      // Clips are not kept, so getSourceLines stays empty and each request gets its own clip.
      return new StandInClip();
    }

    @Override
    public int getMaxLines(Line.Info info) {
      // NOT_SPECIFIED means no limit on the number of clips.
      return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public Line[] getSourceLines() {
      return new Line[0];
    }

    @Override
    public Line[] getTargetLines() {
      return new Line[0];
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
      // Refused, consistent with isSynchronizationSupported returning false.
      throw new IllegalArgumentException("no synchronization");
    }

    @Override
    public void unsynchronize(Line[] lines) {
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
      return false;
    }

    @Override
    public Line.Info getLineInfo() {
      return new Line.Info(Mixer.class);
    }

    /**
     * open and close do nothing, and isOpen is always true.
     */
    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isOpen() {
      return true;
    }

    @Override
    public Control[] getControls() {
      return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
      return false;
    }

    @Override
    public Control getControl(Control.Type control) {
      throw new IllegalArgumentException("unsupported control " + control);
    }

    /**
     * Listeners are not kept, and the mixer sends no events.
     */
    @Override
    public void addLineListener(LineListener listener) {
    }

    @Override
    public void removeLineListener(LineListener listener) {
    }
  }
}
