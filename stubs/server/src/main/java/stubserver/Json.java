// Stand-in server (for the app's chat and HTTP servers): the small JSON reader and writer it uses.
// Objects are LinkedHashMap, arrays ArrayList, numbers Long or Double.
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** Parses text; returns null for empty or broken input. */
	public static Object parse(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		try {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			return j.i == text.length() ? v : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Parses a JSON object; empty or broken input gives an empty map. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> obj(String text) {
		Object o = parse(text);
		return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
	}

	public static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int k = 0; k + 1 < kv.length; k += 2) {
			m.put((String) kv[k], kv[k + 1]);
		}
		return m;
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	/**
	 * Looser than the JSON standard: a bare word that is not true, false or null, and has no '.',
	 * 'e' or 'E', goes to Long.valueOf. So "+5" and "007" read as 5 and 7, where JSON rejects
	 * both.
	 */
	private Object value() {
		ws();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			i++;
			ws();
			if (s.charAt(i) == '}') {
				i++;
				return m;
			}
			while (true) {
				ws();
				String k = (String) value();
				ws();
				expect(':');
				m.put(k, value());
				ws();
				if (s.charAt(i) == ',') {
					i++;
				} else {
					expect('}');
					return m;
				}
			}
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			i++;
			ws();
			if (s.charAt(i) == ']') {
				i++;
				return l;
			}
			while (true) {
				l.add(value());
				ws();
				if (s.charAt(i) == ',') {
					i++;
				} else {
					expect(']');
					return l;
				}
			}
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			i++;
			while (true) {
				char d = s.charAt(i++);
				if (d == '"') {
					return b.toString();
				}
				if (d == '\\') {
					d = s.charAt(i++);
					switch (d) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					// Escapes outside JSON's set keep their letter, so \q reads as q, where the
					// JSON standard rejects it. The standard \", \\ and \/ also land here and come
					// out right.
					default: b.append(d);
					}
				} else {
					b.append(d);
				}
			}
		}
		int st = i;
		while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
			i++;
		}
		String w = s.substring(st, i);
		if (w.equals("true")) {
			return Boolean.TRUE;
		}
		if (w.equals("false")) {
			return Boolean.FALSE;
		}
		if (w.equals("null")) {
			return null;
		}
		if (w.indexOf('.') >= 0 || w.indexOf('e') >= 0 || w.indexOf('E') >= 0) {
			return Double.valueOf(w);
		}
		// An integer past the long range, such as 9223372036854775808, throws here, and parse then
		// returns null for the whole text. JSON itself puts no limit on a number's size.
		return Long.valueOf(w);
	}

	private void expect(char c) {
		if (s.charAt(i) != c) {
			throw new IllegalArgumentException("expected " + c + " at " + i);
		}
		i++;
	}

	public static String write(Object v) {
		StringBuilder b = new StringBuilder();
		write(b, v);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof Map) {
			b.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) v).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = it.next();
				str(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				if (it.hasNext()) {
					b.append(',');
				}
			}
			b.append('}');
		} else if (v instanceof List) {
			b.append('[');
			List<?> l = (List<?>) v;
			for (int k = 0; k < l.size(); k++) {
				if (k > 0) {
					b.append(',');
				}
				write(b, l.get(k));
			}
			b.append(']');
		} else if (v instanceof Double || v instanceof Float) {
			// JSON has no literal for NaN or the infinities, so this writer puts 0.0 in their
			// place rather than text a standard reader would refuse.
			double d = ((Number) v).doubleValue();
			// decimals always keep their point: the app casts some of them to Double
			b.append(Double.isNaN(d) || Double.isInfinite(d) ? "0.0" : Double.toString(d));
		} else if (v instanceof Number || v instanceof Boolean) {
			b.append(v.toString());
		} else {
			str(b, v.toString());
		}
	}

	private static void str(StringBuilder b, String t) {
		b.append('"');
		for (int k = 0; k < t.length(); k++) {
			char c = t.charAt(k);
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			default:
				if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
		}
		b.append('"');
	}

	// lenient field readers: the app sends numbers as strings and the reverse

	public static int i(Map<String, Object> m, String k, int def) {
		Object v = m.get(k);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1 : 0;
		}
		if (v instanceof String) {
			try {
				return (int) Double.parseDouble(((String) v).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	public static long l(Map<String, Object> m, String k, long def) {
		Object v = m.get(k);
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof String) {
			try {
				return (long) Double.parseDouble(((String) v).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	public static double d(Map<String, Object> m, String k, double def) {
		Object v = m.get(k);
		if (v instanceof Number) {
			return ((Number) v).doubleValue();
		}
		if (v instanceof String) {
			try {
				return Double.parseDouble(((String) v).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	public static String s(Map<String, Object> m, String k, String def) {
		Object v = m.get(k);
		return v == null ? def : v.toString();
	}

	/** The ints of an array field (numbers or numeric strings). */
	public static List<Integer> ints(Map<String, Object> m, String k) {
		List<Integer> r = new ArrayList<Integer>();
		Object v = m.get(k);
		if (v instanceof List) {
			for (Object o : (List<?>) v) {
				Map<String, Object> t = map("v", o);
				int n = i(t, "v", 0);
				if (n != 0) {
					r.add(n);
				}
			}
		}
		return r;
	}
}
