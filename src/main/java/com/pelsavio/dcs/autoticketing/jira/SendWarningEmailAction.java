/*
 * Sends a plain-text mail whose subject marks a recovery seen without an alarm, then reports the
 * result to the event processor. sendWarningMail builds an SMTP session for the configured host on
 * port 25 and parses the sender and recipient addresses. It then fills the subject and the body
 * from getMailBody and sends the message, turning each failure into a MailException with an
 * ErrorCode. doAction logs that code's message and calls the failure callback.
 */
package com.pelsavio.dcs.autoticketing.jira;

import com.pelsavio.dcs.autoticketing.bean.Event;
import com.pelsavio.dcs.autoticketing.event.EventProcessor;
import com.pelsavio.dcs.autoticketing.exception.ErrorCode;
import com.pelsavio.dcs.autoticketing.exception.MailException;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SendWarningEmailAction {
	private static final Logger logger = Logger.getLogger(SendWarningEmailAction.class);
	
	/**
	 * Kept as one string and parsed on every send, so a bad address surfaces only when a mail is
	 * sent.
	 */
	@Autowired
	@Qualifier("recipient")
	private String recipient;

	@Autowired
	@Qualifier("mail_host")
	private String host;

	@Autowired
	@Qualifier("mail_from")
	private String from;
	
	@Autowired
	private EventProcessor eventProcessor;
	
	/**
	 * Platform line separator, so the mail body uses the host's line endings.
	 */
	private static final String LINE_BREAK = System.getProperty("line.separator");
	
	public void doAction(Event okEvent) {
		try {
			sendWarningMail(okEvent);
			logger.info(String.format("***** Sending WARNING mail sucessfully! ***** EventID=[%s], EventDateTime=[%s], Type=[%s]", 
					okEvent.getEventId(), okEvent.getEventDateTime(), okEvent.getType().getTypeText()));
			eventProcessor.onSendWarningEmailDone(okEvent);
		} catch (MailException e) {
			// The exception's code and its arguments, such as an address string that could not be
			// parsed, are passed together to build the logged message.
			logger.error(ErrorCode.getErrorMessage(e.getErrorCode(), e.getArguments()), e);
			eventProcessor.onSendWarningEmailFailed(okEvent);
		}
	}


	private void sendWarningMail(Event event) throws MailException {
		// The session is built from the JVM's system properties, and the SMTP host and port are
		// set in them on each send.
		Properties props = System.getProperties();
		props.put("mail.smtp.host", this.host);
		props.put("mail.smtp.port", 25);

		// No authenticator is given, so the SMTP server is contacted without credentials.
		Session mailSession = Session.getInstance(props, null);

		InternetAddress fromAddress = null;
		InternetAddress[] recipientsAddress = null;
		try {
			// The sender is parsed on its own, so a bad from address is reported with that string
			// rather than with the recipient list.
			fromAddress = new InternetAddress(this.from);
		} catch (AddressException e) {
			throw new MailException(e, ErrorCode.ADDRESS_CANNOT_BE_PARSED_ERROR, this.from);
		} catch (Exception e) {
			throw new MailException(e, ErrorCode.UNKNOWN_ERROR);
		}
		
		try {
			//InternetAddress.parse(recipient)方法，会自动将多个email地址用逗号连接的字符串变成InternetAddress对象
			recipientsAddress = InternetAddress.parse(this.recipient);
		} catch (AddressException e) {
			throw new MailException(e, ErrorCode.ADDRESS_CANNOT_BE_PARSED_ERROR, this.recipient);
		} catch (Exception e) {
			throw new MailException(e, ErrorCode.UNKNOWN_ERROR);
		}
		
		Message mailMessage = new MimeMessage(mailSession);
		try {
			mailMessage.setFrom(fromAddress);
			mailMessage.setRecipients(Message.RecipientType.TO, recipientsAddress);
			mailMessage.setSubject("[WARN] Recovery Notification without ALARM on AWS");
            mailMessage.setText(getMailBody(event));
		} catch (MessagingException e) {
			throw new MailException(e, ErrorCode.UNKNOWN_ERROR);
		} catch (Exception e) {
			throw new MailException(e, ErrorCode.UNKNOWN_ERROR);
		}
		
		try {
			// SendFailedException, raised when the message cannot be sent to the recipient
			// addresses, is reported as a send failure; any other messaging error is reported as
			// unknown.
			Transport.send(mailMessage);
		} catch (SendFailedException e) {
			throw new MailException(e, ErrorCode.SEND_MAIL_FAILED);
		} catch (MessagingException e) {
			throw new MailException(e, ErrorCode.UNKNOWN_ERROR);
		} catch (Exception e) {
			throw new MailException(e, ErrorCode.UNKNOWN_ERROR);
		}
	}
	
	/**
	 * Layout: a heading, a blank line, then EventID, EventDateTime and Type lines, another blank
	 * line, and the event's raw message text unchanged at the end; getType must not be null, since
	 * its text is read here and in the success log.
	 */
	private String getMailBody(Event event) {
		StringBuilder sb = new StringBuilder();
        
		sb.append("[WARNING notification]").append(LINE_BREAK).append(LINE_BREAK)
        .append("EventID: ").append(event.getEventId()).append(LINE_BREAK)
        .append("EventDateTime: ").append(event.getEventDateTime()).append(LINE_BREAK)
        .append("Type: ").append(event.getType().getTypeText()).append(LINE_BREAK).append(LINE_BREAK)
        .append("Original Event Message:").append(LINE_BREAK)
        .append(event.getEventMessage());
		
		return sb.toString();
	}
}
