package legacy.bd.net.cn.protocol;

import legacy.bd.net.Message;

/**
 * Turns a message of one type string into an object; type() picks the decoder.
 */
public interface SendableDecoder<T>{
	String type();

	/**
	 * Decodes the given message
	 * @param message containing the encoded object
	 * @return the decoded object
	 */
	T decode(final Message message);
}
