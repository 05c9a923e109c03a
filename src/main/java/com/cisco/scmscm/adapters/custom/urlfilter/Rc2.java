/*
 * Implements the RC2 block cipher as a stateless singleton. createWorkingKey expands a raw key
 * into 64 sixteen-bit subkeys, and encrypt8bytes and decrypt8bytes transform one 8-byte block with
 * those subkeys. Bytes travel in char arrays and each element is expected to lie in 0..255. The
 * only state is the constant table, so one instance can be shared.
 */
package com.cisco.scmscm.adapters.custom.urlfilter;

public class Rc2 {

	private static final Rc2 INSTANCE= new Rc2();
	
	public static Rc2 getInstance() {
		return INSTANCE;
	}
	
	// RC2 key expansion table (RFC 2268 PITABLE)
	private static final char[] PERMUTE = {
		0xd9, 0x78, 0xf9, 0xc4, 0x19, 0xdd, 0xb5, 0xed, 0x28, 0xe9, 0xfd, 0x79, 0x4a, 0xa0, 0xd8, 0x9d,
		0xc6, 0x7e, 0x37, 0x83, 0x2b, 0x76, 0x53, 0x8e, 0x62, 0x4c, 0x64, 0x88, 0x44, 0x8b, 0xfb, 0xa2,
		0x17, 0x9a, 0x59, 0xf5, 0x87, 0xb3, 0x4f, 0x13, 0x61, 0x45, 0x6d, 0x8d, 0x09, 0x81, 0x7d, 0x32,
		0xbd, 0x8f, 0x40, 0xeb, 0x86, 0xb7, 0x7b, 0x0b, 0xf0, 0x95, 0x21, 0x22, 0x5c, 0x6b, 0x4e, 0x82,
		0x54, 0xd6, 0x65, 0x93, 0xce, 0x60, 0xb2, 0x1c, 0x73, 0x56, 0xc0, 0x14, 0xa7, 0x8c, 0xf1, 0xdc,
		0x12, 0x75, 0xca, 0x1f, 0x3b, 0xbe, 0xe4, 0xd1, 0x42, 0x3d, 0xd4, 0x30, 0xa3, 0x3c, 0xb6, 0x26,
		0x6f, 0xbf, 0x0e, 0xda, 0x46, 0x69, 0x07, 0x57, 0x27, 0xf2, 0x1d, 0x9b, 0xbc, 0x94, 0x43, 0x03,
		0xf8, 0x11, 0xc7, 0xf6, 0x90, 0xef, 0x3e, 0xe7, 0x06, 0xc3, 0xd5, 0x2f, 0xc8, 0x66, 0x1e, 0xd7,
		0x08, 0xe8, 0xea, 0xde, 0x80, 0x52, 0xee, 0xf7, 0x84, 0xaa, 0x72, 0xac, 0x35, 0x4d, 0x6a, 0x2a,
		0x96, 0x1a, 0xd2, 0x71, 0x5a, 0x15, 0x49, 0x74, 0x4b, 0x9f, 0xd0, 0x5e, 0x04, 0x18, 0xa4, 0xec,
		0xc2, 0xe0, 0x41, 0x6e, 0x0f, 0x51, 0xcb, 0xcc, 0x24, 0x91, 0xaf, 0x50, 0xa1, 0xf4, 0x70, 0x39,
		0x99, 0x7c, 0x3a, 0x85, 0x23, 0xb8, 0xb4, 0x7a, 0xfc, 0x02, 0x36, 0x5b, 0x25, 0x55, 0x97, 0x31,
		0x2d, 0x5d, 0xfa, 0x98, 0xe3, 0x8a, 0x92, 0xae, 0x05, 0xdf, 0x29, 0x10, 0x67, 0x6c, 0xba, 0xc9,
		0xd3, 0x00, 0xe6, 0xcf, 0xe1, 0x9e, 0xa8, 0x2c, 0x63, 0x16, 0x01, 0x3f, 0x58, 0xe2, 0x89, 0xa9,
		0x0d, 0x38, 0x34, 0x1b, 0xab, 0x33, 0xff, 0xb0, 0xbb, 0x48, 0x0c, 0x5f, 0xb9, 0xb1, 0xcd, 0x2e,
		0xc5, 0xf3, 0xdb, 0x47, 0xe5, 0xa5, 0x9c, 0x77, 0x0a, 0xa6, 0x20, 0x68, 0xfe, 0x7f, 0xc1, 0xad };
	
	private Rc2() {
	}
	
    // Rc2 key schedule
    public int[] createWorkingKey(char[] key, int len, int bits)
    {
        // A 128-byte buffer: the key bytes first, then the bytes derived from them.
        char[] xkey = new char[128];
        
        // len must be 1..128, and key must hold at least len elements. A bits value of 0 means the
        // full 1024 effective bits.
        if (len <= 0 || len > 128)
        {
            throw new IllegalArgumentException();
        }
        
        if (bits > 1024)
        {
            throw new IllegalArgumentException();
        }
        
        if (bits == 0)
        {
            bits = 1024;
        }
                
        System.arraycopy(key, 0, xkey, 0, len);

        if (len < 128)
        {
            char x;
            int i = 0;
            int index = len;
            
            x = xkey[index - 1];
            do
            {
                // Since + binds tighter than &, the index is (x + xkey[i]) & 0xff. Each new byte
                // permutes the previous one plus the next earlier byte; with len 16, positions
                // 16..127 are filled.
                x = PERMUTE[x + xkey[i++] & 0xff];
                xkey[index++] = x;
            }
            while (index < 128);
        }
        
        // The effective key length in bytes, rounded up: 64 bits gives 8, 63 bits gives 8, and
        // 1024 bits gives 128.
        len = (bits + 7) >> 3;
        
        int i = 128 - len;
        // The mask keeps only the bits of the partial top byte. For 63 bits, 7 & -63 is 1, so the
        // mask is 0x7f; for 64 bits it is 0, so the mask is 0xff.
        char x = PERMUTE[xkey[i] & (255 >> (7 & -bits))];
        xkey[i] = x;

        // Walks down from 127 - len to 0, rebuilding each byte from its successor XOR the byte len
        // positions further on. With len 128 the loop does not run.
        while (i-- != 0)
        {
            x = PERMUTE[x ^ xkey[i + len]];
            xkey[i] = x;
        }


        // copy to the key schedule
        int[] result = new int[64];
        i = 63;

        do
        {
          // Pairs the bytes little-endian: word i is xkey[2i] + 256 * xkey[2i+1], and the char
          // cast keeps 16 bits.
          result[i] = (char)(xkey[2*i] + xkey[2*i+1] * 256);
        }
        while (i-- != 0);
        
        return result;
    }

