/*
 * Checks that an RMI control object stays reachable. A daemon worker thread looks the object up,
 * then calls its getTime method at a fixed polling interval. The main thread watches the shared
 * Calling flag once a second and gives up when a single call stays in progress longer than the
 * timeout. Each failure is mapped to an action by matching it against an ordered table of
 * exception classes. Each fatal path ends the process with its own exit code.
 */
package lanvivan.serverux.surveil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import lanvivan.serverux.data.Logout;
import lanvivan.serverux.data.RmiControlObj;
import lanvivan.serverux.data.SANRmiException;
import lanvivan.serverux.data.SanRmiMultiDKCUtility;
import lanvivan.serverux.data.SanRmiTRlog;

public class RmiSurveillance extends Thread {

	// タイムアウト値 ENV.CSVの値を使用.
	protected int nTimeOut;

	// ポーリング間隔 ENV.CSVの値を使用.
	protected int nPollingTime;

	// 初期待ち時間
	protected int nInitWait;

	// RMIオブジェクトのURL
	protected String strRmiObjURL;

	// RMIオブジェクト
	protected RmiControlObj rmicontrol;

	static Logout log;

	/**
	 * This value is in seconds: 30 * 60 = 1800.
	 */
	static final int nTIMEOUT_DEF = 30 /*sec*/ *60;
	static final int nPOLLING_DEF = 10;
	static final int nINITWATE = 10;

	/**
	 * These are the action codes returned by checkNextAction: nOK carries on silently, nRETRY logs
	 * and carries on, and nAPPEND ends the process.
	 */
	static final int nOK = 0;
	static final int nRETRY = 1;
	static final int nAPPEND = 2;

	static final String EXE_PROPERTY = "..\\..\\..\\..\\supervisor\\dkcman\\cnf\\env.properties";

	//ログメソッド
	static synchronized void logwrite( String VARwriteString ){
		System.out.println( "[RmiSurveillance]** " + VARwriteString );
	}

	//待ち合わせ、タイムアウト用の呼び出し状態
	class Calling {
		public static final int nNORMAL = 0;
		public static final int nCALLING = 1;
		/**
		 * The worker writes this flag and the main thread reads it, so every access goes through
		 * the synchronized get and set.
		 */
		private int stat = nNORMAL;
		public Calling(){
		}
		public synchronized int get(){
			return stat;
		}
		public synchronized void set( int i ){
			stat = i;
		}
	}

	protected Calling calling = null;

	class ExceptAct {
		String strClass;
		int nAct;
		Class cls;
		/**
		 * Class.forName runs here, so an unloadable class name makes initException, and therefore
		 * the constructor, throw ClassNotFoundException; main turns that into exit code 4.
		 */
		public ExceptAct( String VARstrClass, int VARnAct ) throws ClassNotFoundException{
			strClass = VARstrClass;
			nAct = VARnAct;
			cls = Class.forName( strClass );
		}
	}
	protected Vector excpactlist;
	/**
	 * The order of entries matters because the first matching entry wins. ConnectException is a
	 * RemoteException and maps to nAPPEND. NotBoundException and MalformedURLException are not
	 * listed, so they fall through to the last java.lang.Exception entry and map to nRETRY.
	 */
	void initException() throws ClassNotFoundException{
		excpactlist = new Vector();
		excpactlist.add( new ExceptAct( "java.rmi.AccessException", nRETRY ) );
		excpactlist.add( new ExceptAct( "java.rmi.ConnectException", nAPPEND ) );
		excpactlist.add( new ExceptAct( "java.rmi.ConnectIOException", nRETRY ) );
		excpactlist.add( new ExceptAct( "java.rmi.server.ExportException", nAPPEND ) );
		excpactlist.add( new ExceptAct( "javax.transaction.InvalidTransactionException", nAPPEND ) );
		excpactlist.add( new ExceptAct( "java.rmi.MarshalException", nAPPEND ) );
		excpactlist.add( new ExceptAct( "java.rmi.NoSuchObjectException", nAPPEND ) );
		excpactlist.add( new ExceptAct( "java.rmi.ServerError", nAPPEND ) );
		excpactlist.add( new ExceptAct( "java.rmi.ServerException", nAPPEND ) );
		excpactlist.add( new ExceptAct( "java.rmi.StubNotFoundException", nRETRY ) );
		excpactlist.add( new ExceptAct( "javax.transaction.TransactionRequiredException", nAPPEND ) );
		excpactlist.add( new ExceptAct( "javax.transaction.TransactionRolledbackException", nAPPEND ) );
		excpactlist.add( new ExceptAct( "java.rmi.UnexpectedException", nRETRY ) );
		excpactlist.add( new ExceptAct( "java.rmi.UnknownHostException", nRETRY ) );
		excpactlist.add( new ExceptAct( "java.rmi.UnmarshalException", nRETRY ) );
		excpactlist.add( new ExceptAct( "java.lang.Exception", nRETRY ) );
	}

