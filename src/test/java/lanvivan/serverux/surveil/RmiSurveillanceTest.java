/*
 * Runs the watchdog as a separate java process and judges it only by its console log and exit
 * code. Each test writes the env files, and sometimes a port file, into a fresh run directory. It
 * may also start a server process or an in-process registry before waiting for the watchdog to
 * exit. The tests expect exit code 4 for unreadable env files, 6 for a zero timer, 2 when a remote
 * call fails, and 0 when the call timeout is reached.
 */
package lanvivan.serverux.surveil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs RmiSurveillance as its users do: a child java process whose working directory is run/bin,
 * with the env files under the literal backslash names that its Windows paths give on Linux.
 */
public class RmiSurveillanceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<Process> processes = new ArrayList<>();
	private File run;
	private File bin;

	@Before
	public void setUp() {
		run = new File( tmp.getRoot(), "run" );
		bin = new File( run, "bin" );
		assertTrue( bin.mkdirs() );
	}

	@After
	public void tearDown() {
		// The server process never exits by itself, so without this it would outlive the test and
		// keep holding its port.
		processes.forEach( Process::destroyForcibly );
	}

	private void writeEnv( String envCsv, String rmiEnvCsv ) throws IOException {
		Files.writeString( new File( run, "bin\\..\\..\\san\\cgi-bin\\Utility\\CSV\\env.csv" ).toPath(), envCsv );
		Files.writeString( new File( run, "bin\\..\\..\\san\\htdocs\\san\\env\\rmienv.csv" ).toPath(), rmiEnvCsv );
	}

	private void writePort( int port ) throws IOException {
		// Without this file the watchdog falls back to port 11099, as the default-port test
		// expects.
		Files.writeString( new File( bin, RmiSurveillance.EXE_PROPERTY ).toPath(),
				"com.hitachi.lanvivan.registry.privateport=" + port + "\n" );
	}

	private Process java( File out, String... args ) throws IOException {
		// Reuses the test's JVM and classpath so the child can load both the watchdog and the
		// server class.
		List<String> cmd = new ArrayList<>( List.of( System.getProperty( "java.home" ) + "/bin/java",
				"-cp", System.getProperty( "java.class.path" ) ) );
		cmd.addAll( List.of( args ) );
		// Stderr goes into the same log so that exception names printed there can be found by the
		// assertions.
		Process p = new ProcessBuilder( cmd ).directory( bin ).redirectErrorStream( true ).redirectOutput( out ).start();
		processes.add( p );
		return p;
	}

	private File out( String name ) {
		return new File( tmp.getRoot(), name + ".log" );
	}

	private Process watchdog() throws IOException {
		return java( out( "watchdog" ), RmiSurveillance.class.getName() );
	}

	private String output( String name ) throws IOException {
		return Files.readString( out( name ).toPath() );
	}

	private void awaitOutput( String name, String text ) throws Exception {
		// Checks every 100 ms for at most 300 rounds, about 30 seconds, before the assertion below
		// reports the log.
		for( int i = 0; i < 300 && !output( name ).contains( text ); ++i ){
			Thread.sleep( 100 );
		}
		assertTrue( "no \"" + text + "\" in:\n" + output( name ), output( name ).contains( text ) );
	}

	private int exitCode( Process p, int seconds ) throws Exception {
		if( !p.waitFor( seconds, TimeUnit.SECONDS ) ){
			fail( "still running:\n" + output( "watchdog" ) );
		}
		return p.exitValue();
	}

	private static int freePort() throws IOException {
		// Port 0 asks the system for an unused port, which is closed again so the child process
		// can bind it.
		try( ServerSocket s = new ServerSocket( 0 ) ){
			return s.getLocalPort();
		}
	}

	@Test
	public void envFilesMissingOrTimerAbsentEndTheWatchdog() throws Exception {
		// No env files exist yet, so reading them fails and the watchdog exits with 4.
		assertEquals( 4, exitCode( watchdog(), 20 ) );
		assertTrue( output( "watchdog" ).contains( "GetRmiException" ) );

		// Only a timeout is given, so the missing timer key reads as 0.
		writeEnv( "SurveillanceTimeOut,5\n", "" );
		assertEquals( 6, exitCode( watchdog(), 20 ) );
		assertTrue( output( "watchdog" ).contains( "Error timer is 0." ) );
	}

	@Test
	public void heartbeatFollowsTheServerUntilItGoesAway() throws Exception {
		int port = freePort();
		writePort( port );
		// The second file's timer of 1 overrides the 7 in the first, so the log below shows a poll
		// interval of 1.
		writeEnv( "SurveillanceTimer,7\nSurveillanceTimeOut,5\n", "SurveillanceTimer,1\n" );
		Process server = java( out( "server" ), "RmiControlServer", String.valueOf( port ) );
		awaitOutput( "server", "bound at" );
		Process watchdog = watchdog();
		awaitOutput( "watchdog", "Success lookup" );
		// Leaves time for polls at one-second intervals before the server is killed.
		Thread.sleep( 2500 );
		server.destroy();

		assertEquals( 2, exitCode( watchdog, 20 ) );
		String log = output( "watchdog" );
		assertTrue( log, log.contains( "Polinng = 1" ) && log.contains( "TimeOut = 5" ) );
		assertTrue( log, log.contains( "lookup() strRmiObjURL:rmi://localhost:" + port + "/" ) );
		assertTrue( log, log.contains( "RemoteCall Error. RmiSurveillance die." ) );
	}

	@Test
	public void nothingListeningOnTheDefaultPortIsFatal() throws Exception {
		new ServerSocket( 11099 ).close(); // fails here if something else holds the default port
		writeEnv( "SurveillanceTimer,1\nSurveillanceTimeOut,5\n", "" );

		assertEquals( 2, exitCode( watchdog(), 40 ) );
		String log = output( "watchdog" );
		assertTrue( log, log.contains( "[SanRmiTRlog] 1" ) && log.contains( "[SanRmiTRlog] 2 11099" ) );
		assertTrue( log, log.contains( "Default port used:11099" ) );
		assertTrue( log, log.contains( "java.rmi.ConnectException" ) );
		assertFalse( log, log.contains( "Success lookup" ) );
	}

	@Test
	public void unboundNameIsRetriedUntilTheCallTimesOut() throws Exception {
		int port = freePort();
		Registry registry = LocateRegistry.createRegistry( port );
		try{
			writePort( port );
			writeEnv( "SurveillanceTimer,1\nSurveillanceTimeOut,2\n", "" );

			// Lookups keep failing with NotBoundException until the 2-second call timeout ends the
			// watchdog with code 0.
			assertEquals( 0, exitCode( watchdog(), 40 ) );
			String log = output( "watchdog" );
			assertTrue( log, log.contains( "java.rmi.NotBoundException" ) && log.contains( "Error retry RemoteCall" ) );
			assertTrue( log, log.contains( "Calling TimeOut." ) );
			assertFalse( log, log.contains( "Success lookup" ) );
		}finally{
			// Releases the port so the registry does not linger into later tests.
			UnicastRemoteObject.unexportObject( registry, true );
		}
	}
}
