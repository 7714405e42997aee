/*
 * SmsNetwork: a stand-in for the phone's SMS network, which can't be had here.
 * A MicroEmulator extension, switched on with "--impl SmsNetwork": it serves the
 * "sms" scheme of Connector.open, and a text message sent through it is
 * delivered by printing "SMS to <address>: <text>" to standard output.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsNetwork extends ConnectorAdapter implements
		ImplementationInitialization {

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(String name, int mode, boolean timeouts) {
		return new Link(name.substring(name.indexOf("://") + 3));
	}

	/**
	 * A connection to one address; its messages go to that address.
	 */
	static class Link implements MessageConnection {
		String address;

		Link(String address) {
			this.address = address;
		}

		public Message newMessage(String type) {
			return newMessage(type, address);
		}

		public Message newMessage(String type, String address) {
			if (!TEXT_MESSAGE.equals(type)) {
				throw new IllegalArgumentException(type);
			}
			Text message = new Text();
			message.setAddress(address);
			return message;
		}

		public int numberOfSegments(Message message) {
			return 1;
		}

		public Message receive() throws IOException {
			throw new IOException("no incoming messages");
		}

		public void send(Message message) {
			String to = message.getAddress();
			if (to == null || to.length() == 0) {
				throw new IllegalArgumentException("no address");
			}
			System.out.println("SMS to " + to + ": "
					+ ((TextMessage) message).getPayloadText());
		}

		public void setMessageListener(MessageListener listener) {
		}

		public void close() {
		}
	}

	static class Text implements TextMessage {
		String address;
		String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
