/*
 * Tests the RNExcaliburDatabase module's query method through a ReactHost. The last argument picks
 * between executing a statement, answered true, and selecting rows, answered as an array of row
 * maps. Each test starts from a new host.
 */
package com.quanolor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReadableArray;
import com.quanolor.host.ReactHost;
import com.quanolor.host.ReactHost.Reply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RNExcaliburDatabaseModuleTest {
    private final ReactHost host = new ReactHost();

    /**
     * Runs sql as a select (false) and waits for the array of row maps.
     */
    private List<Object> select(String sql) throws Exception {
        return ((ReadableArray) host.call("RNExcaliburDatabase", "query", sql, false).await().value).toArrayList();
    }

    /**
     * The very first query, a select, already finds all four tables, so the schema exists before
     * any statement runs.
     */
    @Test
    public void firstQueryCreatesTheSchema() throws Exception {
        List<Object> names = new ArrayList<>();
        for (Object row : select("SELECT name FROM sqlite_master WHERE type = 'table'")) {
            names.add(((Map<?, ?>) row).get("name"));
        }
        assertTrue(names.toString(), names.containsAll(List.of("exc_logs", "sessions", "helps", "cells")));
    }

    @Test
    public void execWritesAndSelectReadsRowsAsStrings() throws Exception {
        assertEquals(true, host.call("RNExcaliburDatabase", "query",
                "INSERT INTO cells (CID, LAC, MNC, MCC, LATITUDE) VALUES (1, 2, 3, 208, 48.5)", true).await().value);

        // Every value comes back as a string, 48.5 included; the column the insert left out is
        // still present, as null.
        Map<String, Object> row = new HashMap<>();
        row.put("CID", "1");
        row.put("LAC", "2");
        row.put("MNC", "3");
        row.put("MCC", "208");
        row.put("LATITUDE", "48.5");
        row.put("LONGITUDE", null);
        assertEquals(List.of(row), select("SELECT * FROM cells"));
        // A table with no rows answers an empty list, not null.
        assertEquals(Collections.emptyList(), select("SELECT * FROM sessions"));
    }

    @Test
    public void failingStatementsReject() throws Exception {
        // A failing statement rejects with a Throwable whose message carries SQLite's error text.
        Reply exec = host.call("RNExcaliburDatabase", "query", "INSERT INTO missing (ID) VALUES (1)", true).await();
        assertTrue(exec.toString(), exec.error.getMessage().contains("no such table: missing"));
        Reply select = host.call("RNExcaliburDatabase", "query", "SELEC 1", false).await();
        assertTrue(select.toString(), select.error.getMessage().contains("syntax error"));
    }
}
