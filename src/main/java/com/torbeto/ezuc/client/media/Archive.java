/*
 * A static helper that cannot be instantiated. It opens a URL as an AudioInputStream and, when the
 * file holds a non-PCM encoding, converts it through AudioSystem.
 */
package com.torbeto.ezuc.client.media;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Loads the bundled sound files for playing.
 */
public class Archive {

  private Archive() {
  }

  /**
   * Opens a sound file (e.g. a classpath resource) as PCM audio that a Clip can play; compressed
   * encodings such as u-law are decoded to 16-bit signed PCM.
   */
  public static AudioInputStream getAudioInputStream(URL url) throws UnsupportedAudioFileException, IOException {
    if (url == null) {
      // A null URL, as getResource gives for a missing resource, is reported as
      // FileNotFoundException instead of failing inside AudioSystem.
      throw new FileNotFoundException("sound resource not found");
    }
    AudioInputStream in = AudioSystem.getAudioInputStream(url);
    AudioFormat format = in.getFormat();
    AudioFormat.Encoding encoding = format.getEncoding();
    if (AudioFormat.Encoding.PCM_SIGNED.equals(encoding) || AudioFormat.Encoding.PCM_UNSIGNED.equals(encoding)) {
      return in;
    }
    // The frame size is two bytes per channel at 16 bits, the frame rate equals the sample rate,
    // and false means little-endian. For example, 8000 Hz mono gives 2-byte frames at 8000 frames
    // per second.
    AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(), 16,
        format.getChannels(), format.getChannels() * 2, format.getSampleRate(), false);
    return AudioSystem.getAudioInputStream(pcm, in);
  }
}
