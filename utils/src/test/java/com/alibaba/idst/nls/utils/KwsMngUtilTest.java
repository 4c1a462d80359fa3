/*
 * Tests KwsMngUtil's keyword-list create, read, update and delete calls against a local
 * SpeechServiceStandIn, along with its file loader and Utility's byte conversions. The first test
 * runs one list through its whole lifecycle in order, because each step reuses the id returned by
 * create.
 */
package com.alibaba.idst.nls.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.SpeechServiceStandIn;

public class KwsMngUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keywordListIsCreatedReadUpdatedAndDeleted() throws Exception {
        // The service is stopped in finally, so a failed assertion still frees it.
        SpeechServiceStandIn service = SpeechServiceStandIn.start(0, 0, "ak-id", "ak-secret");
        try {
            File file = folder.newFile("keywords.txt");
            Files.writeString(file.toPath(), "hello\nworld\n");
            String json = KwsMngUtil.loadFromFile(file.getPath());
            KwsMngUtil util = KwsMngUtil.instance("127.0.0.1", service.httpPort());

            String created = util.create("ak-id", "ak-secret", json);
            // The create answer is JSON whose keyword_list_id is passed to every later call.
            String id = JsonParser.parseString(created).getAsJsonObject().get("keyword_list_id").getAsString();
            assertEquals(json, util.get("ak-id", "ak-secret", id));
            String other = "{\"keywords\":[{\"keyword\":\"other\",\"threshold\":0.5}]}";
            util.update("ak-id", "ak-secret", id, other);
            assertEquals(other, util.get("ak-id", "ak-secret", id));
            // A wrong secret returns a body mentioning the signature, not null, because HttpUtil
            // returns error bodies.
            assertTrue(util.get("ak-id", "wrong-secret", id).contains("signature"));
            util.delete("ak-id", "ak-secret", id);
            assertTrue(util.get("ak-id", "ak-secret", id).contains("not found"));
        } finally {
            service.stop();
        }
    }

    @Test
    public void loadFromFileGivesEveryLineAtTheFixedThreshold() throws Exception {
        File file = folder.newFile("two.txt");
        Files.writeString(file.toPath(), "hello\nworld\n");
        // Each line becomes one keyword at threshold 0.8, and the trailing newline adds no empty
        // entry.
        assertEquals("{\"keywords\":[{\"keyword\":\"hello\",\"threshold\":0.8},{\"keyword\":\"world\",\"threshold\":0.8}]}",
                KwsMngUtil.loadFromFile(file.getPath()));
        // A missing file yields an empty list rather than an exception.
        assertEquals("{\"keywords\":[]}", KwsMngUtil.loadFromFile(new File(folder.getRoot(), "missing").getPath()));
    }

    @Test
    public void utilityConvertsBigEndianIntsAndLittleEndianShorts() {
        // 300 is 1*256+44, so the big-endian bytes are 0,0,1,44.
        assertArrayEquals(new byte[] {0, 0, 1, 44}, Utility.int2byte(300));
        assertEquals(-2, Utility.byte2int(Utility.int2byte(-2), 0));
        short[] samples = new short[320];
        samples[0] = 0x1234;
        byte[] bytes = Utility.short2byte(samples);
        // Little-endian order puts the low byte 0x34 first, and 320 shorts give 640 bytes.
        assertEquals(0x34, bytes[0]);
        assertEquals(0x12, bytes[1]);
        assertEquals(640, bytes.length);
    }
}
