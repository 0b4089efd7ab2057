// Stand-in for the vendor usage-statistics SDK (the shrunk names the app uses). There is no
// statistics server: each event and page start/stop is kept in memory with the device id that the
// app supplies through config.Config slot 2, and can be read back with records().
package l3;

import android.content.Context;

import config.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class e_2 {
    private static e_2 instance;
    private final c options;
    private final List<String> records = new ArrayList<>();

    private e_2(c options) {
        this.options = options;
    }

    /** Initialises the SDK. */
    public static synchronized void b(Context context, d_2 type, String appKey, c options) {
        if (instance == null) {
            instance = new e_2(options);
        }
    }

    /** The SDK; throws while it is not initialised. */
    public static synchronized e_2 a() {
        if (instance == null) {
            throw new IllegalStateException("usage stats SDK not initialised");
        }
        return instance;
    }

    /** An event on a page. */
    public void d(String event, String page, Map<String, String> properties) {
        add("event " + event + " page " + page + " " + properties);
    }

    /** A page starts. */
    public void f(String page) {
        add("start " + page);
    }

    /** A page stops. */
    public void g(String page) {
        add("stop " + page);
    }

    private synchronized void add(String record) {
        if (options.enabled) {
            records.add(record + " device " + Config.getStringSlot2());
        }
    }

    public synchronized List<String> records() {
        return Collections.unmodifiableList(new ArrayList<>(records));
    }
}
