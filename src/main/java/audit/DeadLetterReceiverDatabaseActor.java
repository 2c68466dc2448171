/*
 * Records each Akka DeadLetter as a row in audit_dead_letters, storing the sender's actor name,
 * the recipient's actor name and the message's text. The actor holds one JDBC connection, opened
 * in preStart and postRestart and closed in postStop and preRestart. A restart therefore always
 * swaps the old connection for a new one. If opening fails, the error is only logged and the
 * connection field stays null for later messages.
 */
package audit;

import akka.actor.ActorRef;
import akka.actor.DeadLetter;
import akka.actor.UntypedActor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Actor for saving dead letter messages to DB
 */
public class DeadLetterReceiverDatabaseActor extends UntypedActor {

	public static final String ACTOR_NAME = "dead-letter-receiver-database-actor";
	private static final Logger logger = LoggerFactory.getLogger(DeadLetterReceiverDatabaseActor.class);

	//prepared statement for saving dead letter to database
	private static final String insertString = "INSERT INTO audit_dead_letters (sender_name, receiver_name, message) "
			+ "VALUES (?, ?, ?)";

	/**
	 * Shared by every insert. It is null until initializeDBConnection succeeds, and in that case
	 * prepareStatement throws and the failure passes to the supervisor.
	 */
	private Connection connection = null;

	private final String dbUser;
	private final String dbPassword;
	private final String dbUrl;

	public DeadLetterReceiverDatabaseActor(String dbUser, String dbPassword, String dbUrl) {
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.dbUrl = dbUrl;
	}

	@Override
	public void onReceive(final Object message) throws Exception {
		//message is DeadLetter
		if (message instanceof DeadLetter) {
			logger.info("Received DeadLetter message: {}", message);
			DeadLetter deadMessage = (DeadLetter) message;

			//build the query for saving the message to DB
			PreparedStatement statement = connection.prepareStatement(insertString);
			// Either reference may be null, for example when a message was sent without a sender.
			// Each null is stored as an empty string rather than SQL NULL.
			ActorRef sender = deadMessage.sender();
			ActorRef receiver = deadMessage.recipient();

			// path().name() is only the last element of the actor path, so actors with the same
			// name under different parents give the same text.
			String senderName = sender != null ? sender.path().name() : "";
			String receiverName = receiver != null ? receiver.path().name() : "";

			statement.setString(1, senderName);
			statement.setString(2, receiverName);
			// The payload is stored only through its toString, so what is saved depends on how
			// that message class prints itself.
			statement.setString(3, deadMessage.message().toString());
			// With auto-commit on, each dead letter becomes its own committed row.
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
			// Loading this class registers the MySQL driver with DriverManager so getConnection
			// can resolve the URL.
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
	 * This replaces Akka's default preRestart, which would stop children and call postStop. Only
	 * the connection is closed here.
	 */
	@Override
	public void preRestart(final Throwable reason, final Option<Object> message) {
		logger.info("preRestart()");
		closeDbConnection();
	}

	/**
	 * Because the default postRestart calls preStart and is overridden here, this opens the
	 * connection directly instead.
	 */
	@Override
	public void postRestart(final Throwable reason) {
		logger.info("postRestart()");
		initializeDBConnection();
	}
}
