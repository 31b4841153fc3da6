/*
 * Holds one session's crypto state for the SKS provider layer: the chosen provider, the loaded
 * private key and certificate, and two cached key-store passwords, slot 0 for non-signing and slot
 * 1 for signing keys. initSKS mounts and initialises the native SKS library and must run before
 * any provider-dependent call. setProvider, setDefaultProvider or clean choose the provider field,
 * which importKey, request generation, putCert and chain validation then read. Providers with id 2
 * or 11, and id 4 when the key carrier is 0, use password-protected PKCS12 files; every other case
 * goes through PKCS11 parameters. Passwords typed into dialogs are cached per slot and wiped by
 * clear, clearKeyCert and changeKeyDir.
 */
package cft.isd.sksj.core;

import cft.isd.security.sks.cert.SKSCertPathParameters;
import cft.isd.security.sks.cert.SKSCertPathValidatorResult;
import cft.isd.security.sks.consts.PARAM_NAMES;
import cft.isd.security.sks.req.CertificateRequestInfo;
import cft.isd.security.sks.utils.CertificateParser;
import cft.isd.sks.CertificateImporter;
import cft.isd.sks.FileSystemPKCS10RequestGenerator;
import cft.isd.sks.PKCS10RequestGenerator;
import cft.isd.sks.PKCS11CertImporter;
import cft.isd.sks.PKCS12CertImporter;
import cft.isd.sks.SmartCardPKCS10RequestGenerator;
import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.base.SKSJMount;
import cft.isd.sksj.config.SKSJ_CONFIG;
import cft.isd.sksj.security.CertInfo;
import cft.isd.tools.StringUtils;
import cft.isd.tools.SystemUtils;
import cft.isd.ui.SksjView;
import cft.isd.ui.lang.SksLanguage;

