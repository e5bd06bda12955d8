/*
 * Plays two-frequency keypad tones through the Java Sound API by synthesizing 8-bit samples and
 * writing them to a SourceDataLine. The char overload maps a keypad character to a frequency pair
 * and plays it for 100 msecs at volume 25 with the harmonic channel. The numeric overload builds
 * and plays the waveform, blocking until it has finished.
 */
package com.torbeto.ezuc.client.util;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class ToneUtil {

	/**
	 * Characters other than 0-9, '*' and '#' play nothing. A line that cannot be opened is printed
	 * to standard output and swallowed, so callers never see the exception.
	 */
	public static void generateTone(char tone) {
		try {
			if (tone == '1') {
				generateTone(697, 1209, 100, 25, true);
			} else if (tone == '2') {
				generateTone(697, 1336, 100, 25, true);
			} else if (tone == '3') {
				generateTone(697, 1477, 100, 25, true);
			} else if (tone == '4') {
				generateTone(770, 1209, 100, 25, true);
			} else if (tone == '5') {
				generateTone(770, 1336, 100, 25, true);
			} else if (tone == '6') {
				generateTone(770, 1477, 100, 25, true);
			} else if (tone == '7') {
				generateTone(852, 1209, 100, 25, true);
			} else if (tone == '8') {
				generateTone(852, 1336, 100, 25, true);
			} else if (tone == '9') {
				generateTone(852, 1477, 100, 25, true);
			} else if (tone == '0') {
				generateTone(941, 1336, 100, 25, true);
			} else if (tone == '*') {
				generateTone(941, 1209, 100, 25, true);
			} else if (tone == '#') {
				generateTone(941, 1477, 100, 25, true);
			}
	
		} catch (LineUnavailableException lue) {
			System.out.println(lue);
		}
	}
	
	/**
	 * Byte 0 holds the sum of both fundamentals. With addHarmonic, byte 1 holds the sum of their
	 * second harmonics at 60% volume, giving a two-channel signed 8-bit frame at 44100 Hz.
	 */
	public static void generateTone(int hz1,int hz2, int msecs, int volume,  boolean addHarmonic) throws LineUnavailableException {
	     // Sample rate in Hz, not a tone frequency; it is a float so that frequency / hz1 below
	     // gives a fractional samples-per-cycle value.
	     float frequency = 44100;
	     byte[] buf;
	     AudioFormat af;
	     if (addHarmonic) {
	         buf = new byte[2];
	         af = new AudioFormat(frequency, 8, 2, true, false);
	     } else {
	         buf = new byte[1];
	         af = new AudioFormat(frequency, 8, 1, true, false);
	     }
	     SourceDataLine sdl = AudioSystem.getSourceDataLine(af);
	     sdl.open(af);
	     sdl.start();
	     // Each pass writes one frame mixing hz1 and hz2. For 100 ms that is 100*44100/1000
	     // = 4410 frames, which is 0.1 s.
	     for (int i=0; i<msecs*frequency/1000; i++) {
	    	 double angle1 = i / (frequency / hz1) * 2.0 * Math.PI;
	    	 double angle2 = i / (frequency / hz2) * 2.0 * Math.PI;
	    	 // The two sines sum to between -2 and 2, so volume 25 gives samples in -50..50; the
	    	 // byte cast keeps only the low 8 bits, so volumes above 63 would wrap.
	    	 buf[0] = (byte)((Math.sin(angle1) + Math.sin(angle2)) * volume);
	    	 if (addHarmonic) {
	    		 buf[1] = (byte)((Math.sin(2.0*angle1) + Math.sin(2.0*angle2)) * volume * 0.6);
	    		 sdl.write(buf,0,2);
	    	 } else {
	    		 sdl.write(buf,0,1);
	    	 }
	     }
	     // drain blocks until every queued frame has played, so stop and close do not cut the tone
	     // short; for keypad tones this holds the caller for about 0.1 s.
	     sdl.drain();
	     sdl.stop();
	     sdl.close();
	     sdl=null;
	}
}
