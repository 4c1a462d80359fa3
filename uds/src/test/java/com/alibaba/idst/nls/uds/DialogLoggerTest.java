/*
 * Checks that the DialogLoggerHub bean found by scanning the package returns the same logger for
 * the same app key and sends lines from different keys to logs/dialog.log. Also checks the text
 * format of DateUtil's current time.
 */
package com.alibaba.idst.nls.uds;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.idst.nls.uds.core.context.DialogSessionImpl;
import com.alibaba.idst.nls.uds.core.log.DialogLoggerHub;
import com.alibaba.idst.nls.uds.util.DateUtil;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.apache.logging.log4j.Logger;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class DialogLoggerTest {

    @Test
    public void hubFromSpringLogsEveryAppKeyToTheDialogFile() throws Exception {
        // Removes the file first, so the contains checks below only see lines from this run.
        Files.deleteIfExists(Paths.get("logs/dialog.log"));
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext("com.alibaba.idst.nls.uds")) {
            DialogLoggerHub hub = spring.getBean(DialogLoggerHub.class);
            Logger first = hub.getLogger(new DialogSessionImpl("key-a"));
            assertNotNull(first);
            // The session objects are distinct but have equal app keys, so sameness must come from
            // the key, not from the session instance.
            assertSame(first, hub.getLogger(new DialogSessionImpl("key-a")));
            first.info("line from a");
            hub.getLogger(new DialogSessionImpl("key-b")).info("line from b");
        }
        // The file is read only after the try block has closed the Spring context.
        String log = Files.readString(Paths.get("logs/dialog.log"));
        assertTrue(log, log.contains("line from a") && log.contains("line from b"));
    }

    @Test
    public void currentTimeHasMillisecondsAfterAColon() {
        String now = DateUtil.getCurrentTime();
        // The pattern requires the milliseconds to follow the seconds after a colon, not a dot,
        // with exactly three digits.
        assertTrue(now, now.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}:\\d{3}"));
    }
}
