/*
 * Exposes the app's database files to an external connector service. It starts that service with
 * Intents that carry a key, an absolute database path and an open or close command, and uses chmod
 * so another process can reach the files. A single shared instance keeps a key-to-file map, filled
 * by successful registrations, which the key-based permission methods look up. Registration starts
 * the service first to confirm it is installed, then checks that the file exists, widens the modes
 * of the folder, the file and its -shm and -wal companions, and only then sends the open command.
 * Unregistering sends close and then narrows those modes again.
 */
package com.ralnevio.sqlmaid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The Connector-class allows registering Android databases with the SQLBride
 * Connector Service, so that they are accessible through the service under a
 * given key.
 *
 */
public class Connector {

	/**
	 * Extra names the service reads from each Intent: the key, the absolute database path and the
	 * command, which is one of the two values below.
	 */
	public static final String CONN_ID = "key";
	public static final String CONN_DB = "database";
	public static final String CONN_CMD = "command";
	
	public static final String CMD_OPEN = "open";
	public static final String CMD_CLOSE = "close";
	
	/**
	 * Action and package that address the service explicitly; if no installed component matches
	 * them, startService returns null.
	 */
	private static final String SERVICECLASS = "com.ralnevio.sqlbride.JDBCConnectorService";
	private static final String SERVICEPACKAGE = "com.ralnevio.sqlbride";
	private static final String LOGTAG = "ralnevio";
	private static final String DATABASEFOLDER = "databases";
	
	/*
	 * the singleton-pattern instance
	 */
	private static Connector INSTANCE = new Connector();
	
	/*
	 * the registered databases (used for granting/revoking permissions to the JDBC-sandbox)
	 */
	private Map<String, File> mRegisteredDatabases = new HashMap<>();

	/**
	 * Do not call this method. 
	 * Use {@link Connector#getInstance()} to grab an instance of the already-created Connector.
	 */
	private Connector(){}
	
	/**
	 * Returns the instance of the {@link Connector}. 
	 * No {@link Context} is needed to obtain it. 
	 * Regardless, creation of an instance is separate from
	 * invoking {@link #registerDatabase(Context, String, String, String)} to expose a database.
	 * The database cannot be exposed until an appropriate {@link Context} is provided.
	 * 
	 * @return a never {@code null} instance
	 */
	public static Connector getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers a database with the specified key with the SQLBride Connector Service.
	 * 
	 * @param context
	 *            the context to use, cannot be {@code null}
	 * @param key
	 *            the key under which to reference this database, cannot be {@code null}
	 * @param filename
	 *            the database-filename, must be present in the
	 *            databases-folder of the app's data directory, cannot be {@code null}
	 * 
	 * @return success or failure indicator
	 */
	public boolean registerDatabase(Context context, String key, String filename) {
		// Resolves the databases folder inside the app's data directory and passes its absolute
		// path on, so a bare file name is looked up there.
		File dbFolder = new File(context.getApplicationInfo().dataDir, DATABASEFOLDER);
		return registerDatabase(context, key, dbFolder.getAbsolutePath(), filename);
	}

	/**
	 * Unregisters a previously registered database that resides in the
	 * databases-folder of the app's data directory.
	 * 
	 * @param context
	 *            the context to use, cannot be {@code null}; it is needed to resolve
	 *            the internal storage path and to reach the service.
	 * @param key
	 *            the key under which this database was registered before, cannot be {@code null}
	 * @param filename
	 *            the database-filename of the registered database, cannot be {@code null}
	 *            
	 * @return success or failure indicator
	 */
	public boolean unregisterDatabase(Context context, String key, String filename) {
		// Builds the folder the same way as the matching register overload, so a file registered
		// by name is found again here.
		File dbFolder = new File(context.getApplicationInfo().dataDir, DATABASEFOLDER);
		return unregisterDatabase(context, key, dbFolder.getAbsolutePath(), filename);
	}
	
