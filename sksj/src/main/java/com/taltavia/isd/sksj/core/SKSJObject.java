/*
 * Exposes the ISKSJObject API as a thin layer over one SKSJCore held per instance. Nearly every
 * method wraps a single core call in an anonymous Executor and runs it through execute, passing an
 * action label and, for most, the argument rendered as text. init and destroy switch the isInit
 * flag. Most other methods check that flag first and throw SKSJException.InitFailedAtRuntime
 * before reaching the core when it is false. The error getters, resetError, showMessageBox and
 * both version getters skip that check and run in any state, so init must succeed before the
 * guarded calls can reach the core.
 */
package com.taltavia.isd.sksj.core;

import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.core.SKSJCore;

import com.taltavia.isd.sksj.api.ICardContainer;
import com.taltavia.isd.sksj.api.ICardInfo;
import com.taltavia.isd.sksj.api.ICertInfo;
import com.taltavia.isd.sksj.api.ISKSJObject;
import com.taltavia.isd.sksj.api.ISignedDataList;
import com.taltavia.isd.sksj.api.ISignedDataToken;

import java.util.List;

public final class SKSJObject implements ISKSJObject {
    /**
     * Static, so every SKSJObject writes through the same logger; it carries the init and destroy
     * markers and the trace lines of the unguarded methods.
     */
    private final static SKSJLogger logger = new SKSJLogger(SKSJObject.class);

    /**
     * The only collaborator: every API call ends up on this object, so any state such as selected
     * card, provider, signature query or attachments lives here, not in this class.
     */
    private SKSJCore sksjCore;
    /**
     * Becomes true only when sksjCore.init returns normally, and false again only when
     * sksjCore.destroy returns normally; every guarded method reads it before touching the core.
     */
    private boolean isInit = false;

    {
        // Instance initializer, run before any constructor body, so sksjCore is never null even on
        // an instance that was never initialised.
        sksjCore = new SKSJCore();
        new SKSJLogger(SKSJObject.class);
    }

    /**
     * Idempotent start-up: a second call after success returns at once. Failures are not thrown
     * but stored through SKSJError.set, so callers must check the error state afterwards. On
     * failure isInit stays false, guarded methods keep throwing, and a later init retries the
     * core.
     */
    public void init() {
        // Early return happens before the try block, so a repeat call writes neither the start nor
        // the end marker to the log.
        if(isInit) {
            // ignore repeat call 'init' method
            return ;
        }
        try {
            logger.info("===== SKSJ initialization start =====");
            sksjCore.init();
            // Placed after the core call so that any exception skips it and leaves the object
            // uninitialised.
            isInit = true;
        }
        catch(SKSJException ex) {
            // Library exceptions are recorded unchanged.
            SKSJError.set(ex);
        }
        catch(Throwable ex) {
            // Anything else, Errors included, is wrapped in UnexpectedErrorException, so
            // SKSJError.set only ever receives SKSJException types from this method.
            SKSJError.set(new SKSJException.UnexpectedErrorException(ex));
        }
        finally {
            // Runs on both success and failure, so every logged start marker is paired with an end
            // marker.
            logger.info("===== SKSJ initialization end =====");
        }
    }

    /**
     * Mirrors init. It is a no-op when never initialised or already destroyed. Errors go to
     * SKSJError instead of being thrown, and if the core call fails isInit stays true, so guarded
     * methods still reach the core and destroy can be called again.
     */
    public void destroy() {
        if(!isInit) {
            // ignore repeat call 'destroy' method
            return ;
        }
        try {
            logger.info("===== SKSJ termination start =====");
            sksjCore.destroy();
            isInit = false;
        }
        catch(SKSJException ex) {
            SKSJError.set(ex);
        }
        catch(Throwable ex) {
            SKSJError.set(new SKSJException.UnexpectedErrorException(ex));
        }
        finally {
            logger.info("===== SKSJ termination end =====");
        }
    }

    /**
     * Has no isInit check, so it can be called in any state. The Long from execute is unboxed into
     * code, and the trace comes after the call so it can include the value.
     */
    @Override
    public long getErrCode() {
        long code = new Executor<Long>() {
            @Override
            public Long run() {
                return sksjCore.getErrCode();
            }
        }.execute();

        if(logger.isTraceEnabled()) logger.trace("- error code " + code);
        return code;
    }

