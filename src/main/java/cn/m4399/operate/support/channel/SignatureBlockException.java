/*
 * Unchecked error for signing block reads; ChannelReader catches it separately.
 */
package cn.m4399.operate.support.channel;

class SignatureBlockException extends RuntimeException {
    SignatureBlockException(String msg) {
        super(msg);
    }

    SignatureBlockException(Throwable cause) {
        super(cause);
    }
}
