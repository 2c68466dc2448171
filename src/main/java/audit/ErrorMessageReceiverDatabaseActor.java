/*
 * Saves each ErrorMessage as a row in audit_errors, holding the reason's text, the failed
 * message's text and the event date. The actor keeps one JDBC connection. Akka's hooks open it in
 * preStart and postRestart and close it in postStop and preRestart, so each restart works with a
 * new connection. A failure to connect is only logged, and later messages then meet a null
 * connection.
 */
package audit;

import akka.actor.UntypedActor;

import audit.messages.ErrorMessage;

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
public class ErrorMessageReceiverDatabaseActor extends UntypedActor {

	public static final String ACTOR_NAME = "error-message-receiver-database-actor";
	private static final Logger logger = LoggerFactory.getLogger(ErrorMessageReceiverDatabaseActor.class);

	//prepared statement for saving error message to database
	private static final String insertString = "INSERT INTO audit_errors (reason, message, event_when) "
			+ "VALUES (?, ?, ?)";

	/**
	 * Set only by initializeDBConnection and used by every insert. If that method failed, it is
	 * null and onReceive throws to the supervisor.
	 */
	private Connection connection = null;

	private final String dbUser;
	private final String dbPassword;
	private final String dbUrl;

	public ErrorMessageReceiverDatabaseActor(String dbUser, String dbPassword, String dbUrl) {
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.dbUrl = dbUrl;
	}

	@Override
	public void onReceive(final Object message) throws Exception {
		//message is error message
		if (message instanceof ErrorMessage) {
			logger.info("Received ErrorMessage message: {}", message);
			ErrorMessage errorMessage = (ErrorMessage) message;

			//build the query for saving the error message to DB
			PreparedStatement statement = connection.prepareStatement(insertString);

			// Parameters are 1-based and follow the column order in insertString. The reason is
			// stored through getMessage and the message through toString.
			statement.setString(1, errorMessage.getReason().getMessage());
			statement.setString(2, errorMessage.getMessage().toString());

			// Only the calendar date survives toLocalDate, so two errors on the same day carry the
			// same event_when text.
			String when = errorMessage.getWhen().toLocalDate().toString();
			statement.setString(3, when);

			// Auto-commit means this insert is committed by itself. The statement is closed right
			// after and is not reused.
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
			// Loading the driver class registers it with DriverManager, which getConnection then
			// uses for the URL.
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
	 * This overrides the default that stops children and calls postStop. Here only the connection
	 * is closed.
	 */
	@Override
	public void preRestart(final Throwable reason, final Option<Object> message) {
		logger.info("preRestart()");
		closeDbConnection();
	}

	/**
	 * This overrides the default that calls preStart, so the connection is reopened here instead.
	 */
	@Override
	public void postRestart(final Throwable reason) {
		logger.info("postRestart()");
		initializeDBConnection();
	}
}
