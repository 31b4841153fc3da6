package cft.isd.sksj.core;

import cft.isd.sksj.xml.transform.SksjXslStorage;

import com.taltavia.isd.sksj.api.ICertInfo;
import com.taltavia.isd.sksj.core.SKSJException;

import org.junit.Test;

import static org.junit.Assert.*;

public class SKSJCtxTest {

    @Test
    public void getCertInfoOfBase64Certificate() throws Exception {
        // the embedded FTC XSL worker certificate, base64 in lines of 64 as pages send it
        String b64 = SksjXslStorage.FTC_XSL_WORKER.replaceAll("-----[A-Z ]+-----|\\s", "").replaceAll("(.{64})", "$1\r\n");
        ICertInfo info = new SKSJCtx().getCertInfo(b64);
        assertTrue(info.getSubjectDN(), info.getSubjectDN().contains("FTC XSL worker"));
        assertTrue(info.getIssuerDN(), info.getIssuerDN().contains("Class 3 CA"));
        // The version is given as a string.
        assertEquals("3", info.getVersion());
    }

    @Test(expected = SKSJException.CertificateException.class)
    public void getCertInfoRefusesNonCertificate() throws Exception {
        // Valid base64 whose bytes are not a certificate.
        new SKSJCtx().getCertInfo("bm90IGEgY2VydGlmaWNhdGU=");
    }
}
