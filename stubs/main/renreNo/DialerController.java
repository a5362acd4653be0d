// Stand-in for the Xray wrapper's callback interface (gomobile binding renreNo): the engine hands
// each socket it opens to protectFd so it bypasses the VPN.
package renreNo;

public interface DialerController {
    boolean protectFd(long fd);
}
