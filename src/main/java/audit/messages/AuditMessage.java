package audit.messages;

import java.time.LocalDateTime;

/**
 * Audit event sent to AuditReceiverDatabaseActor for saving to DB
 */
public class AuditMessage {

	/**
	 * Every field is final and set only in the constructor. None is checked, so a null when is
	 * accepted.
	 */
	private final String uniqueId;
	private final String type;
	private final String description;
	private final LocalDateTime when;

	public AuditMessage(final String uniqueId, final String type, final String description, final LocalDateTime when) {
		this.uniqueId = uniqueId;
		this.type = type;
		this.description = description;
		this.when = when;
	}

	/**
	 * Unique id of the audited event
	 */
	public String getUniqueId() {
		return uniqueId;
	}

	/**
	 * Type of the audited event
	 */
	public String getType() {
		return type;
	}

	/**
	 * Description of the audited event
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Time of the audited event
	 */
	public LocalDateTime getWhen() {
		return when;
	}

	@Override
	public String toString() {
		// Dead-letter rows are matched on this exact text in AuditBackendTest, so a format change
		// affects those lookups.
		return "AuditMessage [uniqueId=" + uniqueId + ", type=" + type + ", description=" + description
				+ ", when=" + when + "]";
	}
}
