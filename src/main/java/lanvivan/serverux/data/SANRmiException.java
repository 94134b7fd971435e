package lanvivan.serverux.data;

/**
 * Error of the server's own logic, as opposed to a RemoteException of the transport.
 */
public class SANRmiException extends Exception {
}
