/*
 * Encrypts or decrypts a stream with a password-based cipher, reading from std in or the system
 * clipboard and writing to std out or the clipboard. The constructor parses the arguments twice:
 * first with only the provider-listing option, so that listing can run alone, then with the full
 * option set. Missing algorithm, iteration count and salt values fall back to the defaults below.
 * doCrypt then wires the streams: the clipboard replaces the input and/or output first, then
 * base64 wraps the ciphertext side, then the cipher copies input to output.
 */
package uk.co.braleria.cs;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import ns.TaskTimer;

import org.codehaus.aspectwerkz.util.Base64;

import uk.co.braleria.yago.ArgReader;
import uk.co.braleria.yago.InvalidArgException;
import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.ParseException;
import uk.co.braleria.yago.parsers.GnuParser;
import uk.co.braleria.yago.util.DefaultArgReaders;

/**
 * 
 * Command line program for encrypting/decrypting data, reading from std in and writing to std out,
 * or using the system clipboard for input and/or output.
 * 
 */
public class Main {

	private static final Logger log = Logger.getLogger(Main.class.getName());

	public static void main(final String[] args) {
		new Main(args);
	}

	public static final String DEFAULT_ALG = "PBEWithMD5AndTripleDES";

	public static final int DEFAULT_ITERATIONS = 19;

	public static final String DEFAULT_SALT = "saltysal";

	final static Option encrypt = new Option("encrypt", false, 'e', "encrypt", null, "Encrypt the input");

	final static Option decrypt = new Option("decrypt", false, 'd', "decrypt", null, "Decrypt the input");

	final static Option<String> pass = new Option<String>("pass", true, 'p', "pass", DefaultArgReaders
					.createStringReader(), "passphrase");

	final static Option<String> salt = new Option<String>("salt", false, 's', "salt", DefaultArgReaders
					.createStringReader(), "salt, first 8 bytes (7bit encoding) used. Defaults to '" + DEFAULT_SALT
					+ "'");

	final static Option<String> algorithm = new Option<String>("algorithm", false, 'a', "algorithm",
					DefaultArgReaders.createStringReader(), "An algorithm your JRE knows. Defaults to "
									+ DEFAULT_ALG);

	final static Option<Integer> iterations = new Option<Integer>("iterations", false, 'i', "iterations",
					DefaultArgReaders.createIntReader(), "iteration count");

	final static Option base64 = new Option("base64", false, 'b', "base64", null,
					"If encoding, convert output to base64, if decoding convert from base64 before"
									+ " decoding. Useful if you want to store the output in text media");

	final static Option listProviders = new Option("listproviders", false, 'l', "listproviders", null,
					"list JRE security providers/algorithms and exit");

	/**
	 * Clipboard modes. get reads input from the clipboard, put writes output to it, and getput
	 * does both, because put() and get() each also accept getput.
	 */
	enum ClipboardOperation {
		put("put"), get("get"), getput("getput");
		private final String name;

		private ClipboardOperation(final String name) {
			this.name = name;
		}

		public boolean matches(final String s) {
			return name.equals(s);
		}

		public String getName() {
			return name;
		}

		public boolean put() {
			return this == put || this == getput;
		}

		public boolean get() {
			return this == get || this == getput;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Lists the names in declaration order, as [put, get, getput], for the usage and error
		 * text.
		 */
		static String printout() {
			return Arrays.asList(values()).toString();
		}
	}

	final static Option<ClipboardOperation> clipboard = new Option<ClipboardOperation>("clipboard", false, 'c',
					"clipboard", new ArgReader<ClipboardOperation>() { public ClipboardOperation readArg(final String argValue)
									throws InvalidArgException {
						for (ClipboardOperation co : ClipboardOperation.values()) {
							if (co.matches(argValue)) {
								return co;
							}
						}
						throw new InvalidArgException("Clipboard argument must be one of "
										+ ClipboardOperation.printout(), argValue);
					}
				},
				"Use system clipboard for input or output instead of std.in/std.out "
								+ "argument must be one of "
								+ ClipboardOperation.printout()
								+ " (only supports text, assumes default platform encoding (e.g. MacRoman),"
								+ " raw ciphertext goes one char a byte)");

	@SuppressWarnings("unchecked")
	public Main(final String[] args) {
		log.info("cs version 1, 12 Apr 2006 (c) Jan Example, released under GPL");
		final String usageHeader = "Usage: cs [options] <input>\n encrypts/decrypts std in -> std output";
		// This narrow parser knows only the list option, so listing works without pass or a mode.
		// A ParseException here is ignored, and the full parse below handles the arguments again.
		GnuParser gp = new GnuParser(listProviders);
		try {
			gp.parse(args);
			if (listProviders.isSet()) {
				listProviders();
				return;
			}
		}
		catch (ParseException e) {}
		gp = new GnuParser(encrypt, decrypt, pass, salt, iterations, base64, clipboard, algorithm, listProviders);
		// The at-least-one group and the exclusive group together leave exactly one of encrypt and
		// decrypt set once parseOrDie returns.
		gp.createAtLeastOneOptionGroup(encrypt, decrypt);
		gp.createExclusiveOptionGroup(encrypt, decrypt);
		gp.parseOrDie(usageHeader, "", args);

		final String alg = algorithm.isSet() ? algorithm.getArgValue() : DEFAULT_ALG;
		final int iterationCount = iterations.isSet() ? iterations.getArgValue() : DEFAULT_ITERATIONS;
		final String saltText = salt.isSet() ? salt.getArgValue() : DEFAULT_SALT;

		// encrypt.isSet() alone picks the mode, because decrypt is the only other choice. pass has
		// no default, so its value is passed straight through.
		doCrypt(saltText, iterationCount, alg, encrypt.isSet(), clipboard.isSet(), System.in, System.out,
						base64.isSet(), pass.getArgValue());
	}

