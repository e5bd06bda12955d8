/*
 * Turns a message string into writer calls in three nested passes: emoticon keys first, then emoji
 * sequences matched by EMOJI_2WORD_PATTERN, then single emoji, with leftover text written as plain
 * text. Each pass scans with its own pattern and asks the writer through a preWrite call whether
 * to take a match. Only the gaps between taken matches go to the next pass, so output follows the
 * text from left to right. A refused match is not dropped; it stays inside the next gap and is
 * scanned again by the later pass.
 */
package com.torbeto.ezuc.client.text;

import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.chat.roomimpl.Chatroom;
import com.torbeto.ezuc.client.util.Utils;

import java.util.regex.Matcher;

public class MsgRefTextConverter {


	public static void convertAndAppendText(String iText,
			MsgTextWriter writer) throws UCThreadException {
		// Null becomes empty and other input is trimmed, so leading or trailing whitespace never
		// reaches writeText.
		String text = iText;
		if (text == null) {
			text = "";
		} else {
			text = text.trim();
		}

		int lastIndex = 0;
		Matcher m = Chatroom.PATTERN_EMOTICON.matcher(text);
		while (m.find()) {
			int s = m.start();
			int e = m.end();
			String emoticonKey = text.substring(s, e);
			
			boolean isHandle = writer.preWriteEmoticonIcon(emoticonKey);
			if (isHandle) {
				// lastIndex moves only past accepted emoticons, so a refused key stays in the text
				// later handed to handleTextEmoji0, as part of the next prefix or the suffix.
				if (lastIndex != s) {
					String prefix = text.substring(lastIndex, s);
					handleTextEmoji0(prefix,writer);
				}
				writer.writeEmoticonIcon(emoticonKey);
				lastIndex = e;
			}
		}
		if (lastIndex < text.length()) {
			String suffix = text.substring(lastIndex);
			handleTextEmoji0(suffix,writer);
		}
	}

	private static void handleTextEmoji0(String text,MsgTextWriter writer) throws UCThreadException {

		int lastIndex = 0;
		Matcher mx = Utils.EMOJI_2WORD_PATTERN.matcher(text);
		while (mx.find()) {
			int s = mx.start();
			int e = mx.end();
			String middle = text.substring(s, e);
			// Counts surrogate pairs so that the array below has one slot per code point; for
			// example, U+1F600 is two chars forming one pair, giving length 2 - 1 = 1.
			int surrogatePairCount = 0;
			for (int i = 1; i < middle.length(); i++) {
				if (Character.isSurrogatePair(middle.charAt(i - 1), middle
						.charAt(i))) {
					surrogatePairCount++;
					i++;
				}
			}
			final int[] acp = new int[middle.length() - surrogatePairCount];
			int j = 0;
			for (int i = 0; i < middle.length(); i++) {
				char ch0 = middle.charAt(i);
				char ch1;
				if (Character.isHighSurrogate(ch0) && i + 1 < middle.length()
						&& Character.isLowSurrogate(ch1 = middle.charAt(i + 1))) {
					acp[j++] = Character.toCodePoint(ch0, ch1);
					i++;
				} else {
					acp[j++] = (int) ch0;
				}
			}
			// Built as lowercase hex: U+1F468 U+200D U+1F469 gives "1f468-200d-1f469", and U+2764
			// U+FE0F gives just "2764".
			String codePointStr = "";
			boolean doHandle = false;
			// join code points with "-", skipping variation selectors U+FE0E / U+FE0F
			for (int i = 0; i < acp.length; i++) {
				if (acp[i] != 65038 && acp[i] != 65039) {
					if (doHandle) {
						codePointStr += "-";
					}
					codePointStr += Integer.toHexString(acp[i]);
					doHandle = true;
				}
			}

			// The whole sequence is offered as one key; if it is refused, the match stays in the
			// text and handleTextEmoji1 later tries its code points one at a time.
			boolean isHandle = writer.preWriteEmojiIcon(codePointStr);
			if (isHandle) {
				if (lastIndex != s) {
					String prefix = text.substring(lastIndex, s);
					handleTextEmoji1(prefix, writer);
				}
				writer.writeEmojiIcon(codePointStr);
				lastIndex = e;
			}
		}
		if (lastIndex < text.length()) {
			String suffix = text.substring(lastIndex);
			handleTextEmoji1(suffix, writer);
		}
	}

	private static void handleTextEmoji1(String text, MsgTextWriter writer) throws UCThreadException {

		int lastIndex = 0;
		Matcher mx = Utils.EMOJI_PATTERN.matcher(text);
		while (mx.find()) {
			int s = mx.start();
			int e = mx.end();
			String middle = text.substring(s, e);
			int surrogatePairCount = 0;
			for (int i = 1; i < middle.length(); i++) {
				if (Character.isSurrogatePair(middle.charAt(i - 1), middle
						.charAt(i))) {
					surrogatePairCount++;
					i++;
				}
			}
			final int[] acp = new int[middle.length() - surrogatePairCount];
			int j = 0;
			for (int i = 0; i < middle.length(); i++) {
				char ch0 = middle.charAt(i);
				char ch1;
				if (Character.isHighSurrogate(ch0) && i + 1 < middle.length()
						&& Character.isLowSurrogate(ch1 = middle.charAt(i + 1))) {
					acp[j++] = Character.toCodePoint(ch0, ch1);
					i++;
				} else {
					acp[j++] = (int) ch0;
				}
			}
			boolean doHandle = false;

			 // One accepted code point is enough to claim the whole match, and then every
			 // non-selector code point in it is written, including any that preWriteEmojiIcon
			 // refused.
			 for (int i = 0; i < acp.length; i++) {
				if (acp[i] != 65038 && acp[i] != 65039) {
					String codePointStr = Integer.toHexString(acp[i]);
					boolean isHandle = writer.preWriteEmojiIcon(codePointStr);
					if (isHandle) {
						doHandle = true;
					}
				}
			}
			if (doHandle) {
				if (lastIndex != s) {
					String prefix = text.substring(lastIndex, s);
					writer.writeText(prefix);
				}
				for (int i = 0; i < acp.length; i++) {
					if (acp[i] != 65038 && acp[i] != 65039) {
						String codePointStr = Integer.toHexString(acp[i]);
						writer.writeEmojiIcon(codePointStr);
					}
				}

				lastIndex = e;
			}
		}
		if (lastIndex < text.length()) {
			String suffix = text.substring(lastIndex);
			writer.writeText(suffix);
		}
	}
}
