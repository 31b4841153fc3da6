/*
 * Applet that implements ISKSJObject by forwarding each operation to a single SKSJObject. init
 * installs an SKSJSecurityManager wrapping whatever manager was active, creates the SKSJObject,
 * registers the applet with SKSJApplication and then initializes the object. destroy puts the
 * earlier manager back and destroys the object. Apart from the security manager and that object,
 * the applet keeps no state, so every argument and return value passes through unchanged and
 * SKSJObject decides how each operation behaves.
 */
package cft.isd.sksj.applet;

import cft.isd.sksj.base.SKSJApplication;

import com.taltavia.isd.sksj.api.ICardContainer;
import com.taltavia.isd.sksj.api.ICardInfo;
import com.taltavia.isd.sksj.api.ICertInfo;
import com.taltavia.isd.sksj.api.ISKSJObject;
import com.taltavia.isd.sksj.api.ISignedDataList;
import com.taltavia.isd.sksj.api.ISignedDataToken;
import com.taltavia.isd.sksj.core.SKSJObject;

import java.applet.Applet;
import java.util.List;

/**
 * Апплет, передающий все вызовы ISKSJObject основному объекту SKSJObject.
 * @see java.applet.Applet
 * @see com.taltavia.isd.sksj.api.ISKSJObject
 */
public class SKSJApplet extends Applet implements ISKSJObject {

    /**
     * Менеджер безопасности апплета; хранит предыдущий для восстановления при уничтожении
     */
    private SKSJSecurityManager sm;
    /**
     * Основной джава-объект
     */
    private SKSJObject sksjObject;

    /**
     * The order matters: the security manager is in place before SKSJObject is built, and
     * initializeApplet runs before sksjObject.init, so the object starts with the applet already
     * registered.
     */
    @Override
    public void init() {
        super.init();
        // The current manager, which may be null, is handed to the new one so that destroy can
        // restore it.
        sm = new SKSJSecurityManager(System.getSecurityManager());
        System.setSecurityManager(sm);
        System.out.println("INIT APPLET");
        sksjObject = new SKSJObject();
        SKSJApplication.initializeApplet(this);
        sksjObject.init();
    }

    @Override
    public void start() {
        // start and stop only log to standard output; the SKSJObject lives from init to destroy,
        // not between start and stop.
        System.out.println("START APPLET");
    }

    @Override
    public void stop() {
        System.out.println("STOP APPLET");
    }

    @Override
    public void destroy() {
        super.destroy();
        // Restoring the earlier manager needs sm from init; if init never ran, sm is null and this
        // line throws NullPointerException before the object is destroyed.
        System.setSecurityManager(sm.getPreviousObject());
        System.out.println("DESTROY APPLET");
        // sksjObject is not cleared, so calls arriving after destroy still reach the destroyed
        // object.
        sksjObject.destroy();
    }

    /**
     * Each forwarding method needs init to have run first; before that, sksjObject is null and the
     * call throws NullPointerException.
     */
    @Override
    public long getErrCode() {
        return sksjObject.getErrCode();
    }

    @Override
    public String getErrText() {
        return sksjObject.getErrText();
    }

    @Override
    public void resetError() {
        sksjObject.resetError();
    }

    @Override
    public void setLogLevel4SKS(String level) {
        sksjObject.setLogLevel4SKS(level);
    }

    @Override
    public void setLogLevel4FUN(String level) {
        sksjObject.setLogLevel4FUN(level);
    }

    @Override
    public void setLanguage(String lang) {
        sksjObject.setLanguage(lang);
    }

    @Override
    public String getLanguage() {
        return sksjObject.getLanguage();
    }

    /**
     * The int result of the SKSJObject call is returned to the caller as is, with no mapping of
     * the dialog result done here.
     */
    @Override
    public int showMessageBox(String lpText, String lpCaption, int uType) {
        return sksjObject.showMessageBox(lpText, lpCaption, uType);
    }

    @Override
    public void setViewColor(int id, String color) {
        sksjObject.setViewColor(id, color);
    }

    @Override
    public String getVersion() {
        return sksjObject.getVersion();
    }

    @Override
    public String getProductVersion() {
        return sksjObject.getProductVersion();
    }

    @Override
    public void clean() {
        sksjObject.clean();
    }

    /**
     * Index and attribute numbers are passed through without range checks here; any validation is
     * left to SKSJObject.
     */
    @Override
    public String getProviderAttr(int index, int attr) {
        return sksjObject.getProviderAttr(index, attr);
    }

