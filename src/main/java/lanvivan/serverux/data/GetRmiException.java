package lanvivan.serverux.data;

/**
 * Thrown when an env file can't be read.
 */
public class GetRmiException extends Exception {
	/**
	 * Keeps the IOException as cause so its trace survives.
	 */
	public GetRmiException( String VARmessage, Throwable VARcause ){
		super( VARmessage, VARcause );
	}
}
