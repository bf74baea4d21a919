/*
 * Tests MyUtil's JSON parsing into StringMap and StringMapArray, API URL building with Shift_JIS
 * encoding, and its HTTP helpers. The HTTP test runs a JDK HttpServer on an ephemeral port. One
 * handler answers in Shift_JIS with the charset declared, and another records the posted body and
 * method. The server is stopped before the last calls, so those requests cannot connect and must
 * return null.
 */
package jp.brabemex.android.estarap1.base.paid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.brabemex.android.estarap1.base.paid.util.MyUtil;
import jp.brabemex.android.estarap1.base.paid.util.StringMap;
import jp.brabemex.android.estarap1.base.paid.util.StringMapArray;

@RunWith(RobolectricTestRunner.class)
public class MyUtilTest {

    @Test
    public void responseParsingKeepsFlatScalarsAndNeverGivesNull() {
        // The body mixes scalars, a null, a nested object and a list that holds both objects and a
        // bare number, to show what each parser keeps.
        String body = "{\"is_ok\":1,\"subject\":\"\\u5dfb1\",\"gone\":null,\"obj\":{\"k\":1},"
                + "\"list\":[{\"work_id\":101,\"url\":\"\",\"nest\":[1]},7,{\"work_id\":102}]}";
        // Only flat scalars survive, as strings: the number 1 becomes "1", while the null, the
        // object and the list are dropped, so the size is 2.
        StringMap map = MyUtil.getStringMapFromString(body);
        assertEquals("1", map.get("is_ok"));
        assertEquals("\u5dfb1", map.get("subject"));
        assertEquals(2, map.size());

        // The bare 7 in the list is skipped. In the first object the nested array is dropped, and
        // work_id and the empty url are kept, giving size 2.
        StringMapArray list = MyUtil.getStringMapArrayFromString(body, "list");
        assertEquals(2, list.size());
        assertEquals(101, list.get(0).getInt("work_id"));
        assertEquals(2, list.get(0).size());
        assertEquals("102", list.get(1).get("work_id"));

        // A missing key, a key that is not an array, null input and non-JSON text all give an
        // empty result, never null.
        assertEquals(0, MyUtil.getStringMapArrayFromString(body, "infolist").size());
        assertEquals(0, MyUtil.getStringMapArrayFromString(body, "subject").size());
        assertEquals(0, MyUtil.getStringMapFromString(null).size());
        assertEquals(0, MyUtil.getStringMapFromString("<html>").size());
        assertEquals(0, MyUtil.getStringMapArrayFromString(null, "list").size());
    }

    @Test
    public void apiUrlKeepsTheQueryAndSjisEncodes() {
        // Points the API host at a fixed address for this check and clears it in finally so later
        // tests don't inherit it.
        System.setProperty("estar.host", "127.0.0.1:9");
        try {
            // urlEncodeSjis percent-encodes the character's Shift_JIS bytes. getAPIUrl adds the
            // host and API path and keeps the query exactly as given.
            assertEquals("http://127.0.0.1:9/api/android_p?cmd=ping&r=%82%A0",
                    MyUtil.getAPIUrl("cmd=ping&r=" + MyUtil.urlEncodeSjis("\u3042")));
        } finally {
            System.clearProperty("estar.host");
        }
        assertTrue(MyUtil.getTimedDeviceKey(null).endsWith("_" + MyUtil.getUnixtime()));
    }

    @Test
    public void httpHelpersDecodeCharsetPostAsGivenAndReturnNullOnFailure() throws Exception {
        final String[] posted = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The string helper must decode by the declared charset, while the bytes helper must
        // return the raw Shift_JIS bytes unchanged.
        server.createContext("/sjis", ex -> {
            byte[] b = "{\"s\":\"\u3042\"}".getBytes("Shift_JIS");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=Shift_JIS");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.createContext("/post", ex -> {
            // Records the body and the method in one string so a single assertion checks both.
            posted[0] = new String(ex.getRequestBody().readAllBytes(), "UTF-8") + " " + ex.getRequestMethod();
            ex.sendResponseHeaders(200, 2);
            OutputStream out = ex.getResponseBody();
            out.write("{}".getBytes());
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("\u3042", MyUtil.getStringMapFromString(MyUtil.getStringFromHttpGet(base + "/sjis")).get("s"));
            assertArrayEquals("{\"s\":\"\u3042\"}".getBytes("Shift_JIS"), MyUtil.getBytesFromHttpGet(base + "/sjis"));

            Map<String, String> params = new LinkedHashMap<String, String>();
            // Values are posted as given: the already-encoded %2B is not encoded again, and the
            // empty value still yields "signature=".
            params.put("purchase_data", "a%2Bb");
            params.put("signature", "");
            assertEquals("{}", MyUtil.getStringFromHttpPost(base + "/post", params));
            assertEquals("purchase_data=a%2Bb&signature= POST", posted[0]);

            // The JDK server answers 404 for a path with no context, and the helper returns null.
            assertNull(MyUtil.getStringFromHttpGet(base + "/missing"));
        } finally {
            server.stop(0);
        }
        // After stop the port no longer accepts connections, so the two-argument overload returns
        // null. An unparsable URL also gives null rather than an exception.
        assertNull(MyUtil.getStringFromHttpGet(base + "/sjis", 2000));
        assertNull(MyUtil.getBytesFromHttpGet("not a url"));
    }
}
