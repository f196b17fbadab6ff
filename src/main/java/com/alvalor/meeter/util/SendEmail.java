package com.alvalor.meeter.util;

import android.content.Context;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 以SMTP同步发送HTML邮件（验证码、用户反馈）。服务器取自系统属性：
 * meeter.smtp.host（默认 smtp.app.example）、meeter.smtp.port（默认 25）、
 * meeter.smtp.user（发件地址兼登录名，默认 noreply@app.example）、meeter.smtp.password（为空时不登录）。
 */
public class SendEmail {

	// 发送成功返回true
	public static boolean send(Context context, String to, String subject, String htmlBody) {
		final String user = System.getProperty("meeter.smtp.user", "noreply@app.example");
		final String password = System.getProperty("meeter.smtp.password", "");
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("meeter.smtp.host", "smtp.app.example"));
		props.put("mail.smtp.port", System.getProperty("meeter.smtp.port", "25"));
		// Log in only when a password is set; with auth off, JavaMail never asks the
		// Authenticator, so an empty password is never sent.
		props.put("mail.smtp.auth", String.valueOf(!password.isEmpty()));
		// TLS is used when the server offers STARTTLS; without it the message still goes out
		// unencrypted.
		props.put("mail.smtp.starttls.enable", "true");
		// 30 s limits on connecting and reading, so a silent server fails the call instead of
		// blocking this thread for good.
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "30000");
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password);
			}
		});
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(user));
			// parse accepts a comma-separated list, so "to" may name several recipients; a
			// malformed address throws and the method returns false.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject, "UTF-8");
			message.setContent(htmlBody, "text/html;charset=UTF-8");
			message.setSentDate(new Date());
			// Blocks until the server accepts or refuses; every failure on the way is caught below
			// and reported as false.
			Transport.send(message);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
