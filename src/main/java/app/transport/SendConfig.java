package app.transport;

import io.netty.handler.ssl.SslContext;

/**
 * Send settings of the IM connection.
 */
public class SendConfig
{
	/** Largest data content, in bytes, that one message may carry. */
	public static int maxPacketSize = 1024 * 10;
	/** How often an unacknowledged QoS message is sent again before it counts as lost. */
	public static int retryTimes = 2;
	/** TLS settings for the connection; null for a plain one. */
	public static SslContext sslContext = null;
}