	Main() {}

	/**
	 * Returns true only when the whole run completes. Each caught checked exception is logged and
	 * gives false, as does clipboard data that is not text. The clipboard branch reads the static
	 * clipboard option, so that option must be parsed whenever clipBoard is true.
	 */
	boolean doCrypt(final String saltText, final int iterationCount, final String alg, final boolean encrypting,
					final boolean clipBoard, InputStream in, OutputStream out, final boolean base64,
					final String password) {
		final int mode = encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		// The salt is always exactly 8 bytes. The ASCII bytes of the text are copied up to 8, and
		// shorter text leaves zeros at the end, so "abc" gives a, b, c and then five zero bytes.
		final byte[] saltBytes = new byte[8];
		Arrays.fill(saltBytes, (byte) 0);
		try {
			final byte[] saltAscii = saltText.getBytes("US-ASCII");
			System.arraycopy(saltAscii, 0, saltBytes, 0, Math.min(saltAscii.length, 8));
			final TaskTimer tt = new TaskTimer();
			final Cryptofier cryptofier = new Cryptofier(password.toCharArray(), saltBytes, iterationCount, alg);
			final String modeVerb = encrypting ? "encrypting" : "decrypting";
			log.info(modeVerb + " with " + alg + "..");
			ByteArrayOutputStream clipOut = null;
			if (clipBoard) {
				if (clipboard.getArgValue().get()) {
					Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
					// The whole clipboard text becomes an in-memory input stream. Plaintext and
					// base64 text use the platform default encoding, while raw ciphertext uses
					// ISO-8859-1.
					Transferable contents = clip.getContents(this);
					try {
						String text = (String) contents.getTransferData(DataFlavor.stringFlavor);
						// raw ciphertext is binary: one char a byte, as put below
						byte[] bytes = encrypting || base64 ? text.getBytes() : text.getBytes("ISO-8859-1");
						log.fine("got " + bytes.length + " bytes from clipboard");
						in = new ByteArrayInputStream(bytes);
					}
					catch (UnsupportedFlavorException e) {
						log.log(Level.WARNING, "data on clipboard is not text!", e);
						return false;
					}
				}
				// Output collects in a buffer that is copied to the clipboard only after the
				// cipher has finished.
				if (clipboard.getArgValue().put()) {
					clipOut = new ByteArrayOutputStream();
					out = clipOut;
				}
			}
			// Base64 wraps only the ciphertext side: the output when encrypting, the input when
			// decrypting. Because it wraps after the clipboard swap, it encodes into, or decodes
			// from, the clipboard streams.
			if (base64) {
				if (encrypting) {
					out = new Base64.OutputStream(out, Base64.ENCODE);
				}
				else {
					in = new Base64.InputStream(in, Base64.DECODE);
				}
			}
			// The count returned by the Cryptofier is used only in the log line below.
			int byteCount = cryptofier.cryptulize(in, out, mode);
			log.info("Finished " + modeVerb + ". Processed " + byteCount + " bytes in " + tt.stopString());
			if (clipBoard && clipboard.getArgValue().put()) {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				// Raw encrypted bytes become text one char per byte through ISO-8859-1, matching
				// how the get branch turns them back into bytes. Base64 or decrypted output is
				// read with the platform default encoding instead.
				clipOut.flush();
				byte[] bytes = clipOut.toByteArray();
				String clipText = encrypting && !base64 ? new String(bytes, "ISO-8859-1") : new String(bytes);
				// The owner callback does nothing, so losing clipboard ownership to another
				// program needs no handling.
				clipboard.setContents(new StringSelection(clipText), new ClipboardOwner() {
					public void lostOwnership(final Clipboard clipboard, Transferable contents) {
						// do nothing
					}
				});
				log.info("Placed " + bytes.length + " bytes of " + (encrypting ? "encrypted" : "decrypted")
								+ " data on system clipboard");
			}
			return true;
		}
		catch (NoSuchAlgorithmException e) {
			log.log(Level.SEVERE, "No such algorithm", e);
		}
		catch (InvalidKeySpecException e) {
			log.log(Level.SEVERE, "Invalid Key Spec", e);
		}
		catch (BadPaddingException e) {
			log.log(Level.WARNING, "Bad Padding", e);
		}
		catch (UnsupportedEncodingException e) {
			log.log(Level.WARNING, "couldn't convert salt to bytes", e);
		}
		catch (IOException e) {
			log.log(Level.WARNING, "IO error", e);
		}
		catch (InvalidAlgorithmParameterException e) {
			log.log(Level.WARNING, "Invalid Alg Paramter(s)", e);
		}
		catch (IllegalBlockSizeException e) {
			log.log(Level.WARNING, "Invalid Block Size", e);
		}
		catch (InvalidKeyException e) {
			log.log(Level.WARNING, "Invalid Key", e);
		}
		catch (NoSuchPaddingException e) {
			log.log(Level.WARNING, "No such padding", e);
		}
		return false;
	}

	/**
	 * Prints every installed provider's name and info, then only those properties whose keys are
	 * strings starting with "Alg.". Other entries are skipped.
	 */
	private void listProviders() {
		Provider[] providers = Security.getProviders();
		for (Provider p : providers) {
			System.out.println("Provider: " + p.getName());
			System.out.println("  Info: " + p.getInfo());
			System.out.println("  Properties:");
			for (Map.Entry e : p.entrySet()) {
				Object key = e.getKey();
				if (key instanceof String && ((String) key).startsWith("Alg.")) {
					System.out.println("\t" + e.getKey() + ": " + e.getValue());
				}
			}
		}
	}
}
