package com.cisco.scmscm.adapters.custom.urlfilter;

import java.util.Arrays;

/**
 * This class handles encryption and decryption of data. The WORKING_KEY is
 * generated at initialize() based on the DEFAULT_KEY
 */
public class CpaEncrypt {
    /**
     * Predefined key from which the WORKING_KEY is generated
     */
    private static final char DEFAULT_KEY[] = "CPA_KEY_PLACEHOLDER_0000"
            .toCharArray();

    private static CpaEncrypt instance = null;

    /**
     * @return instance of {@link CpaEncrypt}
     */
    public static synchronized CpaEncrypt getInstance() {
        if (instance == null) {
            instance = new CpaEncrypt();
            instance.initialize();
        }
        return instance;
    }

    /**
     * This variable keeps the WORKING_KEY which is generated from the
     * DEFAULT_KEY. WORKING_KEY is later used for encryption and decryption
     * data.
     */
    private static int WORKING_KEY[];

    /**
     * This constructor is kept private in order to make this a singleton
     * object.
     */
    private CpaEncrypt() {
    }

    /**
     * Decrypt cipherlen characters of ciphertext. Each 8 characters (bytes) of
     * ciphertext are decrypted using the WORKING_KEY into 8 bytes of plaintext.
     * plaintext should be at least cipherlen bytes long.
     * 
     * @param ciphertext
     *            the buffer of encrypted data
     * @param cipherlen
     *            the length of the data to be decrypted
     * @param plaintext
     *            the buffer where the output data should be placed
     * @return cipherlen
     */
    public int decrypt(char[] ciphertext, int cipherlen, char[] plaintext) {
        int remain_len = cipherlen;
        int chunk_len = 8;
        int cipherIdx = 0;

        while (remain_len > 0) {

            char temp[] = new char[8];
            /* RC2 gets 8 byte chunks */
            Arrays.fill(temp, (char) 0);
            System.arraycopy(ciphertext, cipherIdx, temp, 0, chunk_len);

            temp = Rc2.getInstance().decrypt8bytes(WORKING_KEY, temp);
            System.arraycopy(temp, 0, plaintext, cipherIdx, 8);
            remain_len -= chunk_len;
            cipherIdx += 8;
        }
        return cipherlen;
    }

    /**
     * Encrypt plainlen characters of plaintext. calculates a cipher text buffer
     * that is padded to a multiple of 8 characters, the ciphertext buffer
     * should be large enough to be padded. Bytes of plaintext not yet
     * incorporated into an encryption block will be zero padded to a full block
     * size in order to produce a full block. The ciphertext produced with the
     * WORKING_KEY is (plainlen+7)/8*8 bytes long.
     * 
     * @param plaintext
     *            a buffer of data of which plainlen bytes are to be encrypted
     * @param plainlen
     *            the amount of plain text in bytes
     * @param ciphertext
     *            the buffer in which to place the encrypted data
     * @return the amount of cipher text
     */
    public int encrypt(char[] plaintext, int plainlen, char[] ciphertext) {
        int remain_len = plainlen;
        int plaintext_idx = 0;
        int cipherlen = ciphertext.length;
        int chunk_len = 8;
        char temp[] = null;

        temp = new char[8];

        if (plaintext == null || ciphertext == null)
            throw new IllegalArgumentException();

        while (remain_len > 0) {
            if (remain_len < 8) {
                /* RC2 gets 8 byte chunks. If short, pad with 0s */
                Arrays.fill(temp, (char) 0);
                System.arraycopy(plaintext, plaintext_idx, temp, 0, remain_len);

                char[] encrypted = Rc2.getInstance().encrypt8bytes(WORKING_KEY, temp);
                System.arraycopy(encrypted, 0, ciphertext, plaintext_idx, encrypted.length);
                cipherlen = plaintext_idx + chunk_len;
                return cipherlen;
            }
            System.arraycopy(plaintext, plaintext_idx, temp, 0, 8);

            char[] encrypted = Rc2.getInstance().encrypt8bytes(WORKING_KEY, temp);
            System.arraycopy(encrypted, 0, ciphertext, plaintext_idx, encrypted.length);
            remain_len -= chunk_len;
            plaintext_idx += 8;
        }

        cipherlen = plaintext_idx + remain_len;
        return cipherlen;
    }

    /**
     * Fill the WORKING_KEY with the key generated from DEFAULT_KEY
     */
    private void initialize() {
        WORKING_KEY = Rc2.getInstance().createWorkingKey(DEFAULT_KEY, DEFAULT_KEY.length, 0);
    }   
}
