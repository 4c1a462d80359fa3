/*
 * Runs the library's dialog logger, date helper, keyword-list client and byte helpers once each
 * against a SpeechServiceStandIn on loopback, printing each answer. The arguments are read by
 * position: args[0] is the app key for the log session, args[1] is the keyword file, and args[2]
 * is the number to convert.
 */
package example;

import com.alibaba.idst.nls.uds.core.context.DialogSessionImpl;
import com.alibaba.idst.nls.uds.core.log.DialogLoggerHub;
import com.alibaba.idst.nls.uds.util.DateUtil;
import com.alibaba.idst.nls.utils.KwsMngUtil;
import com.alibaba.idst.nls.utils.Utility;
import com.google.gson.JsonParser;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import standin.SpeechServiceStandIn;

/**
 * Uses the library parts against the speech-service stand-in on loopback.
 * Arguments: an app key, a keyword file (one keyword a line) and a number.
 */
public class Example {
    private static final String AK_ID = "example-ak-id";
    private static final String AK_SECRET = "example-ak-secret";

    public static void main(String[] args) throws Exception {
        SpeechServiceStandIn service = SpeechServiceStandIn.start(0, 0, AK_ID, AK_SECRET);
        // The Spring context is built by scanning com.alibaba.idst.nls.uds for beans. The
        // try-with-resources closes it when the logging step ends, before any keyword call is
        // made.
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext("com.alibaba.idst.nls.uds")) {
            spring.getBean(DialogLoggerHub.class).getLogger(new DialogSessionImpl(args[0])).info("dialog of app key " + args[0]);
            System.out.println("logged a line for app key " + args[0] + " to logs/dialog.log");
        }
        System.out.println("current time: " + DateUtil.getCurrentTime());

        String keywords = KwsMngUtil.loadFromFile(args[1]);
        KwsMngUtil util = KwsMngUtil.instance("127.0.0.1", service.httpPort());
        String created = util.create(AK_ID, AK_SECRET, keywords);
        System.out.println("create: " + created);
        // The create answer must be a JSON object with a string keyword_list_id, or the parse
        // throws. That id feeds the get, update and delete calls below.
        String id = JsonParser.parseString(created).getAsJsonObject().get("keyword_list_id").getAsString();
        System.out.println("get: " + util.get(AK_ID, AK_SECRET, id));
        System.out.println("update: " + util.update(AK_ID, AK_SECRET, id, keywords));
        System.out.println("delete: " + util.delete(AK_ID, AK_SECRET, id));
        // Asks again for the deleted id, so the answer for a removed list is printed too.
        System.out.println("get after delete: " + util.get(AK_ID, AK_SECRET, id));

        int number = Integer.parseInt(args[2]);
        // byte2int reads from offset 0 of the array that int2byte returns.
        System.out.println(number + " through int2byte and byte2int: " + Utility.byte2int(Utility.int2byte(number), 0));
        service.stop();
    }
}
