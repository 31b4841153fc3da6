/*
 * Declares the operations of the signing object: error state, logging, language, dialogs, crypto
 * providers, file and card keys, certificate requests, XSL storage, XML and CMS signing,
 * attachments and an external signer. Each grouped method is tagged with one marker from
 * SksjAnnotation, retained at run time, so reflective code can sort methods into groups. Results
 * come back as primitives, Strings, or the read-only info interfaces of this package such as
 * ICertInfo, ICardInfo and ISignedDataList.
 */
package com.taltavia.isd.sksj.api;

import java.util.List;

/**
 * Every method except the last four carries exactly one group annotation, and the banner comments
 * follow those groups.
 */
public interface ISKSJObject {
    //----------------------------------------------------------------------------------
    // Error
    //----------------------------------------------------------------------------------
    @SksjAnnotation.Error
    long getErrCode();

    @SksjAnnotation.Error
    String getErrText();

    @SksjAnnotation.Error
    void resetError();


    //----------------------------------------------------------------------------------
    // Logging
    //----------------------------------------------------------------------------------
    @SksjAnnotation.Logging
    void setLogLevel4SKS(String level);

    @SksjAnnotation.Logging
    void setLogLevel4FUN(String level);


    //----------------------------------------------------------------------------------
    // Language
    //----------------------------------------------------------------------------------
    @SksjAnnotation.Language
    void setLanguage(String language);

    @SksjAnnotation.Language
    String getLanguage();


    //----------------------------------------------------------------------------------
    // GUI
    //----------------------------------------------------------------------------------
    @SksjAnnotation.GUI
    int showMessageBox(String lpText, String lpCaption, int uType);

    @SksjAnnotation.GUI
    void setViewColor(int index, String colorName);


    //----------------------------------------------------------------------------------
    // General
    //----------------------------------------------------------------------------------
    @SksjAnnotation.General
    String getVersion();

    @SksjAnnotation.General
    String getProductVersion();


    //----------------------------------------------------------------------------------
    // Providers
    //----------------------------------------------------------------------------------
    @SksjAnnotation.Providers
    String getProviderAttr(int aProviderIndex, int aAttrIndex);

    @SksjAnnotation.Providers
    String getCurrentProviderAttr(int aAttrIndex);

    /**
     * Providers are addressed by an int index here, in getProviderAttr and in changeKeyPwd.
     */
    @SksjAnnotation.Providers
    boolean setProvider(int aProviderIndex);

    @SksjAnnotation.Providers
    void clean();


    //----------------------------------------------------------------------------------
    // KeyAPI
    //----------------------------------------------------------------------------------
    @SksjAnnotation.KeyAPI
    boolean importKey(int aKeyIndex);

    @SksjAnnotation.KeyAPI
    String getCert(int aCryptEx);

    /**
     * Takes the certificate as a String, the same type getCert returns, and gives back its parsed
     * fields as ICertInfo.
     */
    @SksjAnnotation.KeyAPI
    ICertInfo getCertInfo(final String cert);

    @SksjAnnotation.KeyAPI
    boolean exportCert();


    //----------------------------------------------------------------------------------
    // FileKeyAPI
    //----------------------------------------------------------------------------------
    @SksjAnnotation.FileKeyAPI
    String getKeyDir();

    @SksjAnnotation.FileKeyAPI
    void changeKeyDir();

    /**
     * Returns a boxed Boolean, so unlike the primitive boolean results elsewhere in this interface
     * a null is possible.
     */
    @SksjAnnotation.FileKeyAPI
    Boolean checkKeyDir();

    @SksjAnnotation.FileKeyAPI
    boolean changeKeyPwd(int aProviderIndex);


    //----------------------------------------------------------------------------------
    // CardKeyAPI
    //----------------------------------------------------------------------------------
    @SksjAnnotation.CardKeyAPI
    void acceptCard();

    @SksjAnnotation.CardKeyAPI
    void changePIN(int aPinNumber);

    @SksjAnnotation.CardKeyAPI
    void unblockPIN();

    @SksjAnnotation.CardKeyAPI
    ICardInfo getCardInfo();

    @SksjAnnotation.CardKeyAPI
    List<ICardInfo> getCardsInfo();

    @SksjAnnotation.CardKeyAPI
    void setCardByHandle(int aCardType, String aSerial);

    @SksjAnnotation.CardKeyAPI
    List<ICardContainer> getCardContainers();

    @SksjAnnotation.CardKeyAPI
    void setCardContainer(int aContainerId);

    @SksjAnnotation.CardKeyAPI
    void deleteCardContainer(int aContainerId, int aFlags);


    //----------------------------------------------------------------------------------
    // KeyManagement
    //----------------------------------------------------------------------------------
    @SksjAnnotation.KeyManagement
    void markCertRequestAsPaired(boolean aMark);

    /**
     * Overloaded: each genRequestCert and genReRegisterRequestCert pair differs by an extra String
     * aType, so a lookup by name must also match the parameter list.
     */
    @SksjAnnotation.KeyManagement
    String genRequestCert(int aKeyIndex, String aText);