    @Override
    public String getCurrentProviderAttr(int attr) {
        return sksjObject.getCurrentProviderAttr(attr);
    }

    @Override
    public boolean setProvider(int prov_id) {
        return sksjObject.setProvider(prov_id);
    }

    @Override
    public boolean importKey(int type) {
        return sksjObject.importKey(type);
    }

    @Override
    public String getCert(int type_of_cert) {
        return sksjObject.getCert(type_of_cert);
    }

    @Override
    public ICertInfo getCertInfo(String cert) {
        return sksjObject.getCertInfo(cert);
    }

    @Override
    public boolean exportCert() {
        return sksjObject.exportCert();
    }

    @Override
    public String getKeyDir() {
        return sksjObject.getKeyDir();
    }

    @Override
    public void changeKeyDir() {
        sksjObject.changeKeyDir();
    }

    /**
     * The Boolean is returned boxed, so a null from SKSJObject reaches the caller as null rather
     * than causing an unboxing error.
     */
    @Override
    public Boolean checkKeyDir() {
        return sksjObject.checkKeyDir();
    }

    @Override
    public boolean changeKeyPwd(int type_of_storage) {
        return sksjObject.changeKeyPwd(type_of_storage);
    }

    @Override
    public void acceptCard() {
        sksjObject.acceptCard();
    }

    @Override
    public void changePIN(int type_of_pin) {
        sksjObject.changePIN(type_of_pin);
    }

    @Override
    public void unblockPIN() {
        sksjObject.unblockPIN();
    }

    @Override
    public ICardInfo getCardInfo() {
        return sksjObject.getCardInfo();
    }

    /**
     * The applet makes no copy of its own, so the caller receives whatever list instance
     * SKSJObject produced.
     */
    @Override
    public List<ICardInfo> getCardsInfo() {
        return sksjObject.getCardsInfo();
    }

    @Override
    public void setCardByHandle(int handle, String serialnumber) {
        sksjObject.setCardByHandle(handle, serialnumber);
    }

    @Override
    public List<ICardContainer> getCardContainers() {
        return sksjObject.getCardContainers();
    }

    @Override
    public void setCardContainer(int position) {
        sksjObject.setCardContainer(position);
    }

    @Override
    public void deleteCardContainer(int position, int silent) {
        sksjObject.deleteCardContainer(position, silent);
    }

    @Override
    public void markCertRequestAsPaired(boolean flg) {
        sksjObject.markCertRequestAsPaired(flg);
    }

    /**
     * Each overload forwards to the SKSJObject overload with the same parameters, so the
     * two-argument form does not fill in oids here.
     */
    @Override
    public String genRequestCert(int position, String algorithm) {
        return sksjObject.genRequestCert(position, algorithm);
    }

    @Override
    public String genRequestCert(int position, String algorithm, String oids) {
        return sksjObject.genRequestCert(position, algorithm, oids);
    }

    @Override
    public boolean putCert(int position, String fileName) {
        return sksjObject.putCert(position, fileName);
    }

    @Override
    public String genReRegisterRequestCert(int position) {
        return sksjObject.genReRegisterRequestCert(position);
    }

    @Override
    public String genReRegisterRequestCert(int position, String oids) {
        return sksjObject.genReRegisterRequestCert(position, oids);
    }

    @Override
    public boolean putReRegisteredCert(int position, String fileName) {
        return sksjObject.putReRegisteredCert(position, fileName);
    }

    @Override
    public boolean checkXsl(String dir, String checksum) {
        return sksjObject.checkXsl(dir, checksum);
    }

    @Override
    public void storeXsl(String dir, String xsl) {
        sksjObject.storeXsl(dir, xsl);
    }

    @Override
    public void setStandardXMLDSig(int flg) {
        sksjObject.setStandardXMLDSig(flg);
    }

    @Override
    public int getStandardXMLDSig() {
        return sksjObject.getStandardXMLDSig();
    }

    @Override
    public void setHashAlgorithm(String digest) {
        sksjObject.setHashAlgorithm(digest);
    }

    /**
     * Signing and verification run entirely inside SKSJObject; the applet adds no checks on the
     * string arguments, null included.
     */
    @Override
    public String createSignature(String str) {
        return sksjObject.createSignature(str);
    }

    @Override
    public boolean verifySignature(String document) {
        return sksjObject.verifySignature(document);
    }

