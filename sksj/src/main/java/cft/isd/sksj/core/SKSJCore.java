/*
 * Facade that the host calls for the signing client, forwarding most work to an SKSJCtx (provider,
 * keys, certificates, requests), a CardController (smart-card operations) and an SKSJXmlSignature
 * (single and queued XML signing). init must run first: it sets up the mount, the context and the
 * card controller, and later calls depend on them. Card calls wrap any failure in
 * CardAcceptException. Each signing path first makes sure a key is loaded, importing type 1 if
 * none is. It then checks the certificate's validity and its chain before handing the key,
 * certificate and selected digest URI to the signer. Persistent settings go through SKSJ_CONFIG,
 * so its load must already have run.
 */
package cft.isd.sksj.core;

import cft.isd.security.sks.card.CardController;
import cft.isd.security.sks.card.SKSCardContainer;
import cft.isd.security.sks.card.SKSCardInfo;
import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.security.CardContainer;
import cft.isd.sksj.security.CardInfo;
import cft.isd.sksj.xml.signature.SKSJXmlSignature;
import cft.isd.sksj.xml.signature.XmlSignatureWorker;
import cft.isd.sksj.xml.signature.formats.appmod.SKSJAttachHandler;
import cft.isd.sksj.xml.tools.Utils;
import cft.isd.sksj.xml.transform.SksjXslStorage;
import cft.isd.tools.StringUtils;
import cft.isd.ui.SksjView;
import cft.isd.ui.UIManager;
import cft.isd.ui.lang.SksLanguage;
import cft.isd.ui.view.api.SksView;
import cft.isd.ui.view.skin.SkinManager;