    @SksjAnnotation.KeyManagement
    String genRequestCert(int aKeyIndex, String aText, String aType);

    @SksjAnnotation.KeyManagement
    boolean putCert(int aKeyIndex, String aCertText);

    @SksjAnnotation.KeyManagement
    String genReRegisterRequestCert(int aKeyIndex);

    @SksjAnnotation.KeyManagement
    String genReRegisterRequestCert(int aKeyIndex, String aType);

    @SksjAnnotation.KeyManagement
    boolean putReRegisteredCert(int aKeyIndex, String aCertText);


    //----------------------------------------------------------------------------------
    // XslStorage
    //----------------------------------------------------------------------------------
    @SksjAnnotation.XslStorage
    boolean checkXsl(String namespace, String aValue);

    @SksjAnnotation.XslStorage
    void storeXsl(String namespace, String xslDom);


    //----------------------------------------------------------------------------------
    // Signature
    //----------------------------------------------------------------------------------
    @SksjAnnotation.Signature
    void setStandardXMLDSig(int mode);

    @SksjAnnotation.Signature
    int getStandardXMLDSig();

    @SksjAnnotation.Signature
    void setHashAlgorithm(String alg);

    @SksjAnnotation.Signature
    String createSignature(String xmlDom);

    /**
     * The second form adds a boolean aShowDocument, so the two overloads differ in arity.
     */
    @SksjAnnotation.Signature
    boolean verifySignature(String signXMLDom);

    @SksjAnnotation.Signature
    boolean verifySignature(String signXMLDom, boolean aShowDocument);

    /**
     * Both createSignatureEx forms take three parameters and differ only in the third, int aIndex
     * or String aUri, so a lookup must match parameter types, not just count. The result is typed
     * Object, so callers must check what they get back.
     */
    @SksjAnnotation.Signature
    Object createSignatureEx(String aOption, String aData, int aIndex);

    @SksjAnnotation.Signature
    Object createSignatureEx(String aOption, String aData, String aUri);

    /**
     * Queue methods: entries are added by data, by URI and index, or by data with URI, and
     * clearSignatureQuery empties the queue.
     */
    @SksjAnnotation.Signature
    void addToSignatureQuery(String aData);

    @SksjAnnotation.Signature
    void addURIToSignatureQuery(String aUri, int aIndex);

    @SksjAnnotation.Signature
    void addToSignatureQueryWithURI(String aData, String aUri);

    @SksjAnnotation.Signature
    void clearSignatureQuery();

    /**
     * Returns an overall status plus one token per item, and each token carries its own error
     * code.
     */
    @SksjAnnotation.Signature
    ISignedDataList signQuery();

    /**
     * Boolean start, one signQueryByOne call per int index, then stopSignQuery; an alternative to
     * the single signQuery call.
     */
    @SksjAnnotation.Signature
    boolean startSignQuery();

    @SksjAnnotation.Signature
    ISignedDataToken signQueryByOne(int aIndex);

    @SksjAnnotation.Signature
    void stopSignQuery();

    @SksjAnnotation.Signature
    String createCMS(int mode, final String data);


    //----------------------------------------------------------------------------------
    // Attachments
    //----------------------------------------------------------------------------------
    @SksjAnnotation.Attachments
    String getTRNMOD();

    @SksjAnnotation.Attachments
    void setTRNMOD(String text);

    @SksjAnnotation.Attachments
    void disableAttachInfoStrongMode(boolean aValue);

    /**
     * The add methods report success as a boolean; getURIElement and getURIListSize read the list
     * by int index.
     */
    @SksjAnnotation.Attachments
    boolean addFile();

    @SksjAnnotation.Attachments
    boolean addURI(String aUri);

    @SksjAnnotation.Attachments
    boolean addLocalAndRemoteURI(String aLocalUri, String aRemoteUri);

    @SksjAnnotation.Attachments
    void removeURI();

    @SksjAnnotation.Attachments
    String getURIElement(int aIndex);

    @SksjAnnotation.Attachments
    int getURIListSize();


    //----------------------------------------------------------------------------------
    // ExternalSign
    //----------------------------------------------------------------------------------
    @SksjAnnotation.ExternalSignature
    String getExternalKeyDir();

    @SksjAnnotation.ExternalSignature
    void changeExternalKeyDir();

    @SksjAnnotation.ExternalSignature
    boolean createExternalSigner();

    @SksjAnnotation.ExternalSignature
    boolean destroyExternalSigner();

    @SksjAnnotation.ExternalSignature
    boolean getExternalSignerStatus();

    /**
     * Both forms take the request as a String and return a String.
     */
    @SksjAnnotation.ExternalSignature
    String signRequestCert(String request);

    @SksjAnnotation.ExternalSignature
    String signRequestCertEx(String request);


    // Methods without a group annotation
    int getKeyCarrier();

    void setKeyCarrier(int keyCarrier);

    int getCryptoProInfo();

    String getSystemInfo(int aType);
}
