// Stand-in for the host's API: a JSON array as a list; reading and writing are those of JSONObject.
package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array. Elements are JSON objects in most uses; strings may be added too.
 */
public class JSONArray extends ArrayList<JSONObject> {

	private static final long serialVersionUID = 1L;

	/**
	 * Add a string element.
	 * 
	 * @param value the string
	 * @return true
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean add(String value) {
		return ((List) this).add(value);
	}

	/**
	 * Parse a JSON array.
	 * 
	 * @param reader JSON text
	 * @return the array
	 * @throws IOException when the text is not a JSON array
	 */
	public static JSONArray parse(Reader reader) throws IOException {
		Object value = new JSONObject.Parser(reader).parseDocument();
		if (!(value instanceof JSONArray)) {
			throw new IOException("JSON array expected"); //$NON-NLS-1$
		}
		return (JSONArray) value;
	}

	/**
	 * @return compact JSON text
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		JSONObject.write(sb, this, -1);
		return sb.toString();
	}
}
