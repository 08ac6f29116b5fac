/*
 * Handed to Mobile.newSession and Session(Config, Tun, ...); Mobile.proxyTun implements it with
 * native methods.
 */
package wang.switchy.hin2n.gomobile.mobile;

public interface Tun {

    String name();

    long read(byte[] p) throws Exception;

    long write(byte[] p) throws Exception;

    void close() throws Exception;

}
