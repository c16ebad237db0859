/*
 * Splitting each entry with a limit of 2 keeps later separators inside the value. A later
 * duplicate key overwrites an earlier one, and an empty parameter string yields one empty key.
 */
import java.util.HashMap;
import java.util.Map;

/*
 * Parses a delimited, key-value parameter string into a map.
 */
public abstract class ParamMapParser implements Attachable {
	
	public static Map parseParams(final String parameters) {
		final Map map = new HashMap();
		final String[] tokens = parameters.split(StringTable.get(17866));
		for(int i=0;i<tokens.length;i++) {
			final String[] token = tokens[i].trim().split(StringTable.get(16870), 2);
			if(token.length > 1) {
				map.put(token[0].trim(), token[1].trim());
			}
			else {
				map.put(token[0].trim(), null);
			}
		}
		return map;
	}
}
