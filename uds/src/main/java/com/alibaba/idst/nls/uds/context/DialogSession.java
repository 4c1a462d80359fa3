package com.alibaba.idst.nls.uds.context;

/**
 * A dialog session as handed to DialogLoggerHub.
 */
public interface DialogSession {
}
