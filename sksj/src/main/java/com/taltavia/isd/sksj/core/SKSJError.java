/*
 * Keeps one last-error code and text in static fields, shared by every caller and thread. Executor
 * writes them through set when a call fails, callers read them with getCode and getText, and reset
 * restores code 0 and empty text.
 */
package com.taltavia.isd.sksj.core;

import cft.isd.sksj.base.SKSJLogger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"errCode", "errText"})
public class SKSJError {
    @XmlTransient
    private static final SKSJLogger logger = new SKSJLogger(SKSJError.class);
    @XmlElement(name = "text")
    private static String errText = "";
    @XmlElement(name = "code")
    private static int errCode = 0;

    public static String getText() {
        return errText;
    }

    public static int getCode() {
        return errCode;
    }

    public static void reset() {
        SKSJError.errCode = 0;
        SKSJError.errText = "";
    }

    // A null exception is stored as E_UNEXPECTED with a fixed message. Every call, including that
    // one, logs the stored pair at error level.
    public static void set(SKSJException ex) {
        if (ex == null) {
            SKSJError.errCode = SKSJException.E_UNEXPECTED;
            SKSJError.errText = "Unknown error because exception is null.";
        } else {
            SKSJError.errCode = ex.getCode();
            SKSJError.errText = ex.getMessage();
        }
        logger.error(String.format("Code = [%d], Text = [%s]", errCode, errText));
    }
}