	protected RmiSurveillance( final int interval , final int timeout ) throws ClassNotFoundException{
		logwrite( "RmiSurveillance() start" );
		
		initException();
		
		nTimeOut = timeout;
		nPollingTime = interval;
		
		logwrite( "TimeOut = " + nTimeOut );
		logwrite( "Polinng = " + nPollingTime );
		
		// A zero in either timer ends the process with code 6 before any lookup is attempted.
		if( ( 0 == nTimeOut ) || ( 0 == nPollingTime ) )
		{
			logwrite( "Error timer is 0." );
			System.exit(6);
		}
		
		nInitWait = nINITWATE;
		rmicontrol = null;
		calling = new Calling();

		
		// プロパティ、ポートNOを取得
		Properties prop = new Properties();
		InputStream is = null;
		try{
			is = new FileInputStream( new File( EXE_PROPERTY ) );
			prop.load( is );
		}catch( Exception ex ){
			System.out.println( "RmiSurveillance() :property file Error" );
			ex.printStackTrace( System.out );
			//トレースログ処理
			SanRmiTRlog.outputTRlog(1);
		}finally{
			if( null != is ){
				try{ is.close(); } catch( Exception _ex ){}
			}
		}
		String port = prop.getProperty( "com.hitachi.lanvivan.registry.privateport" );

		// ファイルから取れなければデフォルト値
		if (port == null) {
			port = "11099";
			logwrite("Default port used:" + port);
			//トレースログ処理
			SanRmiTRlog.outputTRlog(2, port);
		}
		
		strRmiObjURL = SanRmiMultiDKCUtility.makeLookupPath( "rmi://"+"localhost"+":" + port +"/");
		logwrite( "RmiSurveillance() end" );
	}
	
	/**
	 * The flag is set to nCALLING before the blocking lookup and is set back to nNORMAL only on
	 * success. If lookups keep failing, the flag stays set and main's timeout ends the retries
	 * after nTimeOut seconds.
	 */
	private int lookup() throws InterruptedException{
		int nact = nOK;
		try{
			calling.set( Calling.nCALLING );
			logwrite( "RmiSurveillance.lookup() start" );
			logwrite( "lookup() strRmiObjURL:" + strRmiObjURL );
			rmicontrol = (RmiControlObj) Naming.lookup(strRmiObjURL);
			logwrite( "RmiSurveillance.lookup() end" );
			calling.set( Calling.nNORMAL );
		} catch (NotBoundException ex) {
			nact = checkNextAction( ex );
		
		} catch (AccessException ex) {
			nact = checkNextAction( ex );
		
		} catch (RemoteException ex) {
			nact = checkNextAction( ex );
		
		} catch (MalformedURLException ex) {
			nact = checkNextAction( ex );
		
		}
		return nact;
	}
	
	private int remoteCall() throws InterruptedException{
		int nact = nOK;
		try{
			calling.set( Calling.nCALLING );
			// getTime serves only as a liveness probe; its result is ignored.
			rmicontrol.getTime();
			calling.set( Calling.nNORMAL );
		}catch( RemoteException e ){
			nact = checkNextAction( e );
		}catch( SANRmiException e ){
			nact = checkNextAction( e );
		}
		return nact;	
	}

