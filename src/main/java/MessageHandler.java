import java.util.Map;

public class MessageHandler extends ParamMapParser implements Listener {

	private ResourceLoader session = null;
	private Map params = null;
	private SceneItem target = null;
	
	public void attach(SceneItem button, String paramStr) {
		params = parseParams(paramStr);
		target = button;
		session = button.getContainer().getHost();
		button.setUserData(this);
		
		// It listens for one message type. Every match is answered in onMessage, which returns
		// false.
		session.getBus().subscribe(new Object[] {StringTable.get(-32717)}, this);
	}
	
	public boolean onMessage(Message msg) {
		if(msg instanceof ConfigNode && StringTable.get(-32717).equals(msg.getType())) {
			ConfigNode stats = (ConfigNode)msg;
			// A message is acted on only when its first value equals the value session.isDone()
			// returns for this session.
			if(stats.getValue(StringTable.get(24032)).equals(session.isDone())) {
				ConfigNode content = stats.getChild((Object) StringTable.get(-32664));
				// The name compared against comes from the parameters when that key is present,
				// and from the target label otherwise. Only a ZoomableViewPanel target gets
				// relabelled.
				if(content.getValue(StringTable.get(3699)).equals(params.containsKey(StringTable.get(-32338)) ? params.get(StringTable.get(-32338)) : target.getLabel()) &&
						target instanceof ZoomableViewPanel) {
					ZoomableViewPanel panel = (ZoomableViewPanel) target;
					panel.getCanvas().getHost();
					panel.setLabel(content.getValue(StringTable.get(1670)));
				}
			}
		}
		return false;
	}
}
