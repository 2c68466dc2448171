/*
 * Stores each incoming AuditMessage as one row of the audit table, using a single JDBC connection
 * the actor keeps for its whole life. Akka's lifecycle hooks manage that connection: preStart
 * opens it, postStop closes it, and a restart closes the old one in preRestart before postRestart
 * opens a new one. onReceive relies on the connection being open. Opening errors are only logged,
 * which leaves the field null.
 */
package audit;

import akka.actor.UntypedActor;

import audit.messages.AuditMessage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Actor for saving messages to DB
 */
public class AuditReceiverDatabaseActor extends UntypedActor {

	public static final String ACTOR_NAME = "audit-receiver-database-actor";
	private static final Logger logger = LoggerFactory.getLogger(AuditReceiverDatabaseActor.class);

	//prepared statement for saving audit message to database
	private static final String insertString = "INSERT INTO audit (unique_id, event_type, event_when, description) "
			+ "VALUES (?, ?, ?, ?)";

	/**
	 * Reused by every insert. It stays null if opening fails, and then prepareStatement throws on
	 * the next AuditMessage, so the exception goes to the actor's supervisor.
	 */
	private Connection connection = null;

	private final String dbUser;
	private final String dbPassword;
	private final String dbUrl;

	public AuditReceiverDatabaseActor(String dbUser, String dbPassword, String dbUrl) {
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.dbUrl = dbUrl;
	}

	@Override
	public void onReceive(final Object message) throws Exception {
		//message is audit message
		if (message instanceof AuditMessage) {
			AuditMessage auditMessage = (AuditMessage) message;
			logger.info("Received AuditMessage message: {}", message);

			//build the query for saving the audit message to DB
			PreparedStatement statement = connection.prepareStatement(insertString);

			// JDBC parameter indexes start at 1 and follow the column order in insertString:
			// unique_id, event_type, event_when, description.
			statement.setString(1, auditMessage.getUniqueId());

			statement.setString(2, auditMessage.getType());

			// toLocalDate keeps only the calendar date, so the time of day is dropped before the
			// value is bound as text.
			String when = auditMessage.getWhen().toLocalDate().toString();
			statement.setString(3, when);

			statement.setString(4, auditMessage.getDescription());

			// Auto-commit is on, so this row is committed at once. The statement is prepared and
			// closed for each message rather than cached.
			statement.executeUpdate();
			statement.close();
		} else {
			unhandled(message);
		}
	}

	/**
	 * Initialize persistent connection to DB
	 */
	public void initializeDBConnection() {
		logger.info("initializeDBConnection() : initialize connection to DB");
		try {
			// Loading the driver class registers it with DriverManager before getConnection picks
			// a driver for the URL.
			Class.forName("com.mysql.jdbc.Driver");
			connection = DriverManager.getConnection(this.dbUrl, this.dbUser, this.dbPassword);
			connection.setAutoCommit(true);
		} catch (ClassNotFoundException e) {
			logger.error("Error initialize DB", e);
		} catch (SQLException e) {
			logger.error("Error initialize DB", e);
		}
	}

	/**
	 * Close persistent connection to DB
	 */
	public void closeDbConnection() {
		logger.info("closeDbConnection() : close DB connection");
		// connection stays null when initialization failed
		if (this.connection == null) {
			return;
		}
		try {
			this.connection.close();
		} catch (SQLException e) {
			logger.error("Error close DB connection", e);
		}
	}

	@Override
	public void preStart() {
		logger.info("preStart()");
		initializeDBConnection();
	}

	@Override
	public void postStop() {
		logger.info("postStop()");
		closeDbConnection();
	}

	/**
	 * This override replaces Akka's default, which stops children and calls postStop. Here it only
	 * closes the connection.
	 */
	@Override
	public void preRestart(final Throwable reason, final Option<Object> message) {
		logger.info("preRestart()");
		closeDbConnection();
	}

	/**
	 * This override replaces the default that calls preStart, so it opens the connection itself.
	 */
	@Override
	public void postRestart(final Throwable reason) {
		logger.info("postRestart()");
		initializeDBConnection();
	}
}