	public void run(){
		
		logwrite( "RmiSurveillance.run() start" );
		int nact = nOK;
		try{
			// Times are held in seconds, so the worker waits 10 * 1000 = 10000 ms before the first
			// lookup.
			sleep( nInitWait * 1000 );
			//リトライ対象の間はlookupを繰り返す
			do{
				nact = lookup();
				NextAction( nact );
				sleep( nPollingTime * 1000 );
			}while( nRETRY == nact );
			
			logwrite( "Success lookup" );
			
			// Each cycle sleeps first and then probes, so the first getTime call comes one polling
			// interval after the lookup succeeds.
			while( nAPPEND != nact ){
				sleep( nPollingTime * 1000 );
				nact = remoteCall();
				NextAction( nact );
			}
		}catch( Exception e ){
			//想定外
			e.printStackTrace( System.out );
			System.exit(1);
		}
		rmicontrol = null;
		logwrite( "RmiSurveillance.run() end" );
	}
	
	/**
	 * nOK does nothing, nRETRY only logs, nAPPEND exits with code 2, and any other value exits
	 * with code 3.
	 */
	private void NextAction( int nact ){
		if( nact != nOK ){
			if( nact == nRETRY ){
				logwrite( "Error retry RemoteCall" );
			}else if( nact == nAPPEND ){
				//アクションが異常の場合終了
				logwrite( "RemoteCall Error. RmiSurveillance die." );		
				System.exit(2);
			}else{
				logwrite( "Internal Error. RmiSurveillance die." );
				System.exit(3);
			}
		}
	}
	
	/**
	 * checkNextAction returns the action of the first table entry whose class matches e. It falls
	 * back to nOK only if no entry matches.
	 */
	private int checkNextAction( Exception e ){
		int nact = nOK;
		logwrite( e.toString() );
		e.printStackTrace(System.out);
		for( int i=0; i<excpactlist.size(); ++i ){
			ExceptAct ea = (ExceptAct) excpactlist.get(i);
			if( ea.cls.isInstance( e ) ){
				nact = ea.nAct;
				break;
			}
		}
		
		logwrite( "Actions is " + nact );
		return nact;
	}
	
	public static void main(String[] args) {

		RmiSurveillance rmisur = null;

		logwrite( "RmiSurveillance.main() start" );
		try{
			//ENVから定数を取得
			RmiConObjEnvInfoSurve rmienv = new RmiConObjEnvInfoSurve();
			// The survey timer becomes the polling interval and the survey timeout becomes the
			// call timeout, in that order.
			rmisur = new RmiSurveillance( rmienv.getSurveillanceTimer(), rmienv.getSurveillanceTimeOut() );
			rmienv = null;
		}catch( Exception e ){
			e.printStackTrace( System.out );
			//異常終了
			System.exit(4);
		}
		
		// As a daemon, the worker does not keep the JVM alive after main returns.
		rmisur.setDaemon( true );
		rmisur.start();
		
		try{
			//メインポーリングループ
			while( true ){
				// time counts the seconds spent in the current call, and next sets when a progress
				// line is logged. With nTimeOut 1800, lines are logged at 11 s, 101 s and 1001 s,
				// and the wait breaks at 1801 s.
				int time = 0;
				int next = 10;
				while( Calling.nNORMAL != rmisur.calling.get() ){
					//1秒ごとに回す。
					sleep( 1000 );
					//呼び出し中のタイムアウト検証
					++time;
					if( next < time ){
						logwrite( "Calling waiting. " + next + "sec" );
						next *= 10;
					}
					if( rmisur.nTimeOut < time ){
						logwrite( "Calling TimeOut." );
						break;
					}
					
				}
				//タイムアウト時はポーリングループを抜ける
				if( rmisur.nTimeOut < time ){
					break;
				}
				//メインポーリングループがsleep spinにはならないように回す。
				sleep( 1000 );
			}//ポーリングループ
		}catch( Exception e ){
			e.printStackTrace( System.out );
			//異常終了
			System.exit(5);
		}
		
		logwrite( "RmiSurveillance.main() end" );
	}
}
