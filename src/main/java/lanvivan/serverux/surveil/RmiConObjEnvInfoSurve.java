/*
 * Builds the surveillance process's environment-info object by passing the parent constructor two
 * CSV paths, each resolved against the JVM working directory read once at class load.
 */
package lanvivan.serverux.surveil;

import java.rmi.RemoteException;

import lanvivan.serverux.data.GetRmiException;
import lanvivan.serverux.data.RmiConObjEnvInfo;

public class RmiConObjEnvInfoSurve extends RmiConObjEnvInfo {
	static final String fileName = "\\..\\..\\san\\cgi-bin\\Utility\\CSV\\env.csv";
	static final String fileName2 = "\\..\\..\\san\\htdocs\\san\\env\\rmienv.csv";
	static final String  userdir = System.getProperty("user.dir");
	public RmiConObjEnvInfoSurve() throws RemoteException, GetRmiException {
		super(userdir + fileName, userdir + fileName2);
	}
}
