package lanvivan.serverux.data;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

/**
 * The server's remote control object, bound under SanRmiMultiDKCUtility.makeLookupPath.
 */
public interface RmiControlObj extends Remote {
	// サーバの現在時刻
	Date getTime() throws RemoteException, SANRmiException;
}
