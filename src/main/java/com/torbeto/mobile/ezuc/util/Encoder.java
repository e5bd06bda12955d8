package com.torbeto.mobile.ezuc.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts byte arrays to and from encoded text.
 */
public interface Encoder {

	/**
	 * Encodes the byte array and writes it to the provided stream.
	 */
	int encode(byte[] data, int offset, int size, OutputStream result) throws IOException;

	/**
	 * Decodes the byte array and writes it to the provided stream.
	 */
	int decode(byte[] data, int offset, int size, OutputStream result) throws IOException;

	/**
	 * Decodes the string and writes it to the provided stream.
	 */
	int decode(String data, OutputStream result) throws IOException;
}
