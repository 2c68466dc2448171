-- Database, user and tables written to by the audit actors; the user matches application.conf.
CREATE DATABASE IF NOT EXISTS audit;

CREATE USER IF NOT EXISTS 'audit'@'localhost' IDENTIFIED BY 'audit';
CREATE USER IF NOT EXISTS 'audit'@'127.0.0.1' IDENTIFIED BY 'audit';
GRANT INSERT, SELECT ON audit.* TO 'audit'@'localhost';
GRANT INSERT, SELECT ON audit.* TO 'audit'@'127.0.0.1';

USE audit;

CREATE TABLE IF NOT EXISTS audit (
	unique_id VARCHAR(255),
	event_type VARCHAR(255),
	event_when DATE,
	description TEXT
);

CREATE TABLE IF NOT EXISTS audit_dead_letters (
	sender_name VARCHAR(255),
	receiver_name VARCHAR(255),
	message TEXT
);

CREATE TABLE IF NOT EXISTS audit_errors (
	reason TEXT,
	message TEXT,
	event_when DATE
);