    /**
     * Undoes encrypt8bytes by running rounds 15 down to 0, each one subtracting the subkeys that
     * encryption added.
     */
    public char[] decrypt8bytes(int[] xkey, char[] cipher) {
		char[] plain = new char[8];
		
        int x76 = (cipher[7] << 8) + cipher[6];
        int x54 = (cipher[5] << 8) + cipher[4];
        int x32 = (cipher[3] << 8) + cipher[2];
        int x10 = (cipher[1] << 8) + cipher[0];

        int i = 15;
        do{
            // Masked to 16 bits before the right rotation, because earlier subtractions can leave
            // negative values or bits above 16. The shifts by 11/5, 13/3, 14/2 and 15/1 rotate
            // right by 5, 3, 2 and 1.
            x76 =x76 & 0xffff;
            x76 = (x76 << 11) + (x76 >> 5);
            x76 -= (x10 & ~x54) + (x32 & x54) + xkey[4*i+3];
            
            x54 =x54 & 0xffff;
            x54 = (x54 << 13) + (x54 >> 3);
            x54 -= (x76 & ~x32) + (x10 & x32) + xkey[4*i+2];
            
            x32 =x32 & 0xffff;
            x32 = (x32 << 14) + (x32 >> 2);
            x32 -= (x54 & ~x10) + (x76 & x10) + xkey[4*i+1];
            
            x10 =x10 & 0xffff;
            x10 = (x10 << 15) + (x10 >> 1);
            x10 -= (x32 & ~x76) + (x54 & x76) + xkey[4*i+0];

            // The reverse mash runs after rounds 11 and 5. Together with the descending order,
            // this mirrors encryption's mash after rounds 4 and 10.
            if (i == 5 || i == 11) {
            	x76 -= xkey[x54 & 63];
            	x54 -= xkey[x32 & 63];
            	x32 -= xkey[x10 & 63];
            	x10 -= xkey[x76 & 63];
            }
        } while(i--!=0);

        plain[0] = toChar(x10);
        plain[1] = toChar(x10 >> 8);
 		plain[2] = toChar(x32);
 		plain[3] = toChar(x32 >> 8);
		plain[4] = toChar(x54);
		plain[5] = toChar(x54 >> 8);
		plain[6] = toChar(x76);
		plain[7] = toChar(x76 >> 8);

		return plain;
    }
    
    public char[] encrypt8bytes(int[] xkey, char[] plain) {
		char[] cipher = new char[8];
		
		// Each pair of bytes forms one little-endian 16-bit word.
		int x76 = (plain[7] << 8) + plain[6];
        int x54 = (plain[5] << 8) + plain[4];
        int x32 = (plain[3] << 8) + plain[2];
        int x10 = (plain[1] << 8) + plain[0];

        for(int i=0 ; i<16 ; i++) {
            x10 += (x32 & ~x76) + (x54 & x76) + xkey[4*i+0];
            // A rotate left by 1 within 16 bits. Bits above 16 are never cleared here, but they
            // never reach the low 16 bits, and toChar extracts only the low bytes.
            x10 = (x10 << 1) + ((x10 >> 15) & 1);
            
            x32 +=(x54 & ~x10) + (x76 & x10) + xkey[4*i+1];
            x32 = (x32 << 2) + ((x32 >> 14) & 3);
            
            x54 +=(x76 & ~x32) + (x10 & x32) + xkey[4*i+2];
            x54 = (x54 << 3) + ((x54 >> 13) & 7);
            
            x76 += (x10 & ~x54) + (x32 & x54) + xkey[4*i+3];
            x76 = (x76 << 5) + ((x76 >> 11) & 31);
            
            // Mashing after rounds 4 and 10 splits the 16 rounds into groups of 5, 6 and 5.
            if (i == 4 || i == 10) {
            	x10 += xkey[x76 & 63];
            	x32 += xkey[x10 & 63];
            	x54 += xkey[x32 & 63];
            	x76 += xkey[x54 & 63];
            }
        }
        
		cipher[0] = toChar(x10);
		cipher[1] = toChar(x10 >> 8);
 		cipher[2] = toChar(x32);
 		cipher[3] = toChar(x32 >> 8);
		cipher[4] = toChar(x54);
		cipher[5] = toChar(x54 >> 8);
		cipher[6] = toChar(x76);
		cipher[7] = toChar(x76 >> 8);

		return cipher;
    }
	
	private char toChar(int anInt) {
		// Keeps the low 8 bits, so a value of 0x1234 gives 0x34.
		return (char)(anInt&0xff);
	}
}
