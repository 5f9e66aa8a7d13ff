/*
 * Checked exception for database operation failures, built from a message, a cause or both.
 */
package com.pelbevia.tongintegrator.adaptor.dbmapping.database.dboperate;

public class OperateException extends Exception {
    public OperateException(String msg) {
        super(msg);
    }

    public OperateException(Throwable cause) {
        super(cause);
    }

    public OperateException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
