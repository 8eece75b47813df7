/*
 * Base for the tests: start writes an edited copy of the bundled config.yml into the temporary
 * plug-in folder when settings are given, then boots a StandInServer printing into one shared
 * buffer. run feeds lines to that server and returns what they printed, and sql reads or changes
 * the SQLite file directly. start must come before run, and stopServer stops whatever still runs
 * after each test.
 */
package net.torvibex.buyorders;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.regex.Matcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the plug-in on the stand-in server in a temporary folder and drives it with console lines. */
abstract class ServerTest {
    @TempDir
    Path dir;
    /**
     * start and run reset this buffer so each returns only its own output.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    /** Starts with config.yml's "key: value" lines replaced by the settings given. */
    String start(String... settings) throws Exception {
        if (settings.length > 0) {
            String config;
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (String setting : settings) {
                String key = setting.substring(0, setting.indexOf(':'));
                // The key is the text before the first colon; only its first line, at any
                // indentation, is replaced, and quoteReplacement keeps $ and backslashes literal.
                config = config.replaceFirst("(?m)^( *)" + key + ":.*$", "$1" + Matcher.quoteReplacement(setting));
            }
            Files.createDirectories(folder());
            Files.writeString(folder().resolve("config.yml"), config);
        }
        output.reset();
        server = new StandInServer(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Starts with alice (op, $100) and bob online and trading enabled. */
    void market(String... settings) throws Exception {
        start(settings);
        run("join alice op", "join bob", "eco alice 100", "/bo admin enable");
    }

    void stop() throws Exception {
        server.stop();
        // Clearing the field keeps stopServer from stopping the same server twice.
        server = null;
    }

    @AfterEach
    void stopServer() throws Exception {
        if (server != null) {
            stop();
        }
    }

    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.execute(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    static String id(String player) {
        // Tests match claims' owner column with this, so it must equal the UUID the server gives
        // the named player.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)).toString();
    }

    Path folder() {
        return dir.resolve("plugins/ParagonBuyOrders");
    }

    /** The first column of the query's first row as text (null when there is none), or the update count. */
    String sql(String statement, Object... values) throws Exception {
        // A fresh connection per call, so this also works while the server is stopped.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + folder().resolve("buyorders.db"));
             PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            if (!ps.execute()) {
                return String.valueOf(ps.getUpdateCount());
            }
            try (ResultSet r = ps.getResultSet()) {
                return r.next() ? r.getString(1) : null;
            }
        }
    }
}
