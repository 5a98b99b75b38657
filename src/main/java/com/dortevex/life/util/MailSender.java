/*
 * Sends one plain text message over authenticated SMTP, using the login given to the constructor
 * and the host and port read from system properties at each send.
 */
package com.dortevex.life.util;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text mail over SMTP with login. The server is the system properties
 * mail.smtp.host / mail.smtp.port (default localhost:25).
 */
public class MailSender {
	private final String mUser;
	private final String mPassword;

	public MailSender(String user, String password) {
		mUser = user;
		mPassword = password;
	}

	/** recipients: one address or several separated by commas. */
	public void sendMail(String subject, String body, String sender, String recipients) throws MessagingException {
		Properties props = new Properties();
		props.put("mail.transport.protocol", "smtp");
		// Read per call, so changing the system properties affects the next mail.
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
		props.put("mail.smtp.auth", "true");
		// The session asks this authenticator for the user and password when it logs in, since
		// mail.smtp.auth is true.
		Session session = Session.getInstance(props, new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(mUser, mPassword);
			}
		});
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		// InternetAddress.parse splits a comma separated list; a malformed address throws
		// AddressException, a kind of MessagingException.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		// Blocks until the server accepts the message or a MessagingException is thrown to the
		// caller.
		Transport.send(message);
	}
}
