/*
 * Sends one text message by SMS on a task handed to the Scheduler, then logs success or failure.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class SmsSender implements Runnable {
	private String message;
	private String address;

	public SmsSender(String address, String message) {
		/* set the sms implicit address by taking out other chars */
		StringBuffer actualDigits = new StringBuffer();

		if (address != null) {
			for (int i = 0; i < address.length(); ++i) {
				// if start with '+' || digit
				if ((Character.isDigit(address.charAt(i)))
						|| address.charAt(i) == '+' && i == 0) {
					actualDigits.append(address.charAt(i));
				}
			}
		}
		this.address = "sms://" + actualDigits;
		this.message = message;

	}

	public final void send() {
		Scheduler.schedule(this);
	}

	public void run() {
		MessageConnection smsconn = null;
		try {
			smsconn = (MessageConnection) Connector.open(address);
			TextMessage txtmessage = (TextMessage) smsconn
					.newMessage(MessageConnection.TEXT_MESSAGE);

			txtmessage.setPayloadText(message);
			smsconn.send(txtmessage);
			Logger.log("SMS", Scheduler.lookup(71));

		}

		catch (Exception e) {
			Logger.log("SMS", Scheduler.lookup(55));
		} finally {
			// This runs whether sending succeeded or failed, so the connection is passed to
			// Scheduler.release on both paths, and it is still null if opening failed.
			Scheduler.release(smsconn);
		}
	}

}
