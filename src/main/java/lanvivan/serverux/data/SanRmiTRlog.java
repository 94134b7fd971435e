package lanvivan.serverux.data;

/**
 * Trace log: one line on standard output a trace number.
 */
public class SanRmiTRlog {
	public static void outputTRlog( int VARnTRno ){
		System.out.println( "[SanRmiTRlog] " + VARnTRno );
	}

	public static void outputTRlog( int VARnTRno, String VARparam ){
		System.out.println( "[SanRmiTRlog] " + VARnTRno + " " + VARparam );
	}
}
