package com.cisco.scmscm.adapters.custom.urlfilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import org.apache.log4j.Category;

/**
 * <b>Protocol:</b> all integers are sent byte-swapped (little endian).
 * <ul>
 * <li>Request: sequence number, timestamp, command id, length of the plain
 * data, license bytes, encrypted data (host, '\0', path, '\0')
 * <li>Response: sequence number, timestamp, command id, data size, status code
 * (0 = valid), and if valid the encrypted categories; bytes 1,2 are the
 * first category
 * </ul>
 * The purpose of this Java class is to encode and decode the Protocol's data.
 * The instance of this class is a singleton.
 * 
 */
public class CpaProtocol {

    /**
     * License bytes sent with every request
     */
    private static final int[] ENCRYPTED_LICENSE = new int[64];

    /**
     * Command Id for categorizing
     */
    private static final int CMD_ID_CATEGORIZE_URL = 0x0001;

    /**
     * Status Code for OK
     */
    private static final int STATUS_CODE_OK = 0x0;

    private static CpaProtocol instance = null;

    private static Category logcat = Category.getInstance(CpaProtocol.class);

    /**
     * @return instance of {@link CpaProtocol}
     */
    public static CpaProtocol getInstance() {
        if (instance == null)
            instance = new CpaProtocol();
        return instance;
    }

    public static final int swapInt(int value) {
        return (value >>> 24) | (value << 24) | ((value << 8) & 0x00FF0000)
                | ((value >> 8) & 0x0000FF00);
    }

    /**
     * This constructor is kept private in order to make this a singleton
     * object.
     */
    private CpaProtocol() {
    }

    /**
     * Decodes a response and sets the first category on the transaction.
     * If the status code is not OK nothing is decrypted.
     * 
     * @param encryptedContent
     *            a byte array to interpret
     */
    public void decodeResponse(byte[] encryptedContent,
            CpaTransaction cpaTransaction) {
        logcat.debug("encoding response for: " + cpaTransaction.getHost()
                + cpaTransaction.getPath());
        ByteArrayInputStream bais = new ByteArrayInputStream(encryptedContent);
        DataInputStream dataInputStream = new DataInputStream(bais);

        try {
            int sequenceNumber = swapInt(dataInputStream.readInt());
            int timestamp = swapInt(dataInputStream.readInt());
            int cmdId = swapInt(dataInputStream.readInt());

            cpaTransaction.validateReponse(sequenceNumber, timestamp, cmdId);

            int dataSize = swapInt(dataInputStream.readInt());
            int statusCode = swapInt(dataInputStream.readInt());

            if (statusCode == STATUS_CODE_OK) {

                char[] ciphertext = readCharArray(dataInputStream, dataSize);
                char[] plaintext = new char[dataSize];

                CpaEncrypt.getInstance().decrypt(ciphertext, dataSize,
                        plaintext);

                int category = plaintext[1] << 8 | plaintext[0];
                cpaTransaction.setCategoryId(category);
                /*
                 * The second category (plaintext[3] << 8 | plaintext[2]) is ignored.
                 */

            }

        } catch (IOException e) {
            logcat.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        } 

    }

    /**
     * 
     * @param cpaTransaction
     * @param sequenceNo
     * @return the encoded request
     * @throws URISyntaxException
     */
    public byte[] encodeRequest(CpaTransaction cpaTransaction, int sequenceNo)
            throws URISyntaxException {

        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream baos = null;
        try {

            baos = new ByteArrayOutputStream(256);
            dataOutputStream = new DataOutputStream(baos);

            dataOutputStream.writeInt(swapInt(sequenceNo));
            dataOutputStream.writeInt(swapInt(0)); // no timestamp
            dataOutputStream.writeInt(swapInt(CMD_ID_CATEGORIZE_URL));

            char[] host = null;
            char[] path = null;
            
            /*
             * Hosts containing '_' are rejected by URI; for those we
             * fall back to parsing through URL.
             */
            try {
                URI normalizer = new URI("http",
                                     cpaTransaction.getHost().toLowerCase(),
                                     cpaTransaction.getPath().toLowerCase(),
                                     null);                
                    
                host = normalizer.getHost().toCharArray();
                path = normalizer.getRawPath().toCharArray();
                
            } catch (URISyntaxException e) {
                
                if ( cpaTransaction.getHost().indexOf("_") != -1 ) {
                    
                    URL u = new URL("http", 
                                    cpaTransaction.getHost().toLowerCase(),
                                    cpaTransaction.getPath().toLowerCase());
                    
                    URI normalizer = u.toURI();                    
                    
                    host = u.getHost().toCharArray();
                    path = normalizer.getRawPath().toCharArray();
                    
                } else {                
                    logcat.error(e.getMessage(), e);
                    throw new RuntimeException(e.getMessage());
                }                            
            }                      
            
            char[] ciphertext = null;

            char[] plaintext = new char[host.length + path.length + 2];

            Arrays.fill(plaintext, (char) 0);

            System.arraycopy(host, 0, plaintext, 0, host.length);
            System.arraycopy(path, 0, plaintext, host.length + 1, path.length);

            int plainlen = plaintext.length;

            /*
             * The cipher buffer leaves room for padding the plain text
             * to a multiple of 8.
             */

            ciphertext = new char[plainlen + 7];

            CpaEncrypt.getInstance().encrypt(plaintext, plainlen, ciphertext);

            dataOutputStream.writeInt(swapInt(plainlen));

            for (int i = 0; i < ENCRYPTED_LICENSE.length; i++)
                dataOutputStream.write(ENCRYPTED_LICENSE[i]);

            writeCharArray(dataOutputStream, ciphertext);

            dataOutputStream.close();
            
        } catch (IOException e) {
            logcat.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        } 
        return baos.toByteArray();
    }


    private char[] readCharArray(DataInputStream dataInputStream, int dataSize)
            throws IOException {
        char[] result = new char[dataSize];
        for (int i = 0; i < dataSize; i++)
            result[i] = (char) (0xff & dataInputStream.readByte());
        return result;
    }

    private void writeCharArray(OutputStream outputStream, char[] charArray)
            throws IOException {
        for (int i = 0; i < charArray.length; i++)
            outputStream.write(charArray[i]);
    }
}
