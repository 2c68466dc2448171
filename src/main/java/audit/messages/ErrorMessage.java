package audit.messages;

import java.time.LocalDateTime;

/**
 * Error sent to ErrorMessageReceiverDatabaseActor for saving to DB
 */
public class ErrorMessage {

	/**
	 * The constructor checks nothing, so reason, message and when may all be null.
	 */
	private final Throwable reason;
	/**
	 * The message may be of any type.
	 */
	private final Object message;
	private final LocalDateTime when;

	public ErrorMessage(final Throwable reason, final Object message, final LocalDateTime when) {
		this.reason = reason;
		this.message = message;
		this.when = when;
	}

	/**
	 * Cause of the error
	 */
	public Throwable getReason() {
		return reason;
	}

	/**
	 * Message whose handling failed
	 */
	public Object getMessage() {
		return message;
	}

	/**
	 * Time of the error
	 */
	public LocalDateTime getWhen() {
		return when;
	}

	@Override
	public String toString() {
		// The reason's own toString, so its class name and message, appear here.
		return "ErrorMessage [reason=" + reason + ", message=" + message + ", when=" + when + "]";
	}
}
