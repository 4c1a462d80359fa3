/*
 * Hands out log4j loggers keyed by the session's app key. Each logger is created on the first
 * request for its key through DialogLoggerUtil and cached in a concurrent map for later calls.
 */
package com.alibaba.idst.nls.uds.core.log;

import com.alibaba.idst.nls.uds.context.DialogSession;
import com.alibaba.idst.nls.uds.core.context.DialogSessionImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DialogLoggerHub {
    private static final Logger log = LoggerFactory.getLogger(DialogLoggerHub.class);

    private Map<String, org.apache.logging.log4j.Logger> logHub = new ConcurrentHashMap<>();

    public org.apache.logging.log4j.Logger getLogger(DialogSession session) {
        // The session must be a DialogSessionImpl, because any other implementation makes this
        // cast throw.
        DialogSessionImpl sessionImpl = (DialogSessionImpl) session;
        String appkey = sessionImpl.getAppKey();

        if (logHub.containsKey(appkey)) {
            return logHub.get(appkey);

        } else {
            // 目前都用一个log文件
            String filename = "dialog";

            org.apache.logging.log4j.Logger logger = DialogLoggerUtil.createLogger(filename);

            // A null logger is not cached, so the next call for this app key tries to create it
            // again, and callers must handle a null return.
            if (logger != null) {
                logHub.put(appkey, logger);
                return logger;
            } else {
                return null;
            }
        }
    }
}
