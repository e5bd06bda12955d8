/*
 * Turns Base64-encoded audio text into a playable file in the temp directory, using the JAVE
 * encoder to convert it to MP3. getAudioFile decodes the text into the fixed file playAudio and
 * converts it into playAudio.mp3. When conversion yields no usable output, it moves the raw bytes
 * under the .mp3 name instead, so the returned file may hold either format. Because both names are
 * fixed, each call replaces the files of the call before.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.FileUtil;

import ws.schild.jave.Encoder;
import ws.schild.jave.MultimediaObject;
import ws.schild.jave.encode.AudioAttributes;
import ws.schild.jave.encode.EncodingAttributes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.codec.binary.Base64;

public class PlayAudioUtils {

	public static File getAudioFile(String content, int type) throws FileNotFoundException, IOException {
		Log.d(PlayAudioUtils.class.getSimpleName(), content);
		byte[] data = Base64.decodeBase64(content);
		
		File file1 = FileUtil.getTempDir();
		File file2 = new File(file1, "playAudio");
		if(file2.exists()) {
			file2.delete();
		}

		file2.createNewFile();
		writeDataToFile(file2, data);
		
		File file3 = new File(file1, "playAudio.mp3");
		if(file3.exists()) {
			file3.delete();
		}
		
		// changeToMp3 logs conversion errors rather than throwing them, so the size check below is
		// the only sign of failure.
		changeToMp3(file2, file3);

		// fall back to the raw data when the conversion produced nothing
		if (file3.exists() && file3.length() != 0) {
			file2.delete();
		} else {
			file3 = new File(file1, "playAudio.mp3");
			if(file3.exists()) {
				file3.delete();
			}
			file3.createNewFile();
			// If renameTo fails, the bytes are copied over the empty placeholder instead and the
			// raw file is removed.
			if (!file2.renameTo(file3)) {
				Files.copy(file2.toPath(), file3.toPath(), StandardCopyOption.REPLACE_EXISTING);
				file2.delete();
			}
		}

		Log.i(PlayAudioUtils.class.getSimpleName(), file3.toURI().toString());
		return file3;
	}
	
	/**
	 * Overwrites the file. Any failure is logged and swallowed, which can leave the file empty or
	 * partial.
	 */
	private static void writeDataToFile(File file, byte[] data) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file, false);
			fos.write(data);
			fos.flush();
			fos.close();
		} catch (Throwable e) {
			Log.e(PlayAudioUtils.class.getSimpleName(), e.getMessage(), e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Encodes to mono MP3 at 256000 bit/s and 16000 Hz; errors are printed to stderr, not thrown.
	 * getAudioFile uses changeToMp3, not this method.
	 */
	public static void waveToMp3(File source, File target) {
		try {
			AudioAttributes audioAttributes = new AudioAttributes();
			audioAttributes.setCodec("libmp3lame");
			audioAttributes.setBitRate(new Integer(256000));
			audioAttributes.setChannels(new Integer(1));
			audioAttributes.setSamplingRate(new Integer(16000));

			EncodingAttributes encodingAttributes = new EncodingAttributes();
			encodingAttributes.setOutputFormat("mp3");
			encodingAttributes.setAudioAttributes(audioAttributes);

			Encoder encoder = new Encoder();
			encoder.encode(new MultimediaObject(source), target, encodingAttributes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets only the codec and mono output, leaving bit rate and sampling rate to the encoder's
	 * defaults. Any Throwable from encoding is logged and swallowed, so target may be missing or
	 * empty afterwards.
	 */
	public static void changeToMp3(File source, File target) {
		AudioAttributes audio = new AudioAttributes();
		Encoder encoder = new Encoder();
		audio.setCodec("libmp3lame");
		EncodingAttributes attrs = new EncodingAttributes();
		attrs.setOutputFormat("mp3");
		attrs.setAudioAttributes(audio);
		audio.setChannels(1);
		try {
			encoder.encode(new MultimediaObject(source), target, attrs);
		} catch (Throwable e) {
			Log.e(PlayAudioUtils.class.getSimpleName(), e.getLocalizedMessage());
		}
	}
}
