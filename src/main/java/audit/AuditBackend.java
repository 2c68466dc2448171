package audit;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.DeadLetter;
import akka.actor.Props;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the actor system with the actors that save audit messages, error messages and dead
 * letters to DB
 */
public class AuditBackend {

	private static final Logger logger = LoggerFactory.getLogger(AuditBackend.class);

	/**
	 * Start the back end from application.conf and -D settings; it runs until the process is stopped
	 */
	public static void main(final String[] args) {
		start(ConfigFactory.load());
	}

	/**
	 * Create the actor system and the three DB actors from the audit.db settings
	 */
	public static ActorSystem start(final Config config) {
		// Each of these throws if the key is missing, so the back end fails before any actor is
		// created.
		String dbUser = config.getString("audit.db.user");
		String dbPassword = config.getString("audit.db.password");
		String dbUrl = config.getString("audit.db.url");
		logger.info("start() : DB {} as user {}", dbUrl, dbUser);

		// The actors are created at the top level, so a sender reaches each one as /user/ plus its
		// ACTOR_NAME.
		ActorSystem system = ActorSystem.create("audit", config);
		system.actorOf(Props.create(AuditReceiverDatabaseActor.class, dbUser, dbPassword, dbUrl),
				AuditReceiverDatabaseActor.ACTOR_NAME);
		system.actorOf(Props.create(ErrorMessageReceiverDatabaseActor.class, dbUser, dbPassword, dbUrl),
				ErrorMessageReceiverDatabaseActor.ACTOR_NAME);
		ActorRef deadLetterActor = system.actorOf(
				Props.create(DeadLetterReceiverDatabaseActor.class, dbUser, dbPassword, dbUrl),
				DeadLetterReceiverDatabaseActor.ACTOR_NAME);
		// Without this subscription the dead-letter actor gets no DeadLetter events, because dead
		// letters are only published on the event stream.
		system.eventStream().subscribe(deadLetterActor, DeadLetter.class);
		return system;
	}
}