import com.taltavia.isd.sks.security.ProviderFactory;
import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.consts.IMPORT_KEY_MODE;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;
import com.taltavia.isd.sks.security.provider.service.params.FSLoadParameter;
import com.taltavia.isd.sks.security.provider.service.params.PKCS11Parameter;
import com.taltavia.isd.sks.security.provider.spec.SKSKeyParameterSpec;
import com.taltavia.isd.sks.wrapper.EngineException;
import com.taltavia.isd.sksj.api.ICertInfo;
import com.taltavia.isd.sksj.core.SKSJException;
import com.taltavia.tools.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class SKSJCtx {
	
	private static SKSJLogger logger = new SKSJLogger(SKSJCtx.class);
	/**
	 * Fallback provider, fixed at class load: MS_RSA on Windows, SUN elsewhere; setProvider uses
	 * it when the requested provider fails, and setDefaultProvider always uses it.
	 */
	private static final SKS_PROVIDER DEF_CSP = SystemUtils.isWinOS() ? SKS_PROVIDER.MS_RSA : SKS_PROVIDER.SUN;
	private SKSProvider provider = null;
	private PrivateKey key = null;
	private X509Certificate cert = null;
	/**
	 * Two password slots indexed through idxKeyStorePswd, so toSign=true maps to slot 1 and
	 * toSign=false to slot 0.
	 */
	private char[][] keyStorePswd = new char[2][];

	
	private static int idxKeyStorePswd(boolean toSign){
		return toSign ? 1 : 0;
	}
	/**
	 * Stores a copy, so the caller may wipe its own array; passing null empties the slot without
	 * zeroing the array it held.
	 */
	private void setKeyStorePassword( boolean toSign, char[] pswd){
		keyStorePswd[idxKeyStorePswd(toSign)] = pswd == null ? null : pswd.clone();
	}
	/**
	 * Returns a fresh copy on each call, so zeroing the returned array leaves the cached password
	 * intact.
	 */
	private char[] getKeyStorePassword( boolean toSign){
		return keyStorePswd[idxKeyStorePswd(toSign)] == null ? null : keyStorePswd[idxKeyStorePswd(toSign)].clone();
	}
	private static void _clearPassword( char[] p){
		if( p != null)
			Arrays.fill( p, (char)0);
	}
	/**
	 * Zeroes the cached characters before dropping the reference, so the password does not stay
	 * readable in the dropped array.
	 */
	private void clearPassword(boolean toSign){
		char[] p = keyStorePswd[idxKeyStorePswd(toSign)];
		_clearPassword( p);
		keyStorePswd[idxKeyStorePswd(toSign)] = null;
	}
	private void clearPasswords(){
		for( int i = 0; i < keyStorePswd.length; i++){
			_clearPassword(keyStorePswd[i]);
			keyStorePswd[i] = null;
		}
	}
	
	/**
	 * With provider id 4, carrier 0 selects the file-based PKCS12 branch in importKey,
	 * genRequestCert, genReRequestCert and putCert; any other value selects PKCS11.
	 */
	private int keyCarrier = 0;
	
	public int getKeyCarrier() {
		return keyCarrier;
	}
	public void setKeyCarrier(int carrier) {
		this.keyCarrier = carrier;
	}
	
	public void setLanguage(String lang) {
		SKS.setLanguage(lang);
	}
	
	/**
	 * Drops the provider as well as the key material; clean() reinstalls the default provider
	 * right after calling this.
	 */
	void clear(){
		provider = null;
		clearKeyCert();
	}
	private void clearKeyCert(){
		logger.trace("clear key cert");
		key = null;
		cert = null;
		clearPasswords();
	}
	
	public PrivateKey getKey() throws SKSJException.NoKeyException{
		if( key == null)
			throw new SKSJException.NoKeyException();
		return key;
	}
	public X509Certificate getCertificate() throws SKSJException.NoCertificateException{
		if( cert == null)
			throw new SKSJException.NoCertificateException();
		return cert;
	}
	/**
	 * Returns the DER-encoded certificate as a Base64 string; if encoding fails, the error is only
	 * logged and the method returns null.
	 */
	public String getCert() throws SKSJException {
		if( cert == null)
			throw new SKSJException.NoCertificateException();
		try {
			return java.util.Base64.getEncoder().encodeToString(getCertificate().getEncoded());
		} catch (CertificateEncodingException ex) {
			logger.error(ex.getMessage());
		}
		return null;
		
	}
	public boolean isKeyLoaded(){
		return false;
	}
	
	/**
	 * Mounts the library directory, then initialises SKS with the base and library directories;
	 * mount failures are mapped to specific SKSJException types.
	 */
	public void initSKS() throws SKSJException {
		logger.debug("init SKS");
		SKSJMount.getSKSJAppletDir();
		String baseDir = SKSJMount.getBaseDir();
		String libDir = SKSJMount.getLibDir(null);
		try {
			SKS.mount( libDir);
		} catch (AccessDeniedException ex) {
			// AccessDeniedException is a FileSystemException, so this catch must stay before the
			// broader one or it would never be reached.
			throw new SKSJException.AccessDeniedException( ex);
		} catch ( FileSystemException | SecurityException  ex) {
			throw new SKSJException.FailureSetupException( ex);
		} catch ( IOException  ex) {
			if( logger.isInfoEnabled())
            	logger.warn( ex.getMessage());
			
		} catch ( ProviderException  ex) {
			throw new SKSJException.SKSInitException( ex);
		}
				
        try {
        	SKS.init(baseDir, libDir);
        } catch (EngineException.UnsatisfiedLinkError ex) {
        	throw new SKSJException.IncompatibleDllVersionException( ex);
        } catch (ProviderException ex) {
            throw new SKSJException.SKSInitException( ex);
        }
	}
	
	/**
	 * Provider errors during termination are logged and swallowed, so shutdown never throws from
	 * here.
	 */
	public void terminateSKS(){
		try {
			SKS.terminate();
		} catch (ProviderException ex) {
			if( logger.isInfoEnabled())
            	logger.warn("detect sks provider exception", ex);
		}
	}
	
	/**
	 * num indexes the installed-provider list; type 0 returns the provider id as a decimal string
	 * and type 1 returns its info text. For example, with three providers installed, num=3 throws
	 * IncorrectProviderIDException.
	 */
	public String getProviderAttr(int num, int type) throws SKSJException{
		try {
			List<SKS_PROVIDER> lst = ProviderFactory.getInstallProvidersList();
			if( num < 0 || num >= lst.size())
				throw new SKSJException.IncorrectProviderIDException( num);
			
			String res;
			if( type == 0)
				res = ""+lst.get( num).getId();
			else if( type == 1)
				res = lst.get( num).getInfo();
			else
				throw new SKSJException.ProviderAttributeTypeException();		
			return res; 
		} catch (SKSJException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SKSJException.SKSUnexpectedException( ex);
		}
	}
	
	/**
	 * Reads the SKS current provider, not this object's provider field, so the two may differ.
	 */
	public String getCurrentProviderAttr(int attr_type) throws SKSJException{
		SKSProvider provider = SKS.getCurrentProvider();
		if( provider == null)
			throw new SKSJException.InitProviderException(null);
		if( attr_type == 0)
			return ""+provider.getSKSInfo().getId();
		if( attr_type == 1)
			return provider.getSKSInfo().getInfo();
		throw new SKSJException.ProviderAttributeTypeException();		
	}
	
	

	/**
	 * On failure, logs the error, falls back to DEF_CSP and returns false, so the field is still
	 * set unless the fallback itself throws.
	 */
	public boolean setProvider(SKS_PROVIDER prov){
		try {
			provider = ProviderFactory.getInstance( prov);
			logger.info( "provider id=%s [%s]", provider.getSKSInfo().getId(), provider.getSKSInfo().getInfo() );
			return true;
		} catch (Exception ex) {
			logger.error( "setup provider failed: "+ex.getMessage());
			provider = ProviderFactory.getInstance( DEF_CSP);
			return false;
		}
	}
	void setDefaultProvider(){
		provider = ProviderFactory.getInstance( DEF_CSP);
	}
	
	/**
	 * Order matters: local state and the provider field are reset first, then SKS.clean runs; its
	 * ProviderException is wrapped.
	 */
	public void clean() throws SKSJException {
		clear();
		setDefaultProvider();
		
		try {
			SKS.clean();
		} catch (ProviderException ex) {
			throw new SKSJException.UnexpectedErrorException( ex);
		}
		
	}
	
	/**
	 * key_type > 0 selects the signing slot. For file stores, the cached password is used, or the
	 * user is asked for one. The store type is chosen, the provider resolves the key-store file,
	 * and the store is loaded. Then the key and certificate are read into the fields.
	 */
	public boolean importKey( int key_type, String pfxPath) throws SKSJException {
		if( provider == null)
			throw new SKSJException.InitProviderException( null);
		
		logger.info( "importKey Формируем контекст вызова ключа");
		
		// For example, key_type=1 reads slot 1 and key_type=0 reads slot 0.
		char[] pwd = getKeyStorePassword( key_type > 0);
		int cur_prov_id = provider.getSKSInfo().getId();
		String KEYSTORE_ALG = "PKCS11";
		// file key stores are opened as PKCS12 and need a password
		if (cur_prov_id == 2 || 
			cur_prov_id == 11 || 
			cur_prov_id == 4 && getKeyCarrier() == 0
		) {
			
			if( pwd == null){
				// showPWDDialog throws on cancel, so this branch never goes on with a null
				// password.
				pwd = showPWDDialog( "");
			}
			KEYSTORE_ALG = "PKCS12";	
		}

		logger.info( "importKey Получаем экземпляр KeyStore");
		KeyStore store;
		try {
			store = KeyStore.getInstance( KEYSTORE_ALG, provider);
		} catch (KeyStoreException ex) {
			throw new SKSJException.UnexpectedErrorException( ex);
		}
		
		// The third argument is false here; putCert passes its update flag and genReRequestCert
		// passes true.
		File keystore = provider.getKeystoreFile( key_type > 0, pfxPath, false);
		
		logger.info( "importKey Загружаем параметры защиты, pfx=[%s]", keystore);
		// A failed load resets both fields, so a later getKey or getCertificate throws instead of
		// returning stale material.
		if( ! loadStore( store, key_type > 0, keystore, pwd)){
			key = null; 
			cert = null;
			return false;
		}
		
		logger.info( "importKey Получаем ключ");
		try {
			// Both alias and password are null here; the password was already given to load
			// through FSLoadParameter.
			key = (PrivateKey) store.getKey( null, null);
		} catch (KeyStoreException ex) {
			logger.error( "importKey KeyStoreException");
			throw new SKSJException.UnexpectedErrorException( ex);
		} catch (NoSuchAlgorithmException ex) {
			logger.error( "importKey NoSuchAlgorithmException");
			throw new SKSJException.UnexpectedErrorException( ex);
		} catch (UnrecoverableKeyException ex) {
			logger.error( "importKey UnrecoverableKeyException");
			throw new SKSJException.UnexpectedErrorException( ex);
		} 
		logger.info( "importKey Получаем сертификат");
		try {
			cert = (X509Certificate)store.getCertificate( null);
		} catch (KeyStoreException ex) {
			logger.error( "importKey KeyStoreException");
			throw new SKSJException.UnexpectedErrorException( ex);
		} 
		return true;
		
	}

	
	/**
	 * Wraps any Throwable from the dialog and turns a null result (the user cancelled) into
	 * OperationCancelledException, so callers always receive a non-null password.
	 */
	private char[] showPWDDialog( String error) throws SKSJException{
		  char[] pwd = null;
		  logger.info( "Запрашиваем пароль");
		  try {
			  pwd = SksjView.showAcceptPassword( error);
		  } catch ( Throwable throwable) {
			  throwable.printStackTrace();
			  throw new SKSJException.UnexpectedErrorException( throwable);
		  }
		  if (pwd == null) {
			  throw new SKSJException.OperationCancelledException();
		  }
		  return pwd;
	}
	/**
	 * On success, caches the password that worked for the slot. If the cause is a wrong-password
	 * or unrecoverable-key error, it asks again and recurses; this repeats until a load succeeds,
	 * another error occurs, or the user cancels. All other errors are logged and give false.
	 */
	private boolean loadStore( KeyStore store, boolean toSign, File storefile, char[] pswd) throws SKSJException{
		try {
			store.load( new FSLoadParameter( storefile, pswd, IMPORT_KEY_MODE.CRYPT_NOT_EXPORTABLE));
			setKeyStorePassword( toSign, pswd);
			return true;
		} catch (IOException ex) {
			// wrong password or unreadable key: ask again and retry
			if( ex.getCause() instanceof UnrecoverableKeyException ){
				logger.warn( ex.getCause().getMessage());
				char[] pwd = showPWDDialog(SksLanguage.getBundle().getString( "ERROR_INVALID_PASSWORD"));
				// Empties the slot before the retry; the retry caches the new password only if
				// that load succeeds.
				setKeyStorePassword( toSign, null);
				return loadStore( store, toSign, storefile, pwd);
			}
			if( ex.getCause() instanceof EngineException.UnrecoveryKeyException ){
				logger.warn( ex.getCause().getMessage());
				char[] pwd = showPWDDialog(SksLanguage.getBundle().getString( "ERROR_UNRECOVERY_KEY"));
				setKeyStorePassword( toSign, null);
				return loadStore( store, toSign, storefile, pwd);
			}
			logger.error( "importKey IOException "+ex);
		} catch (NoSuchAlgorithmException ex) {
			logger.error("importKey NoSuchAlgorithmException");
		} catch (CertificateException ex) {
			logger.error("importKey CertificateException");
		}catch (IllegalStateException ex) {
			logger.error("importKey IllegalStateException");
		}
		
		return false;
	}
	
	/**
	 * The file-based branch asks for a new password, caches it, and picks GOST3410 for id 4 or RSA
	 * for ids 2 and 11, with an exportable PKCS12 file under the configured key store. The PKCS11
	 * branch picks RSA only for id 0 and GOST3410 otherwise. The generator returns the request in
	 * Base64.
	 */
	public String genRequestCert( int flags, String subject, String keyDir, boolean isPaired, String ekuOIDs) throws SKSJException {
		

		SKSKeyParameterSpec paramSpec = new SKSKeyParameterSpec( flags);
		CertificateRequestInfo reqInfo = new CertificateRequestInfo( subject);
		KeyStore.LoadStoreParameter storeParam;
		PKCS10RequestGenerator reqGen;
		String alg;
		reqInfo.setPaired( isPaired);
		reqInfo.setEkuOIDs( ekuOIDs);
		int id = provider.getSKSInfo().getId();
		if( id == 2 || 
			id == 11 || 
			id == 4 && getKeyCarrier() == 0
		) {
			char[] pwd = SksjView.showAcceptInitialPassword();
			if (pwd == null) {
				throw new SKSJException.OperationCancelledException();
			}
			// Cached under the slot chosen by key usage 1, so a later importKey or putCert for the
			// same slot finds it without asking again.
			setKeyStorePassword( (paramSpec.getKeyUsage() == 1), pwd);
			alg = (id == 4) ? "GOST3410" : "RSA";

            storeParam = new FSLoadParameter( 
            	provider.getKeystoreFile( (paramSpec.getKeyUsage() == 1), SKSJ_CONFIG.KEY_STORE.get(), false), 
            	pwd, 
            	IMPORT_KEY_MODE.CRYPT_EXPORTABLE
            );
            reqGen = new FileSystemPKCS10RequestGenerator(provider);
		} else {
			alg = (id == 0) ? "RSA" : "GOST3410";
			storeParam = new PKCS11Parameter( paramSpec.getKeyUsage());
			reqGen = new SmartCardPKCS10RequestGenerator( provider);
		}
		
        String req;
        try {
			req = reqGen.generate( alg, paramSpec, reqInfo, storeParam).getFTCGPKBase64();
		} catch (Exception e) {
			throw new SKSJException.UnexpectedErrorException(e);
		}
		logger.debug("Generated PKCS#10 request has value: \n" + req);
		return req;
	}

	/**
	 * Builds the request from the currently loaded certificate. The condition is the negation of
	 * the file-based test used elsewhere, so both branches match genRequestCert. The file branch
	 * reuses the cached password and the update key-store file.
	 */
	public String genReRequestCert( int flags, boolean isPaired, String ekuOIDs) throws SKSJException {
		SKSKeyParameterSpec paramSpec = new SKSKeyParameterSpec( flags);
		CertificateRequestInfo reqInfo = new CertificateRequestInfo(cert);
		String alg, type;
		KeyStore.LoadStoreParameter storeParam;
		PKCS10RequestGenerator reqGen;
		
		reqInfo.setPaired( isPaired);
		reqInfo.setEkuOIDs( ekuOIDs);
		int id = provider.getSKSInfo().getId();
		if( id != 2 && 
			id != 11 && 
			(id != 4 || getKeyCarrier() != 0)
		) {
				type = "PKCS11";
	            alg = (id == 0) ? "RSA" : "GOST3410";
		    	storeParam = new PKCS11Parameter( paramSpec.getKeyUsage());
		    	reqGen = new SmartCardPKCS10RequestGenerator( provider);

		} else {
			alg = (id == 4) ? "GOST3410" : "RSA";
			type = "PKCS12";
	        storeParam = new FSLoadParameter( 
	        	provider.getKeystoreFile( (paramSpec.getKeyUsage() == 1), SKSJ_CONFIG.KEY_STORE.get(), true),
	        	getKeyStorePassword( (paramSpec.getKeyUsage() == 1)), 
	        	IMPORT_KEY_MODE.CRYPT_EXPORTABLE
	        );
	        reqGen = new FileSystemPKCS10RequestGenerator( provider);
		}

		
        String req;

        try {
			req = reqGen.generate( alg, paramSpec, reqInfo, storeParam).getFTCGPKBase64();
		} catch (Exception e) {
			throw new SKSJException.UnexpectedErrorException(e);
		}
		logger.debug("Generated PKCS#10 request has value: \n" + req);
		// After generation, the update key-store file is loaded again with the cached password;
		// any failure here is wrapped as an unexpected error.
		try {
			KeyStore store = KeyStore.getInstance( type, provider);
	        store.load( new FSLoadParameter(
	        		provider.getKeystoreFile( (paramSpec.getKeyUsage() == 1), SKSJ_CONFIG.KEY_STORE.get(), true), 
	        		getKeyStorePassword( (paramSpec.getKeyUsage() == 1))
	        ));
		} catch (Exception t) {
			throw new SKSJException.UnexpectedErrorException(t);
		}
		return req;
	}

	
	/**
	 * Imports into the regular key-store file; putReRegisteredCert differs only by passing
	 * update=true, which chooses the file through getKeystoreFile.
	 */
	public boolean putCert( boolean toSign, String crt) throws SKSJException {
		return putCert( toSign, crt, false);
	}
	
	public boolean putReRegisteredCert( boolean toSign, String crt) throws SKSJException {
		return putCert( toSign, crt, true);
	}
	
	/**
	 * Decodes and parses the Base64 certificate first, so malformed input fails with
	 * CertificateException before any key-store work. For file stores, importKey runs first, may
	 * ask for a password, and its false result is passed up; it also caches the password read
	 * next.
	 */
	private boolean putCert( boolean toSign, String crt, boolean update) throws SKSJException{
		X509Certificate certx509;
		try {
			certx509 = CertificateParser.parseCertificate(java.util.Base64.getDecoder().decode(crt));
		} catch (Exception ex) {
			throw new SKSJException.CertificateException(ex);
		}
        String alg;
        KeyStore.LoadStoreParameter storeParam;
        CertificateImporter importer;
		try {
			int id = provider.getSKSInfo().getId();
			// file key store: load the key first, then import into the PKCS12 container
			if( id == 2 || 
				id == 11 || 
				id == 4 && getKeyCarrier() == 0
			) {
				String pfxPath = SKSJ_CONFIG.KEY_STORE.get(); 
				if( ! importKey( toSign ? 1 : 0, pfxPath))
					return false;
				
				char[] pwd = getKeyStorePassword( toSign);
				storeParam = new FSLoadParameter( 
					provider.getKeystoreFile( toSign, pfxPath, update), 
					pwd, 
					IMPORT_KEY_MODE.CRYPT_EXPORTABLE
				);

				importer = new PKCS12CertImporter("PKCS12", provider);
			} else {
				alg = "PKCS11";
				// For PKCS11, toSign=true selects key usage 1 and false selects 0, the same split
				// as the password slots.
				storeParam = new PKCS11Parameter( toSign ? 1 : 0);
				importer = new PKCS11CertImporter( alg, provider);
				
			}
			importer.importCertificate( certx509, storeParam);
		} catch (SKSJException ex) {
			throw ex;
		} catch (Exception ex) {
			// Failures are mapped by their cause: a missing key and a failed chain build get
			// dedicated exceptions, and everything else becomes UnexpectedErrorException.
			if( ex.getCause() instanceof EngineException.NoKeyException)
				throw new SKSJException.KeyNoExistException( ex);
			if( ex.getCause() instanceof EngineException.CertChainBuildException)
				throw new SKSJException.CertChainValidatorException( ex);
			ex.printStackTrace();
			throw new SKSJException.UnexpectedErrorException( ex);
		}
		return true;
	}

	/**
	 * Writes the loaded certificate as Base64 text to sign.cer in pfxDir, whatever slot it was
	 * loaded from; any Throwable, including the one raised when no certificate is loaded, becomes
	 * CertificateException.
	 */
	public boolean exportCert( String pfxDir) throws SKSJException {
		try {
			FileUtils.writeByteArrayToFile( new File( pfxDir, "sign.cer"), java.util.Base64.getEncoder().encode( cert.getEncoded()));
		} catch (Throwable ex) {
			throw new SKSJException.CertificateException( ex);
		}
		return true;
	}
	
	/**
	 * Decodes with the tools library's Base64 rather than java.util.Base64, then wraps the parsed
	 * certificate in a CertInfo.
	 */
	public ICertInfo getCertInfo( String cert) throws SKSJException{
		try {
			return CertInfo.build(CertificateParser.parseCertificate( com.taltavia.tools.Base64.decode( cert)));
		} catch (Exception e) {
			throw new SKSJException.CertificateException( e);
		}
	}
	

	/**
	 * Normalises the path and acts only when it differs from the configured key-store path. It
	 * then updates the config and drops the key, certificate and cached passwords, since those
	 * belonged to the old location.
	 */
	public void changeKeyDir( String newPath) {
		String pfxPath = SKSJ_CONFIG.KEY_STORE.get();
		String dir = StringUtils.ensureTrailingSlash( StringUtils.toForwardSlashes(newPath));
		if ((dir != null) && !pfxPath.equals( dir)) {
			if( logger.isInfoEnabled())
				logger.info( "set pfx path to [%s]", dir);
			SKSJ_CONFIG.KEY_STORE.set( dir);
			clearKeyCert();
		}
	}
	
	private static final String KEY_BASE = "prv_key.pfx";
	/**
	 * Checks only for prv_key.pfx in the given directory, not in the configured key-store path.
	 */
	public boolean checkKeyDir( String pfxPath) {
		return Files.exists(Paths.get(pfxPath, KEY_BASE));
	}
	
	
	/**
	 * Uses the SKS current provider, cast to SKSProviderSpi. Only ids 8 and 4 are accepted; any
	 * other id throws IncorrectOptionException. The CMS bytes are returned as a Base64 string.
	 */
	public String createCMS(int keyUsage, String data) throws SKSJException{
		SKSProviderSpi provider = (SKSProviderSpi) SKS.getCurrentProvider();
		int providerID = provider.getSKSInfo().getId();
		if ( providerID == 8 || 
			 providerID == 4 
		){
			try {
				byte[] encoded = provider.createCMS(keyUsage, data);
				return new String( java.util.Base64.getEncoder().encode(encoded));
			} catch (Exception e) {
				throw new SKSJException.SignatureException(e);
			}
		}
		throw new SKSJException.IncorrectOptionException("GOST crypto provider required, found "+providerID);
	} 
	
	/**
	 * Builds a PKIX path through the provider, with SKSCertPathParameters carrying the certificate
	 * under CERT2CHK. It then validates the built path with null parameters and casts the result
	 * to the SKS type. Builder and validator exceptions reach the caller unwrapped.
	 */
	public SKSCertPathValidatorResult validateCertsChain( X509Certificate c) throws NoSuchAlgorithmException, CertPathBuilderException, InvalidAlgorithmParameterException, CertPathValidatorException, SKSJException.InitProviderException{
		if (provider == null)
			throw new SKSJException.InitProviderException(null);
		logger.debug("формируем объект класса CertPathBuilder");
        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", provider);
        logger.debug("Устанавливаем параметры сертификата");
        SKSCertPathParameters params2bld = new SKSCertPathParameters();
        params2bld.setParameter(PARAM_NAMES.CERT2CHK.getName(), c);
        logger.debug("Устанавливаем объект для результатов работы");
        CertPathBuilderResult bldres = builder.build(params2bld);
        logger.debug("Создаем CertPathValidator");
        CertPathValidator validator = CertPathValidator.getInstance("PKIX", provider);
        logger.debug("Запускаем проверку цепочки сертфикатов");
		return (SKSCertPathValidatorResult)validator.validate(bldres.getCertPath(), null);
		
	}
		
	
}
