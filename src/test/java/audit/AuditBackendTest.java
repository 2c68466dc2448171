/*
 * Integration tests that start the audit back end against the database named in the config, send
 * messages to its actors by path, and poll that same database over JDBC until the expected row
 * appears. The static system and connection are shared by all tests, opened once before them and
 * closed once after. Each stored row is keyed by a fresh random UUID, so rows left by earlier runs
 * don't match.
 */
package audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;

import audit.messages.AuditMessage;
import audit.messages.ErrorMessage;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the back end against the database from application.conf and checks the rows it stores
 */
public class AuditBackendTest {

	/**
	 * The time includes hours and minutes, but the assertions expect event_when to read back as
	 * the date part only.
	 */
	private static final LocalDateTime WHEN = LocalDateTime.of(2026, 12, 12, 15, 30);

	private static ActorSystem system;
	private static Connection connection;

	@BeforeClass
	public static void startBackend() throws SQLException {
		Config config = ConfigFactory.load();
		// The returned system is kept so stopBackend can terminate it.
		system = AuditBackend.start(config);
		// A separate JDBC connection with the same settings, used only by awaitRow to read back
		// rows.
		connection = DriverManager.getConnection(config.getString("audit.db.url"),
				config.getString("audit.db.user"), config.getString("audit.db.password"));
	}

	@AfterClass
	public static void stopBackend() throws SQLException {
		connection.close();
		system.terminate();
	}

	@Test
	public void auditMessageIsStoredWithDateOnly() throws Exception {
		String id = UUID.randomUUID().toString();
		// tell returns at once without waiting for the insert, so the row is polled for rather
		// than read once.
		tell(system, AuditReceiverDatabaseActor.ACTOR_NAME, new AuditMessage(id, "login", "user logged in", WHEN));
		assertEquals(Arrays.asList("login", "2026-12-12", "user logged in"),
				awaitRow("SELECT event_type, event_when, description FROM audit WHERE unique_id = ?", id));
	}

	@Test
	public void errorMessageIsStored() throws Exception {
		String reason = "failed " + UUID.randomUUID();
		// The query matches the reason column against this exception's message text.
		tell(system, ErrorMessageReceiverDatabaseActor.ACTOR_NAME,
				new ErrorMessage(new IllegalStateException(reason), "order 42", WHEN));
		assertEquals(Arrays.asList("order 42", "2026-12-12"),
				awaitRow("SELECT message, event_when FROM audit_errors WHERE reason = ?", reason));
	}

	@Test
	public void messageToMissingActorIsStoredAsDeadLetter() throws Exception {
		// No actor exists under this name, so the message becomes a dead letter and reaches the
		// back end's dead-letter actor through its event stream subscription.
		String receiver = "missing-" + UUID.randomUUID();
		AuditMessage lost = new AuditMessage(receiver, "lost", "never delivered", WHEN);
		tell(system, receiver, lost);
		assertEquals(Arrays.asList(receiver),
				awaitRow("SELECT receiver_name FROM audit_dead_letters WHERE message = ?", lost.toString()));
	}

	@Test
	public void auditActorStoresAgainAfterFailedMessage() throws Exception {
		String id = UUID.randomUUID().toString();
		// A null time is expected to make the actor fail on this message; the next message to the
		// same actor must still be stored.
		tell(system, AuditReceiverDatabaseActor.ACTOR_NAME,
				new AuditMessage("no-when-" + id, "broken", "no time", null));
		tell(system, AuditReceiverDatabaseActor.ACTOR_NAME, new AuditMessage(id, "logout", "after restart", WHEN));
		assertEquals(Arrays.asList("after restart"),
				awaitRow("SELECT description FROM audit WHERE unique_id = ?", id));
	}

	@Test
	public void statementsAreClosedAfterEachMessage() throws Exception {
		Config config = ConfigFactory.load();
		// The parameter is appended with "&", so the configured URL must already have a query
		// string; useServerPrepStmts makes MySQL Connector/J prepare statements on the server,
		// where they are counted.
		Config serverStatements = ConfigFactory.parseString("audit.db.url = \""
				+ config.getString("audit.db.url") + "&useServerPrepStmts=true\"").withFallback(config);
		// A second system is needed because this one uses the changed URL.
		ActorSystem serverSystem = AuditBackend.start(serverStatements);
		try {
			String id = UUID.randomUUID().toString();
			AuditMessage lost = new AuditMessage(id, "lost", "never delivered", WHEN);
			tell(serverSystem, AuditReceiverDatabaseActor.ACTOR_NAME,
					new AuditMessage(id, "login", "server statement", WHEN));
			tell(serverSystem, ErrorMessageReceiverDatabaseActor.ACTOR_NAME,
					new ErrorMessage(new IllegalStateException(id), "order 43", WHEN));
			tell(serverSystem, "missing-" + id, lost);
			awaitRow("SELECT description FROM audit WHERE unique_id = ?", id);
			awaitRow("SELECT message FROM audit_errors WHERE reason = ?", id);
			awaitRow("SELECT receiver_name FROM audit_dead_letters WHERE message = ?", lost.toString());
			// Waits until the server-wide prepared statement count drops to zero, which requires
			// every server-side statement the actors prepared to have been closed.
			awaitRow("SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS WHERE VARIABLE_NAME = ?"
					+ " AND VARIABLE_VALUE = 0", "PREPARED_STMT_COUNT");
		} finally {
			// Runs even when a wait fails, so the second system is always stopped.
			serverSystem.terminate();
		}
	}

	/**
	 * Send a message to the actor under /user/ with that name in the target system
	 */
	private static void tell(final ActorSystem target, final String actorName, final Object message) {
		target.actorSelection("/user/" + actorName).tell(message, ActorRef.noSender());
	}

	/**
	 * Wait up to ten seconds for the first row that the query finds for the key, and return its columns
	 */
	private static List<String> awaitRow(final String query, final String key) throws Exception {
		// Ten seconds with a 100 ms pause between tries gives about a hundred attempts.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			try (PreparedStatement statement = connection.prepareStatement(query)) {
				statement.setString(1, key);
				ResultSet result = statement.executeQuery();
				if (result.next()) {
					List<String> row = new ArrayList<>();
					// JDBC columns are 1-based; the list keeps the query's column order for
					// comparison.
					for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
						row.add(result.getString(i));
					}
					return row;
				}
			}
			Thread.sleep(100);
		}
		// fail throws, so the null return only satisfies Java's need for a return value.
		fail("no row for " + key);
		return null;
	}
}
