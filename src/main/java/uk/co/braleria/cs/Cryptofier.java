package uk.co.braleria.cs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Class that encrypts. Create an instance using a passPhrase, salt (8 bytes),
 * iteration count and PBE algorithm name, then call
 * {@link #cryptulize(InputStream, OutputStream, int)} to encrypt or decrypt.
 */
public class Cryptofier {
    public static final Logger log = Logger.getLogger(Cryptofier.class.getName());

    private final SecretKey key;
    private final AlgorithmParameterSpec paramSpec;

    public Cryptofier(char[] passPhrase, byte[] salt, int iterationCount,
            String algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException {
        //encryption algorithms require salt of 8 bytes
        if (salt.length != 8) {
            throw new IllegalArgumentException("salt must be 8 bytes");
        }

        //Use PBE key generator
        KeySpec keySpec = new PBEKeySpec(passPhrase, salt, iterationCount);
        key = SecretKeyFactory.getInstance(algorithm)
            .generateSecret(keySpec);
        //prepare params for PB encryption
        paramSpec = new PBEParameterSpec(salt, iterationCount);
    }

    /**
     * Encrypts or decrypts an inputStream to an outputStream, according
     * to <code>encryptMode</code>. The output stream is closed afterwards.
     *
     * @param input
     *            input stream
     * @param output
     *            output stream
     * @param encryptMode
     *            Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @return number of bytes read from the input
     *
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws IOException
     */
    public int cryptulize(InputStream input, OutputStream output,
            int encryptMode)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            IOException, BadPaddingException, IllegalBlockSizeException {
        int total = 0;
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(encryptMode, key, paramSpec);
        try {
            byte[] buf = new byte[1024];
            int count;
            while ( (count = input.read(buf)) != -1) {
                byte[] part = cipher.update(buf, 0, count);
                if (part != null) {
                    output.write(part);
                }
                total += count;
            }
            // doFinal, not CipherOutputStream.close(), which drops a bad padding error
            output.write(cipher.doFinal());
        } finally {
            output.close();
        }
        return total;
    }

}
