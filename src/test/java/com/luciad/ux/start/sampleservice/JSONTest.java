/*
 * Checks the text that JSON.encode writes for log entries, exceptions and maps: field order,
 * escaping of quotes, tabs and newlines, null values, nested causes and the callback wrapper that
 * makes JSONP.
 */
package com.luciad.ux.start.sampleservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.luciad.ux.start.logging.LogService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JSONTest {

  @Test
  void logEntriesGiveTheirPublicFieldsAsJSONP() {
    // The message holds a quote, a tab and a newline, each of which must come out escaped.
    LogService.getLogger("owner", "tag").plain("say \"hi\"\tnow\n");
    List<LogService.LogEntry> log = LogService.getLog();
    // Only the last entry is encoded, as the shared log may hold entries from other tests; "cb"
    // wraps the array as a JSONP call.
    String json = JSON.encode(log.subList(log.size() - 1, log.size()), "cb");
    // The timestamp's value is not checked, only that its string starts here.
    assertTrue(json.startsWith("cb([{\"fOwner\":\"owner\",\"fLevel\":\"PLAIN\",\"fTimeStamp\":\""), json);
    assertTrue(json.endsWith("\",\"fTag\":\"tag\",\"fMessage\":\"say \\\"hi\\\"\\tnow\\n\",\"fThrowable\":null}]);"), json);
  }

  @Test
  void errorsGiveTheirClassMessageStackAndCause() {
    String json = JSON.encode(new IOException("outer", new IllegalStateException("inner")));
    // Stack frames are written as strings, the first from this test's package.
    assertTrue(json.startsWith("{\"className\":\"java.io.IOException\",\"message\":\"outer\",\"stackTrace\":[\"com.luciad."), json);
    assertTrue(json.contains(",\"cause\":{\"className\":\"java.lang.IllegalStateException\",\"message\":\"inner\",\"stackTrace\":[\""), json);
    // The innermost cause ends with a null cause.
    assertTrue(json.endsWith("\"],\"cause\":null}}"), json);
    assertEquals("{\"error\":\"No sample specified\"}", JSON.encode(Map.of("error", "No sample specified")));
    // singletonMap is used since Map.of rejects null values.
    assertEquals("{\"handle\":null}", JSON.encode(java.util.Collections.singletonMap("handle", null)));
  }
}
