/*
 * Holds the app key of one dialog session, fixed at construction and read back through getAppKey.
 */
package com.alibaba.idst.nls.uds.core.context;

import com.alibaba.idst.nls.uds.context.DialogSession;

public class DialogSessionImpl implements DialogSession {
    private final String appKey;

    public DialogSessionImpl(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
