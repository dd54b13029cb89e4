// Stand-in for the host's API: a JSON object as a map, with a small self-contained JSON reader and
// writer (objects, arrays, strings, numbers, booleans and null).
package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object: a map from names to values (String, Number, Boolean, JSONObject, JSONArray or
 * null).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class JSONObject extends HashMap {

	private static final long serialVersionUID = 1L;

	@Override
	public Set<String> keySet() {
		return super.keySet();
	}

	@Override
	public Collection<JSONObject> values() {
		return super.values();
	}

	/**
	 * Parse a JSON object.
	 * 
	 * @param reader JSON text
	 * @return the object
	 * @throws IOException when the text is not a JSON object
	 */
	public static JSONObject parse(Reader reader) throws IOException {
		Object value = new Parser(reader).parseDocument();
		if (!(value instanceof JSONObject)) {
			throw new IOException("JSON object expected"); //$NON-NLS-1$
		}
		return (JSONObject) value;
	}

	/**
	 * @return compact JSON text
	 */
	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * @param verbose true for indented text
	 * @return JSON text
	 */
	public String toString(boolean verbose) {
		StringBuilder sb = new StringBuilder();
		write(sb, this, verbose ? 0 : -1);
		return sb.toString();
	}

	/**
	 * Write a value as JSON; indent -1 writes compact text.
	 */
	static void write(StringBuilder sb, Object value, int indent) {
		if (value == null) {
			sb.append("null"); //$NON-NLS-1$
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value instanceof Map) {
			sb.append('{');
			Iterator<Map.Entry> it = ((Map) value).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = it.next();
				newLine(sb, indent, 1);
				writeString(sb, String.valueOf(e.getKey()));
				sb.append(indent < 0 ? ":" : " : "); //$NON-NLS-1$ //$NON-NLS-2$
				write(sb, e.getValue(), indent < 0 ? -1 : indent + 1);
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			if (!((Map) value).isEmpty()) {
				newLine(sb, indent, 0);
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			Iterator it = ((List) value).iterator();
			while (it.hasNext()) {
				newLine(sb, indent, 1);
				write(sb, it.next(), indent < 0 ? -1 : indent + 1);
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			if (!((List) value).isEmpty()) {
				newLine(sb, indent, 0);
			}
			sb.append(']');
		} else {
			writeString(sb, value.toString());
		}
	}

	private static void newLine(StringBuilder sb, int indent, int extra) {
		if (indent >= 0) {
			sb.append('\n');
			for (int i = 0; i < indent + extra; i++) {
				sb.append('\t');
			}
		}
	}

	private static void writeString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break; //$NON-NLS-1$
			case '\\': sb.append("\\\\"); break; //$NON-NLS-1$
			case '\n': sb.append("\\n"); break; //$NON-NLS-1$
			case '\r': sb.append("\\r"); break; //$NON-NLS-1$
			case '\t': sb.append("\\t"); break; //$NON-NLS-1$
			case '\b': sb.append("\\b"); break; //$NON-NLS-1$
			case '\f': sb.append("\\f"); break; //$NON-NLS-1$
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
				} else {
					sb.append(c);
				}
			}
		}
		sb.append('"');
	}

	/**
	 * Recursive descent JSON reader.
	 */
	static class Parser {

		private final Reader reader;

		private int next = -2;

		Parser(Reader reader) {
			this.reader = reader;
		}

		/**
		 * Read one value and check that only white space follows.
		 */
		Object parseDocument() throws IOException {
			Object value = parseValue();
			if (skipSpace() != -1) {
				throw error();
			}
			return value;
		}

		private int peek() throws IOException {
			if (next == -2) {
				next = reader.read();
			}
			return next;
		}

		private int read() throws IOException {
			int c = peek();
			next = -2;
			return c;
		}

		private int skipSpace() throws IOException {
			while (Character.isWhitespace(peek())) {
				read();
			}
			return peek();
		}

		private IOException error() {
			return new IOException("Malformed JSON text"); //$NON-NLS-1$
		}

		private void expect(int c) throws IOException {
			if (skipSpace() != c) {
				throw error();
			}
			read();
		}

		private Object parseValue() throws IOException {
			int c = skipSpace();
			switch (c) {
			case '{':
				read();
				JSONObject obj = new JSONObject();
				if (skipSpace() == '}') {
					read();
					return obj;
				}
				do {
					if (skipSpace() != '"') {
						throw error();
					}
					String key = parseString();
					expect(':');
					obj.put(key, parseValue());
				} while (separator('}'));
				return obj;
			case '[':
				read();
				JSONArray array = new JSONArray();
				if (skipSpace() == ']') {
					read();
					return array;
				}
				do {
					((List) array).add(parseValue());
				} while (separator(']'));
				return array;
			case '"':
				return parseString();
			default:
				return parseLiteral();
			}
		}

		/**
		 * @return true after a comma, false after the closing character
		 */
		private boolean separator(int close) throws IOException {
			int c = skipSpace();
			read();
			if (c == ',') {
				return true;
			} else if (c == close) {
				return false;
			}
			throw error();
		}

		private String parseString() throws IOException {
			read();
			StringBuilder sb = new StringBuilder();
			for (int c = read(); c != '"'; c = read()) {
				if (c == -1) {
					throw error();
				}
				if (c == '\\') {
					c = read();
					switch (c) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u':
						char[] hex = new char[4];
						for (int i = 0; i < 4; i++) {
							hex[i] = (char) read();
						}
						try {
							sb.append((char) Integer.parseInt(new String(hex), 16));
						} catch (NumberFormatException e) {
							throw error();
						}
						break;
					case -1:
						throw error();
					default:
						sb.append((char) c);
					}
				} else {
					sb.append((char) c);
				}
			}
			return sb.toString();
		}

		private Object parseLiteral() throws IOException {
			StringBuilder sb = new StringBuilder();
			while (peek() != -1 && "{}[],:\"".indexOf(peek()) < 0 && !Character.isWhitespace(peek())) { //$NON-NLS-1$
				sb.append((char) read());
			}
			String s = sb.toString();
			if ("true".equals(s)) { //$NON-NLS-1$
				return Boolean.TRUE;
			} else if ("false".equals(s)) { //$NON-NLS-1$
				return Boolean.FALSE;
			} else if ("null".equals(s)) { //$NON-NLS-1$
				return null;
			}
			try {
				if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
					return Long.valueOf(s);
				}
				return Double.valueOf(s);
			} catch (NumberFormatException e) {
				throw error();
			}
		}
	}
}
