package lanvivan.serverux.data;

/**
 * Trace log: writes one line on standard output for each trace number.
 */
public class SanRmiTRlog {
	public static void outputTRlog( int VARnTRno ){
		System.out.println( "[SanRmiTRlog] " + VARnTRno );
	}

	public static void outputTRlog( int VARnTRno, String VARparam ){
		// The parameter follows after one space, e.g. "[SanRmiTRlog] 2 11099".
		System.out.println( "[SanRmiTRlog] " + VARnTRno + " " + VARparam );
	}
}
