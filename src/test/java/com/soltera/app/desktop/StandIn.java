package com.soltera.app.desktop;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

/**
 * One terminal stand-in (stubs/terminal.py) on the broker, with a MAC of its own, so that tests
 * running next to other terminals read only what was sent to theirs. Its state is the JSON file
 * that it rewrites after every message.
 */
class StandIn implements AutoCloseable {

    final String mac = String.format("%012x", new Random().nextLong() & 0xffffffffffffL);
    final String type;
    final Path state;
    final Path log;
    Process process;

    StandIn(String type) throws Exception {
        this.type = type;
        state = Files.createTempFile("terminal", ".json");
        log = Files.createTempFile("terminal", ".log");
        state.toFile().deleteOnExit();
        log.toFile().deleteOnExit();
        start();
    }

    /** Starts the terminal with an empty memory and waits until it listens. */
    void start() throws Exception {
        process = new ProcessBuilder("/usr/bin/python3", "stubs/terminal.py", mac, type, "127.0.0.1",
                "--state", state.toString()).directory(new File(System.getProperty("basedir", ".")))
                .redirectErrorStream(true).redirectOutput(Redirect.to(log.toFile())).start();
        for (int i = 0; i < 100 && !Files.readString(log).contains("subscribed"); i++) {
            Thread.sleep(100);
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> state() throws Exception {
        return (Map<String, Object>) new Json(Files.readString(state)).value();
    }

    /** What the terminal holds in each slot: slot -> {sap, pin, template, card}. */
    @SuppressWarnings("unchecked")
    Map<String, Map<String, Object>> users() throws Exception {
        return (Map<String, Map<String, Object>>) state().get("users");
    }

    /** Waits up to 10 s for the state to satisfy the condition, and returns it. */
    Map<String, Object> await(Predicate<Map<String, Object>> condition) throws Exception {
        Map<String, Object> s = state();
        for (int i = 0; i < 100 && !condition.test(s); i++) {
            Thread.sleep(100);
            s = state();
        }
        return s;
    }

    /** The JSON that Python's json.dump writes: objects, arrays, strings, integers, floats, true, false, null. */
    static class Json {
        final String s;
        int at;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            while (Character.isWhitespace(s.charAt(at))) {
                at++;
            }
            char c = s.charAt(at);
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                at++;
                while (true) {
                    while (Character.isWhitespace(s.charAt(at)) || s.charAt(at) == ',') {
                        at++;
                    }
                    if (s.charAt(at) == '}' || s.charAt(at) == ']') {
                        at++;
                        return c == '{' ? map : list;
                    }
                    if (c == '[') {
                        list.add(value());
                    } else {
                        String key = (String) value();
                        at = s.indexOf(':', at) + 1;
                        map.put(key, value());
                    }
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (at++; s.charAt(at) != '"'; at++) {
                    // the values are ASCII without control characters: only \" and \\ are escaped
                    b.append(s.charAt(at) == '\\' ? s.charAt(++at) : s.charAt(at));
                }
                at++;
                return b.toString();
            }
            int end = at;
            while (end < s.length() && ",}] \n".indexOf(s.charAt(end)) < 0) {
                end++;
            }
            String word = s.substring(at, end);
            at = end;
            switch (word) {
                case "true":
                    return true;
                case "false":
                    return false;
                case "null":
                    return null;
                default:
                    return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
            }
        }
    }
}
