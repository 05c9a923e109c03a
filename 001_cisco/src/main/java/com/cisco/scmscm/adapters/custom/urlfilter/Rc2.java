package com.cisco.scmscm.adapters.custom.urlfilter;

public class Rc2 {

	private static final Rc2 INSTANCE= new Rc2();
	
	public static Rc2 getInstance() {
		return INSTANCE;
	}
	
	private static final char[] PERMUTE = {};
	
	private Rc2() {
	}
	
    // Rc2 key schedule
    public int[] createWorkingKey(char[] key, int len, int bits)
    {
        char[] xkey = new char[128];
        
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
                x = PERMUTE[x + xkey[i++] & 0xff];
                xkey[index++] = x;
            }
            while (index < 128);
        }
        
        len = (bits + 7) >> 3;
        
        int i = 128 - len;
        char x = PERMUTE[xkey[i] & (255 >> (7 & -bits))];
        xkey[i] = x;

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
          result[i] = (char)(xkey[2*i] + xkey[2*i+1] * 256);
        }
        while (i-- != 0);
        
        return result;
    }

    public char[] decrypt8bytes(int[] xkey, char[] cipher) {
		char[] plain = new char[8];
		
        int x76 = (cipher[7] << 8) + cipher[6];
        int x54 = (cipher[5] << 8) + cipher[4];
        int x32 = (cipher[3] << 8) + cipher[2];
        int x10 = (cipher[1] << 8) + cipher[0];

        int i = 15;
        do{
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
		
		int x76 = (plain[7] << 8) + plain[6];
        int x54 = (plain[5] << 8) + plain[4];
        int x32 = (plain[3] << 8) + plain[2];
        int x10 = (plain[1] << 8) + plain[0];

        for(int i=0 ; i<16 ; i++) {
            x10 += (x32 & ~x76) + (x54 & x76) + xkey[4*i+0];
            x10 = (x10 << 1) + ((x10 >> 15) & 1);
            
            x32 +=(x54 & ~x10) + (x76 & x10) + xkey[4*i+1];
            x32 = (x32 << 2) + ((x32 >> 14) & 3);
            
            x54 +=(x76 & ~x32) + (x10 & x32) + xkey[4*i+2];
            x54 = (x54 << 3) + ((x54 >> 13) & 7);
            
            x76 += (x10 & ~x54) + (x32 & x54) + xkey[4*i+3];
            x76 = (x76 << 5) + ((x76 >> 11) & 31);
            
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
		return (char)(anInt&0xff);
	}
}
