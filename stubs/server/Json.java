// Tiny JSON reader/writer for the stand-in of the teacher app's backend (tests and local runs only).
// Objects read as LinkedHashMap, arrays as ArrayList, integral numbers as Long, others as Double.
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        if (p.i != p.s.length()) throw p.err("trailing characters");
        return v;
    }

    private IllegalArgumentException err(String what) {
        return new IllegalArgumentException("bad JSON at " + i + ": " + what);
    }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private boolean eat(char c) {
        ws();
        if (i < s.length() && s.charAt(i) == c) { i++; return true; }
        return false;
    }

    private void expect(char c) { if (!eat(c)) throw err("expected '" + c + "'"); }

    private Object value() {
        ws();
        if (i >= s.length()) throw err("unexpected end");
        char c = s.charAt(i);
        if (c == '{') {
            i++;
            Map<String, Object> m = new LinkedHashMap<>();
            if (eat('}')) return m;
            do { ws(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
            expect('}');
            return m;
        }
        if (c == '[') {
            i++;
            List<Object> l = new ArrayList<>();
            if (eat(']')) return l;
            do { l.add(value()); } while (eat(','));
            expect(']');
            return l;
        }
        if (c == '"') return string();
        for (String w : new String[]{"true", "false", "null"}) {
            if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
        }
        // Unlike standard JSON, this accepts a leading plus, leading zeros and a leading or
        // trailing dot (as in .5 or 5.). The scan takes any run of these characters and leaves the
        // check to Long.valueOf and Double.valueOf.
        int st = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String num = s.substring(st, i);
        if (num.isEmpty()) throw err("unexpected '" + c + "'");
        try {
            return num.matches("-?\\d{1,18}") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
        } catch (NumberFormatException e) { throw err("bad number " + num); }
    }

    private String string() {
        if (i >= s.length() || s.charAt(i) != '"') throw err("expected string");
        StringBuilder b = new StringBuilder();
        for (i++; ; ) {
            if (i >= s.length()) throw err("unterminated string");
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(i++);
            // Any escape other than n, t, r, b, f and u keeps the escaped character, so \q reads
            // as q, where standard JSON rejects it. Raw control characters inside a string are
            // also kept instead of refused.
            int k = "ntrbf".indexOf(e);
            if (k >= 0) b.append("\n\t\r\b\f".charAt(k));
            else if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
            else b.append(e);
        }
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v == null) b.append("null");
        else if (v instanceof String) quote((String) v, b);
        else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // Gson reads "12.0" into a List<Any> as Double; whole values go back out as integers.
            if (d == Math.rint(d) && Math.abs(d) < 1e15) b.append((long) d); else b.append(d);
        } else if (v instanceof Number || v instanceof Boolean) b.append(v);
        else if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) b.append(',');
                first = false;
                quote(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
            }
            b.append('}');
        } else if (v instanceof Iterable) {
            b.append('[');
            boolean first = true;
            for (Object o : (Iterable<?>) v) { if (!first) b.append(','); first = false; write(o, b); }
            b.append(']');
        } else quote(v.toString(), b);
    }

    private static void quote(String s, StringBuilder b) {
        b.append('"');
        for (char c : s.toCharArray()) {
            int k = "\"\\\n\r\t".indexOf(c);
            if (k >= 0) b.append('\\').append("\"\\nrt".charAt(k));
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        b.append('"');
    }
}
