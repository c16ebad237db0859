import java.util.List;

/**
 * Stand-in for the application's server, which is not part of this toolkit: the example's host
 * hands it each message it sends. It answers a suggestion request with the words of its word list
 * that start with the query, and echoes each update back through the host's bus, carrying the
 * sender's session id as it came.
 */
public class StandInServer {
	private final ResourceLoader host;
	private final List<String> words;

	public StandInServer(ResourceLoader host, List<String> words) {
		this.host = host;
		this.words = words;
	}

	public void receive(ConfigNode message) {
		String type = message.getCommand();
		if (type.equals(StringTable.get(-32645))) {
			ConfigNode reply = host.getNodeFactory().createNode(StringTable.get(-32724));
			reply.putInt(StringTable.get(-32654), message.getInt(StringTable.get(-32654)));
			String query = message.getString(StringTable.get(-32691)).toLowerCase();
			for (String word : words) {
				if (word.toLowerCase().startsWith(query)) {
					reply.addChild(StringTable.get(-32691), word);
				}
			}
			host.getDispatcher().dispatch(reply);
		} else if (type.equals(StringTable.get(-32717)) || type.equals(StringTable.get(-32706))) {
			host.getDispatcher().dispatch(message);
		}
	}
}
