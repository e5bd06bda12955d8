/*
 * Sets the volume on every mixer that has port lines but no source port, by scaling each target
 * line's VOLUME control maximum by a given fraction. For each mixer it logs all source and target
 * line infos while setting two flags. It then either adjusts each target line or logs why it
 * skipped the mixer. Lines this code opens are closed again, and lines that were already open are
 * left open.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.util.simulate.Log;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;

public class MixVolume {

	/**
	 * percentage multiplies the control's maximum, so 0.5 with a maximum of 1.0 sets 0.5. A result
	 * outside the control's range makes setValue throw IllegalArgumentException, which is caught
	 * and logged below.
	 */
	public static void setVolume(float percentage) {
		Mixer.Info[] mixers = AudioSystem.getMixerInfo();

		for (Mixer.Info mixerInfo : mixers) {
			Log.i(MixVolume.class.getSimpleName(), "mixer name: " + mixerInfo.getName());

			Log.i(MixVolume.class.getSimpleName(), "-source----------------------------------------");
			Mixer mixer = AudioSystem.getMixer(mixerInfo);

			boolean hasSource = false;
			boolean hasPort = false;
			Line.Info[] sourceLines = mixer.getSourceLineInfo();
			for (Line.Info li : sourceLines) {
				Log.i(MixVolume.class.getSimpleName(), "Found source line: " + li + " " + li.getClass());

				if (li instanceof Port.Info) {
					hasPort = true;
					Port.Info portInfo = (Port.Info) li;
					Log.i(MixVolume.class.getSimpleName(), "port found " + portInfo.getName() + " is source " + portInfo.isSource());

					if (portInfo.isSource()) {
						hasSource = true;
					}
				}
			}

			Log.i(MixVolume.class.getSimpleName(), "-target----------------------------------------");
			Line.Info[] targetLines = mixer.getTargetLineInfo();
			for (Line.Info li : targetLines) {
				Log.i(MixVolume.class.getSimpleName(), "Found target line: " + li + " " + li.getClass());

				if (li instanceof Port.Info) {
					hasPort = true;
					Port.Info portInfo = (Port.Info) li;
					Log.i(MixVolume.class.getSimpleName(), "port found " + portInfo.getName() + " is source " + portInfo.isSource());

					if (portInfo.isSource()) {
						hasSource = true;
					}
				}
			}

			// hasSource becomes true if any port info reports isSource, so only mixers whose ports
			// are all non-source get adjusted.
			if (!hasSource && hasPort) {
				Line.Info[] lineInfos = mixer.getTargetLineInfo();
				for (Line.Info lineInfo : lineInfos) {
					Log.i(MixVolume.class.getSimpleName(), "prepare to setVolume Line.Info: " + lineInfo);
					Line line = null;
					// opened records whether the line was already open. The finally block then
					// closes only lines this loop opened, including one whose open() call failed.
					boolean opened = true;
					try {
						line = mixer.getLine(lineInfo);
						opened = line.isOpen();
						if (!opened) {
							line.open();
						}

						// getControl throws IllegalArgumentException for a line without a VOLUME
						// control; that is caught below, so such lines are skipped.
						FloatControl volCtrl = (FloatControl) line.getControl(FloatControl.Type.VOLUME);
						Log.i(MixVolume.class.getSimpleName(), "original: " + volCtrl.getValue());
						volCtrl.setValue(volCtrl.getMaximum() * percentage);
						Log.i(MixVolume.class.getSimpleName(), "after changed: " + volCtrl.getValue());
					} catch (LineUnavailableException e) {
						Log.e(MixVolume.class.getSimpleName(), "ERROR:" + e.getMessage());
					} catch (IllegalArgumentException iaEx) {
						// unsupported target skipped
						Log.e(MixVolume.class.getSimpleName(), "ERROR:" + iaEx.getMessage());
					} finally {
						if ((line != null) && !opened) {
							line.close();
						}
					}
				}
			} else {
				if(hasSource) Log.i(MixVolume.class.getSimpleName(), "hasSource is true, skip!");
				if(!hasPort) Log.i(MixVolume.class.getSimpleName(), "hasPort is false, skip!");
			}
			Log.i(MixVolume.class.getSimpleName(), "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
			Log.i(MixVolume.class.getSimpleName(), "");
		}
	}
}
