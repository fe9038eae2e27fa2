/*
 * Package-private constants: an integer seed, three integer flags, the key name "channel" and an
 * eight-byte array.
 */
package cn.m4399.operate;

class Constants {

    final static int SEED = 0x4399FFFF;

    final static int FLAG_ONE = 1;
    final static int FLAG_TWO = 2;
    final static int FLAG_THREE = 2;

    final static String CHANNEL_KEY = "channel";

    final static byte[] ENCODED_DATA = new byte[]{
            /* placeholder key */
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };
}
