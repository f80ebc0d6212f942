/*
 * Robolectric tests for the singleton Connector. They check that registering a database sends an
 * open command to a service and opens file permissions, and that unregistering sends a close
 * command and closes them again. Each test makes a WAL-mode database, calls the connector, then
 * reads the shadow application's queue of started services and the POSIX modes of the folder, the
 * file and its -shm and -wal files. checkPermissions and resetPermissions find the files through
 * the key that a database was registered under.
 */
package com.ralnevio.sqlmaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {

	/**
	 * Modes while registered: every user can read and write the files and list and enter the
	 * folder.
	 */
	private static final String OPEN_FOLDER = "rwxrwxrwx", OPEN_FILE = "rw-rw-rw-";
	/**
	 * Modes after closing: other users can still enter the folder but cannot list it, and have no
	 * access to the files.
	 */
	private static final String CLOSED_FOLDER = "rwxrwx--x", CLOSED_FILE = "rw-rw----";

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadow = Shadows.shadowOf(app);
	private final Connector connector = Connector.getInstance();

	/** a device without the connector service */
	private final Context noService = new ContextWrapper(app) {
		@Override
		public ComponentName startService(Intent service) {
			// The platform returns null when no service was found, and the tests expect the
			// connector to answer false.
			return null;
		}
	};

	/** leaves the database open in WAL mode, so that its -shm and -wal files are there */
	private static File withWal(SQLiteDatabase db) {
		// WAL has to be on before the first write, or the -shm and -wal files that hasModes reads
		// would not exist.
		db.enableWriteAheadLogging();
		db.execSQL("CREATE TABLE t (x INTEGER)");
		return new File(db.getPath());
	}

	private File appDatabase(String name) {
		return withWal(app.openOrCreateDatabase(name, Context.MODE_PRIVATE, null));
	}

	private static String mode(File f) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
	}

	/**
	 * A missing -shm or -wal file makes getPosixFilePermissions throw, so the test fails with an
	 * error instead of returning false.
	 */
	private static boolean hasModes(File db, String folder, String file) throws Exception {
		return mode(db.getParentFile()).equals(folder) && mode(db).equals(file)
				&& mode(new File(db.getPath() + "-shm")).equals(file)
				&& mode(new File(db.getPath() + "-wal")).equals(file);
	}

	private static void assertModes(File db, String folder, String file) throws Exception {
		assertTrue(db + " is not " + folder + "/" + file, hasModes(db, folder, file));
	}

	private void assertOpenIntent(String key, File db) {
		// Registration starts the service once with no command and then once with the open
		// command, and this reads both from the queue in that order.
		assertNull(shadow.getNextStartedService().getStringExtra(Connector.CONN_CMD));
		Intent open = shadow.getNextStartedService();
		assertEquals(key, open.getStringExtra(Connector.CONN_ID));
		assertEquals(db.getAbsolutePath(), open.getStringExtra(Connector.CONN_DB));
		assertEquals(Connector.CMD_OPEN, open.getStringExtra(Connector.CONN_CMD));
	}

	@Test
	public void registersDatabaseOfTheAppsDatabasesFolder() throws Exception {
		File db = appDatabase("app.db");

		assertTrue(connector.registerDatabase(app, "app", "app.db"));

		assertOpenIntent("app", db);
		assertModes(db, OPEN_FOLDER, OPEN_FILE);
	}

	@Test
	public void registersDatabaseOfAnyFolder() throws Exception {
		File folder = new File(app.getFilesDir(), "elsewhere");
		folder.mkdirs();
		File db = withWal(SQLiteDatabase.openOrCreateDatabase(new File(folder, "any.db"), null));

		assertTrue(connector.registerDatabase(app, "any", folder.getPath(), "any.db"));

		assertOpenIntent("any", db);
		assertModes(db, OPEN_FOLDER, OPEN_FILE);
	}

	@Test
	public void registrationFailsWithoutFileOrService() throws Exception {
		File db = appDatabase("app.db");
		String folder = db.getParent(), before = mode(db.getParentFile());

		assertFalse(connector.registerDatabase(app, "missing", folder, "missing.db"));
		assertFalse(connector.registerDatabase(app, "empty", folder, ""));
		// Intents may have been started, but none may carry a command, so neither failed call sent
		// an open.
		for (Intent started : shadow.getAllStartedServices()) {
			assertNull(started.getStringExtra(Connector.CONN_CMD));
		}

		assertFalse(connector.registerDatabase(noService, "none", "app.db"));
		// The two intents come from the two calls above. The noService call adds none, since its
		// startService never reaches the shadow.
		assertEquals(2, shadow.getAllStartedServices().size());
		// Failed registrations must leave the folder mode as it was.
		assertEquals(before, mode(db.getParentFile()));
	}

	@Test
	public void unregistersDatabase() throws Exception {
		File db = appDatabase("app.db");
		assertTrue(connector.registerDatabase(app, "app", "app.db"));
		assertModes(db, OPEN_FOLDER, OPEN_FILE);
		// Clearing the queue makes the next started service the close intent.
		shadow.clearStartedServices();

		assertTrue(connector.unregisterDatabase(app, "app", "app.db"));

		Intent close = shadow.getNextStartedService();
		assertEquals("app", close.getStringExtra(Connector.CONN_ID));
		assertEquals(Connector.CMD_CLOSE, close.getStringExtra(Connector.CONN_CMD));
		assertModes(db, CLOSED_FOLDER, CLOSED_FILE);

		// without the service the answer is false, and the permissions are revoked all the same
		connector.checkPermissions("app");
		assertModes(db, OPEN_FOLDER, OPEN_FILE);
		assertFalse(connector.unregisterDatabase(noService, "app", db.getParent(), "app.db"));
		assertModes(db, CLOSED_FOLDER, CLOSED_FILE);
	}

	@Test
	public void resetsAndChecksPermissionsByKey() throws Exception {
		File db = appDatabase("app.db");
		assertTrue(connector.registerDatabase(app, "keyed", "app.db"));
		assertModes(db, OPEN_FOLDER, OPEN_FILE);

		connector.resetPermissions("keyed");
		assertModes(db, CLOSED_FOLDER, CLOSED_FILE);
		connector.checkPermissions("unknown"); // an unknown key changes nothing
		assertModes(db, CLOSED_FOLDER, CLOSED_FILE);

		connector.checkPermissions("keyed");
		assertModes(db, OPEN_FOLDER, OPEN_FILE);
		// Resetting an unknown key must not touch another key's files.
		connector.resetPermissions("unknown");
		assertModes(db, OPEN_FOLDER, OPEN_FILE);
	}
}