	/**
	 * Registers a database with the specified key with the SQLBride Connector Service.
	 * 
	 * @param context
	 *            the context to use, cannot be {@code null}
	 * @param key
	 *            the key under which to reference this database, cannot be {@code null}
	 * @param parentFolder
	 *            the folder on the device's file system in which the database file resides, cannot be {@code null}
	 * @param filename the database-filename, cannot be {@code null}, if the file with the specified name does not exist, the registration will fail
	 *            
	 * @return success or failure indicator
	 */
	public boolean registerDatabase(Context context, String key, String parentFolder, String filename) {

		// Any exception, including a SecurityException thrown by startService, is caught below and
		// reported only as a false return.
		try {
			// start the service (works if it is already started)
			Intent service = new Intent(SERVICECLASS).setPackage(SERVICEPACKAGE);
			// This first Intent has no extras, so it only launches the service; a null
			// ComponentName is how the code detects that the service is not installed.
			ComponentName cn = context.startService(service);

			if (cn == null) {
				Log.e(LOGTAG, "SQLBride Connector Service can not be found on this "
										+ "device. Database registration is not "
										+ "possible!");
				return false;
			}

			File dbFile = new File(parentFolder, filename);
			if (!dbFile.exists() || !dbFile.isFile()) {
				Log.e(LOGTAG, "The specified file " + dbFile.getAbsolutePath()
										+ " does not exist or is not a file. "
										+ "Please make sure the database file "
										+ "does exist before registering it with "
										+ "the SQLBride Connector Service!");
				return false;
			}

			// Permissions are widened before the open command so the service can reach the file
			// when it handles it; checkPermissions only logs its own failures, so registration
			// still goes on.
			checkPermissions(dbFile);

			// now send the database to the connector
			service = new Intent(SERVICECLASS).setPackage(SERVICEPACKAGE);
			service.putExtra(CONN_ID, key);
			service.putExtra(CONN_DB,
					dbFile.getAbsolutePath());
			service.putExtra(CONN_CMD, CMD_OPEN);
			// The result of this second call is not checked; success rests on the service having
			// been found by the first call.
			context.startService(service);
			
			// remember that we have registered this database for later use
			mRegisteredDatabases.put(key, dbFile);
			
			// The put above replaces any earlier file under the same key and runs only on this
			// path, so keys whose registration failed are unknown to the key-based permission
			// methods.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Unregisters a previously registered database and resets the permissions
	 * on its files.
	 * 
	 * @param context
	 *            the context to use, cannot be {@code null}, as it is needed to reach the service.
	 * @param key
	 *            the key under which this database was registered before
	 * @param parentFolder
	 *            the folder on the device's file-system in which the database file resides
	 * @param filename
	 *            the database-filename of the registered database
	 * 
	 * @return {@code true} if the service could be reached, {@code false} otherwise
	 */
	public boolean unregisterDatabase(Context context, String key, String parentFolder, String filename) {
		Intent service = new Intent(SERVICECLASS).setPackage(SERVICEPACKAGE);
		service.putExtra(CONN_ID, key);
		// Close carries only the key; the service is not told the path.
		service.putExtra(CONN_CMD, CMD_CLOSE);
		// The command is sent whether or not this key was ever registered; a null result only
		// means the service is not installed.
		ComponentName cn = context.startService(service);
		
		// The file is rebuilt from the arguments instead of read from the map, and the map entry
		// stays, so later key-based calls still find it.
		File file = new File(parentFolder, filename);
		
		// revoke permissions on the database file after the connection has been closed
		resetPermissions(file);
		
		// Reflects only whether the service was reached; failures while resetting permissions are
		// logged and do not change the result.
		return cn != null;
	}

	/**
	 * Sets the permissions on the specified database to make sure the JDBC 
	 * sandbox can access it. 
	 * Should be called each time after a database has been upgraded / changed on the Android side.
	 * 
	 * @param key
	 *            the key under which the database was registered
	 */
	public void checkPermissions(String key) {
		// An unknown key gives null here, and the call then does nothing.
		File f = mRegisteredDatabases.get(key);
		if (f != null) {
			checkPermissions(f);
		}
	}

	/**
	 * Resets the permissions on the specified database to make sure only us 
	 * (& root) are able to access it. 
	 * Should be called after the connection has been closed to secure it from future access 
	 * or each time the database has been upgraded/changed on the Android side.
	 * 
	 * @param key
	 *            the key under which the database was registered
	 */
	public void resetPermissions(String key) {
		File f = mRegisteredDatabases.get(key);
		if (f != null) {
			resetPermissions(f);
		}
	}

	/**
	 * Sets read/write permissions for everyone on the specified database file, its
	 * -shm and -wal files and its folder.
	 * Should be called each time after a database has been upgraded / changed on the Android side.
	 * 
	 * @param dbFile the database to update the permissions for
	 */
	protected void checkPermissions(File dbFile) {
		// The folder is changed before the files; a companion file that does not exist, such as
		// -wal when it has not been created, is skipped by setPermission.
		File folder = dbFile.getParentFile();
		try {
			// allow access to the data
			setPermission(folder, null, "777");
			setPermission(folder, dbFile.getName(), "0666");
			setPermission(folder, dbFile.getName() + "-shm", "0666");
			setPermission(folder, dbFile.getName() + "-wal", "0666");
		} catch (IOException | InterruptedException e) {
			// All four steps share one try, so the first failing call ends the sequence, later
			// files keep their old modes, and the error is only logged.
			Log.e(LOGTAG, Log.getStackTraceString(e));
		}
	}

	/**
	 * Resets the permissions of the specified database to make sure it is only accesible to us/root.
	 * Should be called after the connection has been closed to secure it from future access 
	 * or each time the database has been upgraded/changed on the Android side.
	 * 
	 * @param dbFile the database to reset the permissions for
	 */
	protected void resetPermissions(File dbFile) {
		File folder = dbFile.getParentFile();
		
		String filename = dbFile.getName();

		// Each step below has its own try, unlike checkPermissions, so one failure does not keep
		// the remaining files from being reset.
		try {
			// revoke access
			setPermission(folder, null, "771");
		} catch (Exception ex) {
			Log.w(LOGTAG, Log.getStackTraceString(ex));
		}
		
		try {
			setPermission(folder, filename, "0660");
		} catch (Exception ex) {
			Log.w(LOGTAG, Log.getStackTraceString(ex));
		}
		try {
			setPermission(folder, filename + "-shm", "0660");
		} catch (Exception ex) {
			Log.w(LOGTAG, Log.getStackTraceString(ex));
		}
		try {
			setPermission(folder, filename + "-wal", "0660");
		} catch (Exception ex) {
			Log.w(LOGTAG, Log.getStackTraceString(ex));
		}				
	}

	/*
	 * Sets the specified permission on the already existing file
	 * (or on the folder itself if filename is null)
	 */
	private void setPermission(File folder, String filename, String permission) throws IOException, InterruptedException {
		// A null filename selects the folder itself; otherwise the name is resolved inside the
		// folder.
		if (filename == null) {
			// folder permissions
			if (folder.exists() && folder.isDirectory()) {
				// waitFor blocks until chmod exits, so the mode is in place before the next step
				// or before the open command is sent; the exit code is ignored, so a refused chmod
				// goes unreported.
				Runtime.getRuntime().exec(new String[] {"chmod", permission, folder.getAbsolutePath()}).waitFor();
			}
		} else {
			File dest = new File(folder, filename);
			// Paths that are missing or of the wrong kind are skipped without any message.
			if (dest.exists() && dest.isFile()) {
				Runtime.getRuntime().exec(new String[] {"chmod", permission, dest.getAbsolutePath()}).waitFor();
			}
		}
	}
}
