package lanvivan.serverux.data;

public class SanRmiMultiDKCUtility {
	// RmiControlObjの登録名
	static final String RMI_CONTROL_NAME = "RmiControlObj";

	/**
	 * Returns the registry URL, e.g. "rmi://localhost:11099/", followed by the name the control
	 * object is bound under.
	 */
	public static String makeLookupPath( String VARregistryUrl ){
		// No separator is added, so the registry URL must end in a slash.
		return VARregistryUrl + RMI_CONTROL_NAME;
	}
}
