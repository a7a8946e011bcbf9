/*
 * Runs RC4 in plain Java. The constructor mixes the key into a 256-entry permutation, and each
 * transform call advances x and y through it, so all calls on one instance form one continuous key
 * stream.
 */
package com.solvalio.license;

/**
 * The RC4 stream cipher. The same call encrypts and decrypts; the key stream continues from one
 * call to the next.
 */
public class KeyCipher {
	private int[] state = new int[256];
	private int x;
	private int y;

	/**
	 * Keyed by key[offset] to key[offset + length - 1].
	 */
	public KeyCipher(byte[] key, int offset, int length) {
		for (int i = 0; i < 256; i++)
			state[i] = i;
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// A length of 0 makes i % length throw ArithmeticException.
			j = (j + state[i] + (key[offset + i % length] & 0xFF)) & 0xFF;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
	}

	/**
	 * XORs in with the key stream into out, which may be the same array.
	 */
	public void transform(byte[] in, byte[] out) {
		for (int i = 0; i < in.length; i++) {
			x = (x + 1) & 0xFF;
			y = (y + state[x]) & 0xFF;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			out[i] = (byte)(in[i] ^ state[(state[x] + state[y]) & 0xFF]);
		}
	}
}