    /**
     * Unguarded like getErrCode; the trace line is written before the core call and carries no
     * value.
     */
    @Override
    public String getErrText() {
        if(logger.isTraceEnabled()) logger.trace("- error text");

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getErrText();
            }
        }.execute();
    }

    /**
     * Unguarded. The type argument Void and the return null exist only because Executor is generic
     * and run must return something.
     */
    @Override
    public void resetError() {
        if(logger.isTraceEnabled()) logger.trace("- reset error");

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.resetError();
                return null;
            }
        }.execute();
    }

    /**
     * Shows the common pattern: check the isInit guard, then run the core call through execute
     * with a label and the raw argument text, here the level string as passed.
     */
    @Override
    public void setLogLevel4SKS(final String level) {
        // InitFailedAtRuntime is thrown without a throws clause, which the compiler allows only
        // for an unchecked exception, so callers are not forced to catch it.
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.setLogLevel4SKS(level);
                return null;
            }
        }.execute("set sks log level", level);
    }

    @Override
    public void setLogLevel4FUN(final String level) {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.setLogLevel4FUN(level);
                return null;
            }
        }.execute("set fun log level", level);
    }

    @Override
    public void setLanguage(final String lang) {
        // Checked before the anonymous Executor is built, so an uninitialised object never reaches
        // sksjCore.
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            // This run declares throws SKSJException; other overrides in this class declare throws
            // Exception, which Java allows only if Executor.run itself declares Exception or a
            // broader type.
            @Override
            public Void run() throws SKSJException{
                sksjCore.setLanguage(lang);
                return null;
            }
        }.execute("set lang", lang);
    }

    /**
     * Passes true as the second execute argument, as most getters here do (getKeyDir,
     * getStandardXMLDSig, getTRNMOD, getSystemInfo); setters instead pass the argument text.
     */
    @Override

    public String getLanguage() {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getLanguage();
            }
        }.execute("get lang", true);
    }

    /**
     * Unguarded, so it runs before init. The parameters are not declared final, but they are never
     * reassigned, so the anonymous class can capture them as effectively final. The Executor is
     * built with 0.
     */
    @Override
    public int showMessageBox(String lpText, String lpCaption, int uType)
    {
        if(logger.isTraceEnabled()) logger.trace("- show message box");

        return new Executor<Integer>(0) {
            @Override
            public Integer run() {
                return sksjCore.showMessageBox(lpText, lpCaption, uType);
            }
        }.execute();
    }

    /**
     * Builds the label detail by concatenation: id 3 with color "#FF0000" gives "[3, #FF0000]".
     */
    @Override
    public void setViewColor(final int id, final String color){
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.setViewColor(id, color);
                return null;
            }
        }.execute("set color of view", "[" + id + ", " + color + "]");
    }

    /**
     * Unguarded and built with the no-argument Executor constructor, unlike getProductVersion
     * below.
     */
    @Override
    public String getVersion() {
        if(logger.isTraceEnabled()) logger.trace("- get version");

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getVersion();
            }
        }.execute();
    }

    /**
     * Also unguarded, but the Executor is constructed with null, and this run declares throws
     * SKSJException.
     */
    @Override
    public String getProductVersion() {
        if(logger.isTraceEnabled()) logger.trace("- get product version");

        return new Executor<String>(null) {
            @Override
            public String run() throws SKSJException {
                return sksjCore.getProductVersion();
            }
        }.execute();
    }

    /**
     * Guarded call with only a label; nothing about arguments is passed to execute.
     */
    @Override
    public void clean(){
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.clean();
                return null;
            }
        }.execute("clean");
    }

    /**
     * prv_id + "" turns the int into text, so 5 becomes "5". The boolean result comes back boxed
     * from execute and is unboxed on return.
     */
    @Override
    public boolean setProvider(final int prv_id) {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.setProvider(prv_id);
            }
        }.execute("set csp", prv_id + "", true);
    }

    /**
     * Only the attribute type goes into the label text; an attr_type of 2 gives "2".
     */
    @Override
    public String getCurrentProviderAttr(final int attr_type) {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>(null) {
            @Override
            public String run() throws SKSJException {
                return sksjCore.getCurrentProviderAttr(attr_type);
            }
        }.execute("current provider attr", attr_type + "");
    }

    /**
     * Both ints are joined into one detail string: num 0 and attr_type 2 give "0, 2". The trailing
     * true follows the getter pattern.
     */
    @Override
    public String getProviderAttr(final int num, final int attr_type) {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>(null) {
            @Override
            public String run() throws SKSJException {
                return sksjCore.getProviderAttr(num, attr_type);
            }
        }.execute("provider attr", num + ", " + attr_type, true);
    }

    /**
     * Same boolean wrapper shape as setProvider: Executor built with false, the key type as text,
     * and a trailing true.
     */
    @Override
    public boolean importKey(final int key_type)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.importKey(key_type);
            }
        }.execute("import key", key_type + "", true);

    }

    /**
     * The key type is logged as text; no trailing flag is passed, unlike importKey.
     */
    @Override
    public String getCert(final int key_type)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>() {
            @Override
            public String run() throws SKSJException {
                return sksjCore.getCert(key_type);
            }
        }.execute("get certificate", key_type + "");
    }

    /**
     * Only the label reaches execute; the certificate text itself is not passed as detail.
     */
    @Override
    public ICertInfo getCertInfo(final String cert)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<ICertInfo>() {
            @Override
            public ICertInfo run() throws SKSJException {
                return sksjCore.getCertInfo(cert);
            }
        }.execute("certificate info");
    }

    /**
     * No argument, so execute gets the label alone.
     */
    @Override
    public boolean exportCert()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.exportCert();
            }
        }.execute("export cert");
    }

    /**
     * Getter shape: label plus true, with no argument text.
     */
    @Override
    public String getKeyDir()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getKeyDir();
            }
        }.execute("key dir", true);
    }

    @Override
    public void changeKeyDir()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.changeKeyDir();
                return null;
            }
        }.execute("change key dir");
    }

    /**
     * Returns a boxed Boolean, and unlike the other boolean methods the Executor is constructed
     * with true rather than false.
     */
    @Override
    public Boolean checkKeyDir()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(true) {
            @Override
            public Boolean run() {
                return sksjCore.checkKeyDir();
            }
        }.execute("check key dir", true);
    }

    /**
     * The password type is rendered as text, so 1 becomes "1", and passed with a trailing true.
     */
    @Override
    public boolean changeKeyPwd(final int type)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() {
                return sksjCore.changeKeyPwd(type);
            }
        }.execute("change password", type + "", true);
    }

    /**
     * Core call only; run may throw SKSJException, which is left to Executor.execute to deal with.
     */
    @Override
    public void acceptCard()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.acceptCard();
                return null;
            }
        }.execute("accept card");
    }

    /**
     * The PIN number is captured by the anonymous class but not passed to execute, so it appears
     * only in the core call.
     */
    @Override
    public void changePIN(final int pinNumber) {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.changePIN(pinNumber);
                return null;
            }
        }.execute("change PIN");
    }

    @Override
    public void unblockPIN() {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.unblockPIN();
                return null;
            }
        }.execute("unblock PIN");
    }

    /**
     * Returns whatever ICardInfo the core hands back, unchanged.
     */
    @Override
    public ICardInfo getCardInfo() {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<ICardInfo>() {
            @Override
            public ICardInfo run() throws SKSJException {
                return sksjCore.getCardInfo();
            }
        }.execute("card info");
    }

    /**
     * The list from the core is returned as-is; this class makes no copy.
     */
    @Override
    public List<ICardInfo> getCardsInfo() {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<List<ICardInfo>>() {
            @Override
            public List<ICardInfo> run() throws SKSJException {
                return sksjCore.getCardsInfo();
            }
        }.execute("cards info");
    }

    /**
     * String.format builds the detail: id 2 with serial "A1" gives "id [2], serial [A1]", and a
     * null serial renders as "serial [null]".
     */
    @Override
    public void setCardByHandle(final int id, final String serial) {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.setCardByHandle(id, serial);
                return null;
            }
        }.execute("set card", String.format("id [%d], serial [%s]", id, serial));
    }

    //region card container
    @Override
    public List<ICardContainer> getCardContainers() {

        // Guard placed first in the container group as in every guarded method, so listing,
        // selecting and deleting containers all require a completed init.
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<List<ICardContainer>>() {
            @Override
            public List<ICardContainer> run() throws SKSJException {
                return sksjCore.getCardContainers();
            }
        }.execute("card containers info");
    }

    /**
     * The container id is passed as text, so 7 becomes "7".
     */
    @Override
    public void setCardContainer(final int id) {

        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.setCardContainer(id);
            return null;
            } }.execute("set container", id + "");
    }

    /**
     * Both values form the detail: id 4 with flags 0 gives "4, 0".
     */
    @Override
    public void deleteCardContainer(final int id, final int flags) {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.deleteCardContainer(id, flags);
                return null;
            }
        }.execute("delete container", id + ", " + flags);
    }
    //endregion

    public String getCardType()
    {
        // Same guard and wrapper as the other getters, but execute receives only the label,
        // without the trailing true.
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();
        return new Executor<String>(){
            @Override
            public String run() throws SKSJException {
                return sksjCore.getCardType();
            }
        }.execute("card type");

    }

    /**
     * Concatenating the boolean renders it as "true" or "false" in the detail text.
     */
    @Override
    public void markCertRequestAsPaired(final boolean isPaired)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.markCertRequestAsPaired(isPaired);
                return null;
            }
        }.execute("certificate request will mark as paired", isPaired + "");
    }

    /**
     * Convenience overload that forwards with a null ekuOIDs. The guard runs in the three-argument
     * version, so it still applies here.
     */
    @Override
    public String genRequestCert(final int type, final String subject){
        return genRequestCert(type, subject, null);
    }

    /**
     * Builds the detail from all three values. The two-argument overload with type 1 and subject
     * "CN=Test" yields "DN: [CN=Test], EKU OIDs: [null], 1", because concatenating null gives
     * "null".
     */
    @Override
    public String genRequestCert(final int flags, final String subject, final String ekuOIDs)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>() {
            @Override
            public String run() throws SKSJException {
                return sksjCore.genRequestCert(flags, subject, ekuOIDs);
            }
        }.execute("generate new certificate request", "DN: [" + subject + "], EKU OIDs: [" + ekuOIDs + "], " + flags);
    }

    /**
     * This run declares the broad throws Exception rather than SKSJException, so any checked
     * exception from the core call passes on to execute.
     */
    @Override
    public boolean putCert(final int CType, final String crt)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws Exception {
                return sksjCore.putCert(CType, crt);
            }
        }.execute("put new certificate", CType + "");
    }

    /**
     * Forwards with a null ekuOIDs; for type 1 the three-argument version logs "EKU OIDs: [null],
     * 1".
     */
    @Override
    public String genReRegisterRequestCert(final int type) {
        return genReRegisterRequestCert(type, null);
    }

    /**
     * Guarded re-register request; the flags value follows the OIDs in the detail text.
     */
    @Override
    public String genReRegisterRequestCert(final int flags, final String ekuOIDs) {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>() {
            @Override
            public String run() throws SKSJException {
                return sksjCore.genReRegisterRequestCert(flags, ekuOIDs);
            }
        }.execute("generate certificate request", "EKU OIDs: [" + ekuOIDs + "], " + flags);
    }

    /**
     * Counterpart of putCert for the re-register path, with the same label shape: the certificate
     * type only, never the certificate text.
     */
    @Override
    public boolean putReRegisteredCert(final int CType, final String crt) {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.putReRegisteredCert(CType, crt);
            }
        }.execute("put certificate", CType + "");
    }

    /**
     * Joins name and hash with "?": name "doc.xsl" and hash "ab12" give "doc.xsl?ab12".
     */
    @Override
    public boolean checkXsl(final String name, final String hash)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() {
                return sksjCore.checkXsl(name, hash);
            }
        }.execute("check xsl in local storage", name + "?" + hash, true);
    }

    /**
     * Neither the xmls value nor the stylesheet is passed to execute; only the label is.
     */
    @Override
    public void storeXsl(final String xmls, final String xsl)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.storeXsl(xmls, xsl);
                return null;
            }
        }.execute("store xsl");
    }

    /**
     * The format id is rendered as text in the detail.
     */
    @Override
    public void setStandardXMLDSig(final int id)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.setStandardXMLDSig(id);
                return null;
            }
        }.execute("set signature format", id + "");
    }

    /**
     * The Integer from execute is unboxed into the int return value.
     */
    @Override
    public int getStandardXMLDSig()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Integer>() {
            @Override
            public Integer run() {
                return sksjCore.getStandardXMLDSig();
            }
        }.execute("signature format", true);
    }

    /**
     * The digest string goes into the detail unchanged.
     */
    @Override
    public void setHashAlgorithm(final String digest)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.setHashAlgorithm(digest);
                return null;
            }
        }.execute("hash alg", digest);
    }

    /**
     * The document is captured for the core call but not given to execute, so its content never
     * becomes detail text.
     */
    @Override
    public String createSignature(final String doc)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>() {
            @Override
            public String run() throws SKSJException {
                return sksjCore.createSignature(doc);
            }
        }.execute("create signature");
    }

    /**
     * Defaults showDocument to true and relies on the two-argument overload for the init guard.
     */
    @Override
    public boolean verifySignature(final String document)
    {
        return verifySignature(document, true);
    }

    /**
     * The flag is rendered as "yes" or "no" in the detail text rather than as true or false.
     */
    @Override
    public boolean verifySignature(final String document, final boolean showDocument)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.verifySignature(document, showDocument);
            }
        }.execute("verify signature, show document", (showDocument) ? "yes" : "no", true);
    }

    /**
     * The detail includes options and the flag but not data: options "opt" with flag 1 gives
     * "OPTION: [opt], 1". The label ends with a space.
     */
    @Override
    public Object createSignatureEx(final String options, final String data, final int flag)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();
        return new Executor<Object>(null) {
            @Override
            public Object run() throws SKSJException {
                return sksjCore.createSignatureEx(options,data,flag);
            }
        }.execute("create signature, extended ", "OPTION: [" + options + "], " + flag);
    }

    /**
     * Shares its label with the int overload, and uri is left out of the detail, so the two
     * overloads differ in the log only by the trailing flag text.
     */
    @Override
    public Object createSignatureEx(final String options, final String data, final String uri) {

        if(!isInit) throw new SKSJException.InitFailedAtRuntime();
        return new Executor<Object>(null) {
            @Override
            public Object run() throws SKSJException {
                return sksjCore.createSignatureEx(options,data,uri);
            }
        }.execute("create signature, extended ", "OPTION: [" + options + "]");
    }

    /**
     * The signature-query calls (add, add URI, add with URI, clear, sign, start, sign by one,
     * stop) each forward to the same sksjCore, so whatever query they build is held there.
     */
    @Override
    public void addToSignatureQuery(final String data)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.addToSignatureQuery(data);
                return null;
            }
        }.execute("add to query");
    }

    /**
     * The detail puts the URI in brackets followed by the index: uri "doc1" with index 2 gives
     * "[doc1] to 2".
     */
    @Override
    public void addURIToSignatureQuery(final String uri, final int index)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.addURIToSignatureQuery(uri, index);
                return null;
            }
        }.execute("add uri to query", "[" + uri + "] to " + index);
    }

    /**
     * Only the URI is logged; the data is left out of the detail text.
     */
    @Override
    public void addToSignatureQueryWithURI(final String data, final String uri)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.addToSignatureQueryWithURI(data, uri);
                return null;
            }
        }.execute("add to query with uri", "[" + uri + "]");
    }

    /**
     * Label only, like the other query calls without arguments.
     */
    @Override
    public void clearSignatureQuery()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.clearSignatureQuery();
                return null;
            }
        }.execute("clear query");
    }

    /**
     * Returns the ISignedDataList built by the core without further handling.
     */
    @Override
    public ISignedDataList signQuery()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<ISignedDataList>() {
            @Override
            public ISignedDataList run() throws SKSJException {
                return sksjCore.signQuery();
            }
        }.execute("create all signatures in query");
    }

    /**
     * The Executor is built with false, and execute gets the label and true but no argument text.
     */
    @Override
    public boolean startSignQuery()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.startSignQuery();
            }
        }.execute("start sign query", true);
    }

    /**
     * The index becomes the detail text, so 0 gives "0".
     */
    @Override
    public ISignedDataToken signQueryByOne(final int index)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<ISignedDataToken>() {
            @Override
            public ISignedDataToken run() throws SKSJException {
                return sksjCore.signQueryByOne(index);
            }
        }.execute("create signature in query", index + "");
    }

    /**
     * Label only.
     */
    @Override
    public void stopSignQuery()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() throws SKSJException {
                sksjCore.stopSignQuery();
                return null;
            }
        }.execute("stop sign query");
    }

    /**
     * Only flags is logged; data is left out.
     */
    @Override
    public String createCMS(final int flags, final String data)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>() {
            @Override
            public String run() throws SKSJException {
                return sksjCore.createCMS(flags, data);
            }
        }.execute("create CMS", flags + "");
    }

    /**
     * Getter shape: label plus true.
     */
    @Override
    public String getTRNMOD()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getTRNMOD();
            }
        }.execute("transport module", true);
    }

    /**
     * The module string is passed unchanged as detail.
     */
    @Override
    public void setTRNMOD(final String trnmod)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.setTRNMOD(trnmod);
                return null;
            }
        }.execute("set transport module", trnmod);
    }

    /**
     * The boolean is rendered as "yes" or "no" as in verifySignature.
     */
    @Override
    public void disableAttachInfoStrongMode(final boolean disableStrongMode)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.disableAttachInfoStrongMode(disableStrongMode);
                return null;
            }
        }.execute("disable attachment info strong mode", (disableStrongMode) ? "yes" : "no");
    }

    /**
     * No argument; the Executor is built with false, and execute gets the label and true.
     */
    @Override
    public boolean addFile()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.addFile();
            }
        }.execute("attach file", true);
    }

    /**
     * The remote URI itself is the detail, followed by true.
     */
    @Override
    public boolean addURI(final String remoteURI)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.addURI(remoteURI);
            }
        }.execute("attach URI", remoteURI, true);

    }

    /**
     * Both URIs are joined with ", " into one detail string before the trailing true.
     */
    @Override
    public boolean addLocalAndRemoteURI(final String localURI, final String remoteURI)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() throws SKSJException {
                return sksjCore.addLocalAndRemoteURI(localURI, remoteURI);
            }
        }.execute("attach local & remote URI", localURI + ", " + remoteURI, true);
    }

    /**
     * Label only, with no argument text.
     */
    @Override
    public void removeURI()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.removeURI();
                return null;
            }
        }.execute("remove attaches");
    }

    /**
     * The index is logged as text; no trailing flag.
     */
    @Override
    public String getURIElement(final int index)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getURIElement(index);
            }
        }.execute("attached URI, by index", index + "");
    }

    /**
     * The Executor is built with 0, and the Integer result is unboxed on return.
     */
    @Override
    public int getURIListSize()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();
        return new Executor<Integer>(0) {
            @Override
            public Integer run() {
                return sksjCore.getURIListSize();
            }
        }.execute("number of attaches");
    }

    /**
     * Same shape as getKeyDir: label plus true.
     */
    @Override
    public String getExternalKeyDir()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getExternalKeyDir();
            }
        }.execute("external key dir", true);
    }

    /**
     * Counterpart of changeKeyDir, with label only.
     */
    @Override
    public void changeExternalKeyDir()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.changeExternalKeyDir();
                return null;
            }
        }.execute("change external key dir");
    }

    /**
     * The external-signer calls (create, destroy, status) all use an Executor built with false,
     * the label and true, and no argument text.
     */
    @Override
    public boolean createExternalSigner()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() {
                return sksjCore.createExternalSigner();
            }
        }.execute("create external signer", true);
    }

    @Override
    public boolean destroyExternalSigner()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() {
                return sksjCore.destroyExternalSigner();
            }
        }.execute("destroy external signer", true);
    }

    @Override
    public boolean getExternalSignerStatus()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Boolean>(false) {
            @Override
            public Boolean run() {
                return sksjCore.getExternalSignerStatus();
            }
        }.execute("external signer status", true);
    }

    /**
     * The request text is captured for the core call but not passed to execute.
     */
    @Override
    public String signRequestCert(final String request)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.signRequestCert(request);
            }
        }.execute("sign request cert");
    }

    /**
     * Same as signRequestCert apart from the core method and the label.
     */
    @Override
    public String signRequestCertEx(final String request)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.signRequestCertEx(request);
            }
        }.execute("sign request cert, extended");
    }

    /**
     * Built with the no-argument Executor constructor; the Integer result is unboxed into the int
     * return value.
     */
    @Override
    public int getKeyCarrier()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Integer>() {
            @Override
            public Integer run() {
                return sksjCore.getKeyCarrier();
            }
        }.execute("key carrier", true);
    }

    /**
     * The carrier value is rendered as text, so 2 becomes "2".
     */
    @Override
    public void setKeyCarrier(final int keyCarrier)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        new Executor<Void>() {
            @Override
            public Void run() {
                sksjCore.setKeyCarrier(keyCarrier);
                return null;
            }
        }.execute("key carrier to", keyCarrier + "");
    }

    @Override
    public int getCryptoProInfo()
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<Integer>() {
            @Override
            public Integer run() {
                return sksjCore.getCryptoProInfo();
            }
        }.execute("cryptoPro info", true);
    }

    /**
     * Unlike the other methods with an int argument, flags is not passed to execute; only the
     * label and true are.
     */
    @Override
    public String getSystemInfo(final int flags)
    {
        if(!isInit) throw new SKSJException.InitFailedAtRuntime();

        return new Executor<String>() {
            @Override
            public String run() {
                return sksjCore.getSystemInfo(flags);
            }
        }.execute("system info", true);
    }
}
