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
		
		// It listens for one message type. Every match is answered in handle, which returns
		// false.
		session.getDispatcher().addListener(new Object[] {StringTable.get(-32717)}, this);
	}
	
	public boolean handle(Message msg) {
		if(msg instanceof ConfigNode && StringTable.get(-32717).equals(msg.getCommand())) {
			ConfigNode message = (ConfigNode)msg;
			// A message is acted on only when its session id equals this session's.
			if(message.getString(StringTable.get(24032)).equals(session.getSessionId())) {
				ConfigNode content = message.getNode(StringTable.get(-32664));
				// The name compared against comes from the parameters when that key is present,
				// and from the target label otherwise. Only a ZoomableViewPanel target gets its
				// text set.
				if(content.getString(StringTable.get(3699)).equals(params.containsKey(StringTable.get(-32338)) ? params.get(StringTable.get(-32338)) : target.getLabel()) &&
						target instanceof ZoomableViewPanel) {
					ZoomableViewPanel panel = (ZoomableViewPanel) target;
					panel.getCanvas().getHost();
					panel.setText(content.getString(StringTable.get(1670)));
				}
			}
		}
		return false;
	}
}
