/*
 * Passed to every session factory; protect takes an int file descriptor and returns a boolean.
 */
package wang.switchy.hin2n.gomobile.mobile;

public interface SocketProtector {

    boolean protect(int fd);
}
