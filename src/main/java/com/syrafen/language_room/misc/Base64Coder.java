package com.syrafen.language_room.misc;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Base64 coding of the REST messages' text and media fields; the coding itself is the platform's.
 */
public class Base64Coder {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encodeString(String s) {
		return Base64.encodeToString(s.getBytes(UTF8), Base64.NO_WRAP);
	}

	public static String decodeString(String s) {
		return new String(Base64.decode(s, Base64.DEFAULT), UTF8);
	}

	/**
	 * Encodes in lines of 76 characters, as mail-style Base64 does.
	 */
	public static String encodeLines(byte[] in) {
		return Base64.encodeToString(in, Base64.DEFAULT);
	}

	/**
	 * Line breaks are skipped; an empty string gives an empty buffer.
	 */
	public static ByteBuffer decodeLines(String s) {
		return ByteBuffer.wrap(Base64.decode(s, Base64.DEFAULT));
	}
}