    @Override
    public boolean verifySignature(String document, boolean flg) {
        return sksjObject.verifySignature(document, flg);
    }

    /**
     * Both createSignatureEx overloads return Object, passing on whatever type SKSJObject returns
     * without a cast.
     */
    @Override
    public Object createSignatureEx(String options, String name, int flg) {
        return sksjObject.createSignatureEx(options, name, flg);
    }

    @Override
    public Object createSignatureEx(String options, String name, String alias) {
        return sksjObject.createSignatureEx(options, name, alias);
    }

    /**
     * The signature query is held by SKSJObject, not by the applet, so adding, clearing and
     * signing all act on that one shared object.
     */
    @Override
    public void addToSignatureQuery(String fileName) {
        sksjObject.addToSignatureQuery(fileName);
    }

    @Override
    public void addURIToSignatureQuery(String uri, int pos) {
        sksjObject.addURIToSignatureQuery(uri, pos);
    }

    @Override
    public void addToSignatureQueryWithURI(String fileName, String uri) {
        sksjObject.addToSignatureQueryWithURI(fileName, uri);
    }

    @Override
    public void clearSignatureQuery() {
        sksjObject.clearSignatureQuery();
    }

    @Override
    public ISignedDataList signQuery() {
        return sksjObject.signQuery();
    }

    /**
     * No state is kept here between startSignQuery, signQueryByOne and stopSignQuery; any required
     * order of these calls is handled inside SKSJObject.
     */
    @Override
    public boolean startSignQuery() {
        return sksjObject.startSignQuery();
    }

    @Override
    public ISignedDataToken signQueryByOne(int distanceFlag) {
        return sksjObject.signQueryByOne(distanceFlag);
    }

    @Override
    public void stopSignQuery() {
        sksjObject.stopSignQuery();
    }

    @Override
    public String createCMS(int flags, String data) {
        return sksjObject.createCMS(flags, data);
    }

    @Override
    public String getTRNMOD() {
        return sksjObject.getTRNMOD();
    }

    @Override
    public void setTRNMOD(String trnmod) {
        sksjObject.setTRNMOD(trnmod);
    }

    @Override
    public void disableAttachInfoStrongMode(boolean flg) {
        sksjObject.disableAttachInfoStrongMode(flg);
    }

    /**
     * The URI list methods, like the signature query, act on state held inside SKSJObject.
     */
    @Override
    public boolean addFile() {
        return sksjObject.addFile();
    }

    @Override
    public boolean addURI(String uri) {
        return sksjObject.addURI(uri);
    }

    @Override
    public boolean addLocalAndRemoteURI(String fullName, String uri) {
        return sksjObject.addLocalAndRemoteURI(fullName, uri);
    }

    @Override
    public void removeURI() {
        sksjObject.removeURI();
    }

    @Override
    public String getURIElement(int position) {
        return sksjObject.getURIElement(position);
    }

    @Override
    public int getURIListSize() {
        return sksjObject.getURIListSize();
    }

    @Override
    public String getExternalKeyDir() {
        return sksjObject.getExternalKeyDir();
    }

    @Override
    public void changeExternalKeyDir() {
        sksjObject.changeExternalKeyDir();
    }

    /**
     * The external signer's lifecycle is likewise held by SKSJObject, and the boolean results come
     * straight from it.
     */
    @Override
    public boolean createExternalSigner() {
        return sksjObject.createExternalSigner();
    }

    @Override
    public boolean destroyExternalSigner() {
        return sksjObject.destroyExternalSigner();
    }

    @Override
    public boolean getExternalSignerStatus() {
        return sksjObject.getExternalSignerStatus();
    }

    @Override
    public String signRequestCert(String fileName) {
        return sksjObject.signRequestCert(fileName);
    }

    @Override
    public String signRequestCertEx(String fileName) {
        return sksjObject.signRequestCertEx(fileName);
    }

    @Override
    public int getKeyCarrier() {
        return sksjObject.getKeyCarrier();
    }

    /**
     * The carrier value is passed on without being checked against any set of known carriers.
     */
    @Override
    public void setKeyCarrier(int carrier) {
        sksjObject.setKeyCarrier(carrier);
    }

    @Override
    public int getCryptoProInfo() {
        return sksjObject.getCryptoProInfo();
    }

    /**
     * The type argument is passed through unchanged, and whatever string SKSJObject returns, null
     * included, goes back to the caller.
     */
    @Override
    public String getSystemInfo(int type) {
        return sksjObject.getSystemInfo(type);
    }
}
