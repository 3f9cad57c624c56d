package legacy.bd.net.cn.protocol;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.net.Message;
import legacy.bd.util.Maps;

public abstract class Sendable{

	/**Contains info to be added to the top level in the message
	 * must not be null
	 */
	protected final Map<String,String> additionalInfo;

	/**
	 * A null argument becomes an empty map so additionalInfo is never null.
	 */
	public Sendable(Map<String,String> additionalInfoTags) {
		//Create Empty map if not set
		if(additionalInfoTags == null)
			additionalInfo = new HashMap<String,String>(0);
		else
			additionalInfo = additionalInfoTags;
	}
	/**
	 * Top-level tags of an incoming message are not copied; getInfo returns null on decoded
	 * objects.
	 */
	protected Sendable(final Message message){
		additionalInfo = new HashMap<String,String>();
	}

	protected abstract Map<String,Object> toMap();

	/** The type of this object
	 */
	protected abstract String type();

	/**Extract the content as a generic Map
	 *
	 */
	protected static Map<String,Object> getContent(final Message message){
		return Maps.<String,Object>getStringMap(message.entries, "content");
	}

	/**Query additional info. If no such exists result is null
	 *
	 */
	public String getInfo(String info){
		return additionalInfo.get(info);
	}

	/** Returns this object as a message to be passed over a connection.
	 *
	 */
	public Message toMessage(){
		final Map<String,Object> entries = new HashMap<String,Object>();

		entries.putAll(additionalInfo);
		entries.put("type", type());
		entries.put("content", toMap());

		return new Message(entries);
	}
}