import com.taltavia.isd.sks.security.OperationCanceledException;
import com.taltavia.isd.sks.security.ProviderFactory;
import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.consts.SKS_CARD_PROD_TYPE;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sksj.api.ICardContainer;
import com.taltavia.isd.sksj.api.ICardInfo;
import com.taltavia.isd.sksj.api.ICertInfo;
import com.taltavia.isd.sksj.api.ISignedDataList;
import com.taltavia.isd.sksj.api.ISignedDataToken;
import com.taltavia.isd.sksj.core.SKSJError;
import com.taltavia.isd.sksj.core.SKSJException;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SKSJCore
{

    protected static SKSJLogger logger = new SKSJLogger(SKSJCore.class);

    private CardController cardController = null;

    private SKSJCtx ctx;
    private SKSJXmlSignature sksjXmlSignature;

    /**
     * Maps the short digest names accepted by setHashAlgorithm to XML-DSig digest method URIs.
     * Some pairs are aliases for the same URI, for example "gost3411" and "gostr3411".
     */
    private Map<String, String> digestsMap = new HashMap<String, String>() {{
        put("md5", "http://www.w3.org/2000/01/xmldsig/md5");
        put("sha1", "http://www.w3.org/2000/09/xmldsig#sha1");
        put("sha256", "http://www.w3.org/2001/04/xmlenc#sha256");
        put("sha512", "http://www.w3.org/2001/04/xmlenc#sha512");
        put("gost3411", "http://www.w3.org/2001/04/xmldsig-more#gostr3411");
        put("gostr3411", "http://www.w3.org/2001/04/xmldsig-more#gostr3411");
        put("gost3411-2012-256", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256");
        put("gostr34112012-256", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256");
        put("gost3411-2012-512", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512");
        put("gostr34112012-512", "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512");
    }};

    /**
     * Passed unchanged to every signing call. It is null until a known digest name is set, and
     * null again after an empty one.
     */
    private String digestMethodUri = null;

    /**
     * Lookup is exact and case-sensitive, so "sha256" selects a URI but "SHA256" throws
     * IncorrectOptionException. An unknown name leaves the previously chosen URI in place. A null
     * or empty name clears it.
     */
    public void setHashAlgorithm(String digest) throws SKSJException
    {
        if (digest == null || digest.length() == 0)
        {
            digestMethodUri = null;
            logger.debug("set default hash uri by appmod");
            return;
        }

        if (!digestsMap.containsKey(digest))
        {
            logger.debug("skip, current hash uri " + digestMethodUri);
            throw new SKSJException.IncorrectOptionException(digest);
        }

        digestMethodUri = digestsMap.get(digest);
        logger.debug("new hash uri " + digestMethodUri);
    }

    /**
     * Read by genRequestCert and genReRegisterRequestCert. It is set through
     * markCertRequestAsPaired and stays set for later requests until changed.
     */
    public boolean isPaired = false;

    public SKSJCore()
    {
        ctx = new SKSJCtx();
        sksjXmlSignature = new SKSJXmlSignature();
    }

    /**
     * Order matters. The mount session and initialisation come before ctx.initSKS, and
     * SKS.getCardController is fetched only after the SKS layer is up. A language that cannot be
     * applied is only logged, so init still goes on to select the default provider.
     */
    public void init() throws SKSJException
    {
        SKSJMount.sessionSetup();
        SKSJMount.initialize();
        ctx.initSKS();
        cardController = SKS.getCardController();
        try
        {
            UIManager.setLanguage(SKSJ_CONFIG.LANGUAGE.get());
        }
        catch (Throwable e)
        {
            logger.warn(e.getMessage());
        }

        logger.debug("LANG = [%s]", getLanguage());

        ctx.setDefaultProvider();
    }

    /**
     * The session is cleaned up before the context is terminated.
     */
    public void destroy() throws SKSJException
    {
        SKSJMount.sessionCleanup();

        if (ctx != null)
        {
            ctx.terminateSKS();
        }
    }

    /**
     * The code, text and reset all act on the shared SKSJError state, not on this instance.
     */
    public long getErrCode()
    {
        return SKSJError.getCode();
    }

    public String getErrText()
    {
        return SKSJError.getText();
    }

    public void resetError()
    {
        SKSJError.reset();
    }

    /**
     * Both log-level setters persist the new value to the config file via SKSJ_CONFIG.set.
     */
    public void setLogLevel4SKS(String level)
    {
        SKSJ_CONFIG.SKS_LOG_LVL.set(level);
    }

    public void setLogLevel4FUN(String level)
    {
        SKSJ_CONFIG.FUN_LOG_LVL.set(level);
    }

    /**
     * The UI language is applied first. If it throws, neither the context nor the stored config is
     * changed.
     */
    public void setLanguage(String lang) throws SKSJException
    {
        UIManager.setLanguage(lang);
        ctx.setLanguage(lang);
        SKSJ_CONFIG.LANGUAGE.set(lang);
    }

    public String getLanguage()
    {
        return UIManager.getLanguage();
    }

    public int showMessageBox(String lpText, String lpCaption, int uType)
    {
        return SksjView.showMessageBox(lpText, lpCaption, uType);
    }

    public String getVersion()
    {
        return SKSJMount.version;
    }

    public String getProductVersion() throws SKSJException
    {
        return SKSJMount.getProductVersion();
    }

    /**
     * Accepts ids 0 to 11 inclusive, so 12 or -1 throws IncorrectProviderIDException. The
     * installed check compares against the instance built with carrier 0. The provider actually
     * set uses the current key carrier from the context.
     */
    public boolean setProvider(int prv_id) throws SKSJException
    {
        if (prv_id < 0 || prv_id > 11)
            throw new SKSJException.IncorrectProviderIDException(prv_id);

        SKS_PROVIDER prov = SKS_PROVIDER.getInstance(prv_id, getKeyCarrier());
        if (!ProviderFactory.getInstallProvidersList().contains(SKS_PROVIDER.getInstance(prv_id, 0)))
            throw new SKSJException.UnsupportedProviderIDException(prv_id);

        return ctx.setProvider(prov);
    }

    public String getCurrentProviderAttr(int attr_type) throws SKSJException
    {
        return ctx.getCurrentProviderAttr(attr_type);
    }

    public String getProviderAttr(int num, int attr_type) throws SKSJException
    {
        return ctx.getProviderAttr(num, attr_type);
    }

    public void clean() throws SKSJException
    {
        ctx.clean();
    }

    public boolean importKey(int key_type) throws SKSJException
    {
        return ctx.importKey(key_type, getKeyDir());
    }

    public String getCert(int key_type) throws SKSJException
    {
        return ctx.getCert();
    }

    public ICertInfo getCertInfo(String cert) throws SKSJException
    {
        return ctx.getCertInfo(cert);
    }

    /**
     * Loads the key as type 1 when none is loaded, then exports the certificate into the
     * configured key store directory.
     */
    public boolean exportCert() throws SKSJException
    {
        if (!ctx.isKeyLoaded())
        {
            logger.info("enforce import key for export cert, type 1");
            importKey(1);
        }

        String where = getKeyDir();
        logger.debug("export cert to [%s]", where);

        return ctx.exportCert(where);
    }

    public String getKeyDir()
    {
        return SKSJ_CONFIG.KEY_STORE.get();
    }

    public void changeKeyDir()
    {
        String dirName = SKSJ_CONFIG.KEY_STORE.get();
        SksView view = UIManager.getView();
        File file = view.showDirectoryChooserDialog(dirName);
        // A cancelled dialog gives a null file, and null is passed on to the context as the new
        // directory.
        ctx.changeKeyDir(file == null ? null : file.getAbsolutePath());
    }

    /**
     * Checks the configured key store path first. If it is missing, the same relative path is
     * tried on every other filesystem root. For example, "C:\keys\pfx" has two names, so the
     * relative part is "keys\pfx" and root "D:\" is tried as "D:\keys\pfx". The first match asks
     * the user to switch. Declining returns false at once without trying the remaining roots.
     */
    public Boolean checkKeyDir()
    {
        Path pfxPath = Paths.get(SKSJ_CONFIG.KEY_STORE.get());

        if (logger.isDebugEnabled())
            logger.debug("current pfx path is [%s]", pfxPath);

        // A path with no names, such as a bare root, gives an empty relative part, so each other
        // root itself is checked.
        String relativePfxPath = pfxPath.getNameCount() == 0 ? "" : pfxPath.subpath(0, pfxPath.getNameCount()).toString();

        if (logger.isDebugEnabled())
            logger.debug("relative pfx path is [%s]", relativePfxPath);

        if (ctx.checkKeyDir(pfxPath.toString()))
            return true;

        if (logger.isInfoEnabled())
            logger.info("pfx file no exists");

        File[] roots = File.listRoots();

        // look for the same relative key directory on the other drives
        for (File root : roots)
        {
            // Roots are compared as strings, ignoring case, so the configured root is skipped.
            if (!pfxPath.getRoot().toString().equalsIgnoreCase(root.toString()))
            {
                String path = Paths.get(root.toString(), relativePfxPath).toString();

                boolean exist = ctx.checkKeyDir(path);
                if (logger.isDebugEnabled())
                    logger.debug("look in [%s] - %s", path, exist);

                if (exist)
                {
                    String msg =
                      String.format(SksLanguage.getBundle().getString("KEY_DIR_CHANGE"), path);

                    if (SksjView.confirmWarning(msg))
                    {
                        ctx.changeKeyDir(path);
                        return true;
                    }

                    return false;
                }
            }
        }

        return false;
    }

    public boolean changeKeyPwd(int type)
    {
        return false;
    }

    /**
     * Used by the signing paths to tell the signer whether a SafeTouch device is attached. Any
     * failure becomes CardAcceptException.
     */
    private boolean isSafeTouchPresent() throws SKSJException
    {
        try
        {
            return cardController.isSafeTouch();
        }
        catch (final Exception e)
        {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    /**
     * A user cancel is reported as OperationCancelledException. Every other failure becomes
     * CardAcceptException.
     */
    public void acceptCard() throws SKSJException
    {
        try
        {
            cardController.accept();
        }
        catch (OperationCanceledException e)
        {
            throw new SKSJException.OperationCancelledException();
        }
        catch (final Exception e)
        {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    /**
     * 1 changes the PIN and 2 changes the PUC. Any other number throws.
     */
    public void changePIN(int pinNumber) throws SKSJException
    {
        try
        {
            switch (pinNumber)
            {
                case 1:
                    cardController.changePIN();
                    break;
                case 2:
                    cardController.changePUC();
                    break;
                default:
                    throw new SKSJException.IllegalArgumentException("Unsupported pin number [%s]", pinNumber);
            }
        }
        catch (final Exception e)
        {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    public void unblockPIN() throws SKSJException
    {
        try
        {
            cardController.unblockPIN();
        }
        catch (final Exception e)
        {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    public String getCardType() throws SKSJException
    {
        try
        {
            return cardController.getCardType().getTypeName();
        }
        catch (final Exception e)
        {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    public ICardInfo getCardInfo() throws SKSJException
    {
        try
        {
            return new CardInfo(cardController.getCardInfo());
        }
        catch (final Exception e)
        {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    /**
     * Wraps each card record in a CardInfo adapter, keeping the controller's order. An empty list
     * from the controller gives an empty result.
     */
    public List<ICardInfo> getCardsInfo() throws SKSJException
    {
        try
        {
            final List<SKSCardInfo> list = cardController.getCardsInfoList();
            final ArrayList<ICardInfo> cards = new ArrayList<ICardInfo>();

            for (SKSCardInfo sksCardInfo : list)
            {
                cards.add(new CardInfo(sksCardInfo));
            }

            return cards;
        }
        catch (final Exception e)
        {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    public void setCardByHandle(int id, String serial) throws SKSJException
    {
        try
        {
            // The numeric id is converted to a card product type before the card is chosen by that
            // type and its serial.
            final SKS_CARD_PROD_TYPE sksCardProdType = SKS_CARD_PROD_TYPE.getInstance(id);
            cardController.setCardByHandle(sksCardProdType, serial);
        }
        catch (final Exception e)
        {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    public List<ICardContainer> getCardContainers() throws SKSJException
    {
        try
        {
            final List<SKSCardContainer> list = cardController.getCardContainers();
            final ArrayList<ICardContainer> containers = new ArrayList<ICardContainer>();

            for (SKSCardContainer sksCardContainer : list)
                containers.add(new CardContainer(sksCardContainer));

            return containers;
        }
        catch (final Exception e)
        {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    public void setCardContainer(int id) throws SKSJException
    {
        try
        {
            cardController.setCardContainer(id);
        }
        catch (final Exception e)
        {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    public void deleteCardContainer(int id, int flags) throws SKSJException
    {
        try
        {
            cardController.deleteCardContainer(id, flags);
        }
        catch (final Exception e)
        {
            throw new SKSJException.CardAcceptException(e);
        }
    }

    private void setPaired(boolean isPaired)
    {
        this.isPaired = isPaired;
    }

    public void markCertRequestAsPaired(boolean isPaired)
    {
        setPaired(isPaired);
    }

    public String genRequestCert(int flags, String subject, String ekuOIDs) throws SKSJException
    {
        // The request uses the configured key store directory and the current paired flag.
        return ctx.genRequestCert(flags, subject, getKeyDir(), isPaired, ekuOIDs);
    }

    public boolean putCert(int CType, String crt) throws SKSJException
    {
        // The integer type becomes a flag: any positive value is true, while 0 or a negative value
        // is false. The same rule holds in putReRegisteredCert.
        return ctx.putCert(CType > 0, crt);
    }

    public String genReRegisterRequestCert(int flags, String ekuOIDs) throws SKSJException
    {
        return ctx.genReRequestCert(flags, isPaired, ekuOIDs);
    }

    public boolean putReRegisteredCert(int CType, String crt) throws SKSJException
    {
        return ctx.putReRegisteredCert(CType > 0, crt);
    }

    public boolean checkXsl(String name, String hash)
    {
        return SksjXslStorage.checkXsl(name, hash);
    }

    public void storeXsl(String xmls, String xsl) throws SKSJException
    {
        SksjXslStorage.storeXsl(xmls, xsl);
    }

    public void setStandardXMLDSig(int id)
    {
        XmlSignatureWorker.setStandardXMLDSig(id);
    }

    public int getStandardXMLDSig()
    {
        return XmlSignatureWorker.getStandardXMLDSig();
    }

    /**
     * The key is imported as type 1 if needed before the key and certificate are read. The
     * certificate's validity is checked before its chain, and each failure has its own exception.
     * The signer receives a fixed meaning of 0, the product version and the selected digest URI,
     * which may be null.
     */
    public String createSignature(String doc) throws SKSJException
    {
        logger.trace("document = [%s]", doc);

        if (!ctx.isKeyLoaded())
        {
            logger.info("enforce import key for signature, type 1");
            importKey(1);
        }

        final int meaning = 0;
        final PrivateKey key = ctx.getKey();
        final X509Certificate cert = ctx.getCertificate();
        final boolean isSafeTouchPresent = isSafeTouchPresent();

        if (!Utils.checkCertificateValidity(cert))
            throw new SKSJException.CertificateExpiredException();

        try
        {
            ctx.validateCertsChain(cert);
        } catch (Exception ex)
        {
            throw new SKSJException.CertChainValidatorException(ex);
        }

        return sksjXmlSignature.signSingle(
          doc, key, cert, isSafeTouchPresent, getVersion(), meaning, digestMethodUri);
    }

    public boolean verifySignature(String document, boolean showDocument) throws SKSJException
    {
        return XmlSignatureWorker.verifySignature(document, showDocument, true);
    }

    /**
     * Options are matched after upper-casing, so "sign_single" works too. Queue-editing options
     * return null. SIGN_QUERY returns the signed list, SIGN_SINGLE the signature string,
     * SIGN_QUERY_START a boolean and SIGN_QUERY_BY_1 one token. flag is used as the index for
     * ADD_URI and SIGN_QUERY_BY_1. A null or unknown option throws IncorrectOptionException.
     */
    public Object createSignatureEx(String options, String data, int flag) throws SKSJException
    {
        if (options == null)
            throw new SKSJException.IncorrectOptionException(null);

        switch (options.toUpperCase())
        {
            case "ADD_TO_QUERY":
            {
                addToSignatureQuery(data);
                break;
            }
            case "ADD_URI":
            {
                addURIToSignatureQuery(data, flag);
                break;
            }
            case "CLEAR_QUERY":
            {
                clearSignatureQuery();
                break;
            }
            case "SIGN_QUERY":
            {
                return signQuery();
            }
            case "SIGN_SINGLE":
            {
                return createSignature(data);
            }
            case "SIGN_QUERY_START":
            {
                return startSignQuery();
            }
            case "SIGN_QUERY_BY_1":
            {
                return signQueryByOne(flag);
            }
            case "SIGN_QUERY_STOP":
            {
                stopSignQuery();
                break;
            }
            default:
                throw new SKSJException.IncorrectOptionException(options);
        }

        return null;
    }

    /**
     * Only ADD_TO_QUERY_WITH_URI is accepted, with data as the document and data2 as its URI.
     */
    public Object createSignatureEx(String options, String data, String data2) throws SKSJException
    {
        if (options == null)
            throw new SKSJException.IncorrectOptionException(null);

        switch (options.toUpperCase())
        {
            case "ADD_TO_QUERY_WITH_URI":
                addToSignatureQueryWithURI(data, data2);
                return null;

            default:
                throw new SKSJException.IncorrectOptionException(options);
        }
    }

    public void addToSignatureQuery(String data) throws SKSJException
    {
        sksjXmlSignature.addDocument(data);
    }

    public void addURIToSignatureQuery(String data, int index) throws SKSJException
    {
        sksjXmlSignature.addURI(data, index);
    }

    public void addToSignatureQueryWithURI(String data, String uri) throws SKSJException
    {
        sksjXmlSignature.addDocumentWithURI(data, uri);
    }

    public void clearSignatureQuery() throws SKSJException
    {
        sksjXmlSignature.clear();
    }

    /**
     * Runs the same key import and certificate checks as createSignature, then signs every queued
     * document in one call.
     */
    public ISignedDataList signQuery() throws SKSJException
    {
        if (!ctx.isKeyLoaded())
        {
            logger.info("enforce import key for sign query, type 1");
            importKey(1);
        }

        final int meaning = 0;
        final PrivateKey key = ctx.getKey();
        final X509Certificate cert = ctx.getCertificate();
        final boolean isSafeTouchPresent = isSafeTouchPresent();

        if (!Utils.checkCertificateValidity(cert))
            throw new SKSJException.CertificateExpiredException();

        try
        {
            ctx.validateCertsChain(cert);
        } catch (Exception ex)
        {
            throw new SKSJException.CertChainValidatorException(ex);
        }

        return sksjXmlSignature.signAll(
          key, cert, isSafeTouchPresent, getVersion(), meaning, digestMethodUri);
    }

    /**
     * Does the key import and certificate checks once for a step-by-step run. signQueryByOne then
     * signs without repeating them, so this should be called before it.
     */
    public boolean startSignQuery() throws SKSJException
    {
        if (!ctx.isKeyLoaded())
        {
            logger.info("enforce import key for start sign query by one, type 1");
            importKey(1);
        }

        final X509Certificate cert = ctx.getCertificate();

        if (!Utils.checkCertificateValidity(cert))
            throw new SKSJException.CertificateExpiredException();

        try
        {
            ctx.validateCertsChain(cert);
        } catch (Exception ex)
        {
            throw new SKSJException.CertChainValidatorException(ex);
        }

        return sksjXmlSignature.start();
    }

    /**
     * Reads the key and certificate straight from the context with no import or certificate check.
     * It relies on startSignQuery having done them.
     */
    public ISignedDataToken signQueryByOne(int index) throws SKSJException
    {
        final int meaning = 0;
        final PrivateKey key = ctx.getKey();
        final X509Certificate cert = ctx.getCertificate();
        final boolean isSafeTouchPresent = isSafeTouchPresent();

        return sksjXmlSignature.signByOne(
          index, key, cert, isSafeTouchPresent, getVersion(), meaning, digestMethodUri);
    }

    public void stopSignQuery() throws SKSJException
    {
        sksjXmlSignature.stop();
    }

    public String createCMS(int flags, String data) throws SKSJException
    {
        return ctx.createCMS(flags, data);
    }

    public String getTRNMOD()
    {
        return SKSJAttachHandler.getTRNMOD();
    }

    public void setTRNMOD(String trnmod)
    {
        SKSJAttachHandler.setTRNMOD(trnmod);
    }

    /**
     * Sets a static field on the attach handler, so the change affects every SKSJCore instance.
     */
    public void disableAttachInfoStrongMode(boolean disableStrongMode)
    {
        SKSJAttachHandler.DISABLE_STRONG_MODE = disableStrongMode;
    }

    public boolean addFile() throws SKSJException
    {
        return SKSJAttachHandler.addFile();
    }

    public boolean addURI(String remoteURI) throws SKSJException
    {
        return SKSJAttachHandler.addURI(remoteURI);
    }

    public boolean addLocalAndRemoteURI(String localURI, String remoteURI) throws SKSJException
    {
        return SKSJAttachHandler.addLocalAndRemoteURI(localURI, remoteURI);
    }

    public void removeURI()
    {
        SKSJAttachHandler.removeAttaches();
    }

    public String getURIElement(int index)
    {
        return SKSJAttachHandler.getAttachURI(index);
    }

    public int getURIListSize()
    {
        return SKSJAttachHandler.getNumberOfAttaches();
    }

    public String getExternalKeyDir()
    {
        return SKSJ_CONFIG.KEY_STORE_EX.get();
    }

    /**
     * The chosen directory is normalised to forward slashes with a trailing slash. It is saved to
     * the config only when it is non-null and differs from the stored value.
     */
    public void changeExternalKeyDir()
    {
        String pfxPath = SKSJ_CONFIG.KEY_STORE_EX.get();

        SksView view = UIManager.getView();
        File file = view.showDirectoryChooserDialog(pfxPath);
        String dir = file == null ? null : file.getAbsolutePath();

        dir = StringUtils.ensureTrailingSlash(StringUtils.toForwardSlashes(dir));

        if (dir != null && !pfxPath.equals(dir))
            SKSJ_CONFIG.KEY_STORE_EX.set(dir);
    }

    public boolean createExternalSigner()
    {
        return false;
    }

    public boolean destroyExternalSigner()
    {
        return false;
    }

    public boolean getExternalSignerStatus()
    {
        return false;
    }

    public String signRequestCert(String request)
    {
        return null;
    }

    public String signRequestCertEx(String request)
    {
        return null;
    }

    /**
     * Id 0 sets the title background and 1 the title foreground. Other ids are ignored.
     */
    public void setViewColor(int id, String color)
    {
        switch (id)
        {
            case 0:
            {
                SkinManager.setTitleBackground(color);
                break;
            }
            case 1:
            {
                SkinManager.setTitleForeground(color);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The key carrier is held by the context. setProvider reads it to build the provider it
     * installs.
     */
    public int getKeyCarrier()
    {
        return this.ctx.getKeyCarrier();
    }

    public void setKeyCarrier(int keyCarrier)
    {
        this.ctx.setKeyCarrier(keyCarrier);
    }

    public int getCryptoProInfo()
    {
        return SKS.getCryptoProInfo();
    }

    public String getSystemInfo(int flags)
    {
        return SKS.getSystemInfo(flags);
    }
}
