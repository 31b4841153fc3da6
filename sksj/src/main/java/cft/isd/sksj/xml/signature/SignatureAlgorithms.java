/*
 * Defines the signature-method URIs used in XML signatures, and picks a cryptographic provider for
 * a given URI. Each URI is built by appending an algorithm name to one of two namespace prefixes.
 * selectAppropriateProvider compares the URI against the five constants. It then chooses a
 * provider from the operating system, the provider currently active in SKS and, for GOST URIs, the
 * list of installed providers. A URI matching none of the constants yields null.
 */
package cft.isd.sksj.xml.signature;

import cft.isd.sksj.base.SKSJLogger;
import cft.isd.tools.SystemUtils;

import com.taltavia.isd.sks.security.ProviderFactory;
import com.taltavia.isd.sks.security.SKS;
import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;

@SuppressWarnings("ALL")

public final class SignatureAlgorithms {
	private static SKSJLogger logger = new SKSJLogger(SignatureAlgorithms.class);

	/** Field SignatureSpecNS */
	private static final String SignatureSpecNS = "http://www.w3.org/2000/01/xmldsig/";

	/** Field MoreAlgorithmsSpecNS */
	private static final String MoreAlgorithmsSpecNS = "http://www.w3.org/2001/04/xmldsig-more#";

	/** Field RSA */
	public static final String RSA = SignatureAlgorithms.SignatureSpecNS
			+ "rsa-sha1";
	
	public static final String CPROv10 = SignatureAlgorithms.SignatureSpecNS
			+ "GOST_R34.11-94withGOST_R34.10-94";
	
	public static final String CPROv2 = SignatureAlgorithms.MoreAlgorithmsSpecNS
			+ "gostr34102001-gostr3411";
	
	public static final String CPROv4_GOST3411_2012_256 = SignatureAlgorithms.MoreAlgorithmsSpecNS
			+ "gostr34102012-gostr34112012-256";	

	public static final String CPROv4_GOST3411_2012_512 = SignatureAlgorithms.MoreAlgorithmsSpecNS
			+ "gostr34102012-gostr34112012-512";	
	/**
	 * Method selectAppropriateProvider
	 * 
	 * @param uri signature method URI
	 * @return SKS_PROVIDER, or null if the URI is not supported
	 * @throws IllegalArgumentException if uri is null
	 */
	public static SKS_PROVIDER selectAppropriateProvider(String uri) {	
		if (uri == null) {
            throw new IllegalArgumentException("sigMethodURI is null");
        }
		
		SKS_PROVIDER p = null;
		// On Windows, an active GPK_RSA or SUN provider is kept and anything else becomes MS_RSA.
		// Elsewhere, only an active GPK_RSA is kept and everything else falls to SUN. For example,
		// on a non-Windows system with MS_RSA active, the result is SUN.
		if (uri.equals(RSA)) {logger.debug("rsa");
			if (SystemUtils.isWinOS()) {
				// 	Если это менеджер ГПК	
				if (SKS.getCurrentProvider().getSKSInfo().equals(SKS_PROVIDER.GPK_RSA)) {
					p = SKS_PROVIDER.GPK_RSA;
				} else 
					if (SKS.getCurrentProvider().getSKSInfo().equals(SKS_PROVIDER.SUN)) {
						p = SKS_PROVIDER.SUN;
					} else {
						p = SKS_PROVIDER.MS_RSA;																			
					}
			} else {	// не Windows
				if (SKS.getCurrentProvider().getSKSInfo().equals(SKS_PROVIDER.GPK_RSA)) {
					p = SKS_PROVIDER.GPK_RSA;
				} else {
					p = SKS_PROVIDER.SUN;	
				}
			}			
		} else if (uri.equals(CPROv10) || 
				   uri.equals(CPROv2) ||
				   uri.equals(CPROv4_GOST3411_2012_256) ||
				   uri.equals(CPROv4_GOST3411_2012_512)) {
			// The order of preference is: active GPK_GOST, then active CPRO2, then CPRO2 if it is
			// installed, and otherwise GPK_GOST. For example, with SUN active and CPRO2 installed,
			// the result is CPRO2.
			if (SKS.getCurrentProvider().getSKSInfo().equals(SKS_PROVIDER.GPK_GOST))	{
				p =SKS_PROVIDER.GPK_GOST;
			} else if (SKS.getCurrentProvider().getSKSInfo().equals(SKS_PROVIDER.CPRO2))	{
				p = SKS_PROVIDER.CPRO2;	
			} else if (ProviderFactory.getInstallProvidersList().contains(SKS_PROVIDER.CPRO2)) {
				logger.debug("gost -> cpro2");
				p = SKS_PROVIDER.CPRO2;	
			} else {
				logger.debug("gost -> gpk");
				p = SKS_PROVIDER.GPK_GOST;	
			}
		}
		
		// Still null when the URI matched neither branch.
		return p;
	}
	

	/**
	 * Constructor SignatureAlgorithms
	 * 
	 */
	private SignatureAlgorithms() {
	}
}
