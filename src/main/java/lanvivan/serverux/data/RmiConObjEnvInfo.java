package lanvivan.serverux.data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.Properties;

/**
 * Env values read from two CSV files of "key,value" lines; a value in the second file overrides
 * one in the first, and a key in neither gives 0.
 */
public class RmiConObjEnvInfo {
	private final Properties env = new Properties();

	public RmiConObjEnvInfo( String VARenvCsv, String VARrmiEnvCsv ) throws RemoteException, GetRmiException {
		read( VARenvCsv );
		read( VARrmiEnvCsv );
	}

	private void read( String VARfileName ) throws GetRmiException {
		try{
			// Keys and numbers are ASCII; ISO-8859-1 lets any other bytes through unchanged.
			for( String line : Files.readAllLines( Paths.get( VARfileName ), StandardCharsets.ISO_8859_1 ) ){
				// The limit of 2 splits only at the first comma, so a value may contain commas; a
				// line without a comma is skipped.
				String[] kv = line.split( ",", 2 );
				if( 2 == kv.length ){
					// A key repeated later, in this file or the next, replaces the earlier value.
					env.setProperty( kv[0].trim(), kv[1].trim() );
				}
			}
		}catch( IOException ex ){
			throw new GetRmiException( "env file Error: " + VARfileName, ex );
		}
	}

	private int getInt( String VARkey ){
		// A value that is not a plain integer, including an empty one from "Key,", throws
		// NumberFormatException.
		return Integer.parseInt( env.getProperty( VARkey, "0" ) );
	}

	// ポーリング間隔(秒)
	public int getSurveillanceTimer(){
		return getInt( "SurveillanceTimer" );
	}

	// 呼び出しタイムアウト(秒)
	public int getSurveillanceTimeOut(){
		return getInt( "SurveillanceTimeOut" );
	}
}
