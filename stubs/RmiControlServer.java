// Stand-in for the server whose remote control object the watchdog RmiSurveillance watches: it only
// makes an RMI registry on this machine and binds an RmiControlObj that answers the current time.
// Usage: java -cp target/classes:target/test-classes RmiControlServer [port]  (default 11099)
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;

import lanvivan.serverux.data.RmiControlObj;
import lanvivan.serverux.data.SanRmiMultiDKCUtility;

public class RmiControlServer implements RmiControlObj {
	// Held here so neither is collected; the exported object keeps the JVM running until killed.
	static Registry registry;
	static RmiControlServer server = new RmiControlServer();

	public Date getTime(){
		return new Date();
	}

	public static void main( String[] args ) throws Exception {
		String port = ( 0 < args.length ) ? args[0] : "11099";
		registry = LocateRegistry.createRegistry( Integer.parseInt( port ) );
		String path = SanRmiMultiDKCUtility.makeLookupPath( "rmi://localhost:" + port + "/" );
		Naming.rebind( path, UnicastRemoteObject.exportObject( server, 0 ) );
		System.out.println( "RmiControlServer bound at " + path );
	}
}
