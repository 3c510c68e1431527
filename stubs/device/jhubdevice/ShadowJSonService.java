/*
 * getKey decodes one fixed Base64 PKCS#8 string into an RSA private key on every call, so every
 * call gives an equal key.
 */
package jhubdevice;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import net.melsafen.jhub.service.JSonService;

/**
 * Stand-in for the device's native library jhub (libjhub.so), part 1: the request-signing key
 * that JSonService.getKey() returns. The store server's stand-in knows its public half
 * (deviceKey in stubs/server/catalog.json).
 */
@Implements(JSonService.class)
public class ShadowJSonService {

	static final String KEY = "MIICdAIBADANBgkqhkiG9w0BAQEFAASCAl4wggJaAgMWDxFWGJuu33upgfWfnKe+gOZZeb1C61iXoBcT+lfqXih8EXp55Y0oL3tqgH+a27+1GbJmPW5sPyyDJD+ejjaSFKAnmO6Kj4BjR7lxCC4JCT2IBWN554pHr6Xsrmwc2c8C50rAvVk5GoMq5ykmzcVcDQOUzupxRfeHh5e85oS23CZ9kHNmKdNNFZDXoLIF1iSRAU/riWksYvPVauwFDGHKaUsCm1ldehrbkG2eP8uZScm+SKhRaDvGDBEQTZqVI7hfgTaZf7E4TwwfRfeX5v202LBMHT+bORn1otVcy4gP8MrFDMzfSxExVPb30fYo7dvhLqmx0S1AkeR8uA3fqO92ysdNoFQovMuCPS5SCMAIUT767ZMf2UoaVMECbrBWt/uwNzqyp+c0G/+ymKgBQK3otbnd3bJMlUiBIo43flzQ03JGtGqjy29+Brlrvlr8wYSHLJKq/64IIuoPVle6rXAJjI2bVtJF58Ji+0wBAzHthYkGWbbVTQT5xgxFYnGVqueYBNb08rka+yMq0ZDa7/R3pkoCFm1sRKYHwbqlnhsTlxqS0wrwVNJrOhVJ8AulMQpSC75PK0+C5+Y3KN8zSu/anp2jd+LhC4VEQ0lHNtS5LmLoMUVYVMMFABD0ipfQMgzawnOoSRsz4jOb4tHqT2lSGGce7TiAUOBqRxKd0jOvB0SuXVEg1JipbPAqgchzp6drBEkIeH1IZD0QGVW9lIT+47Rt/cIiBR1M4IhPnLyBfjSBMUtC9xrzougJN3szlSz60xTz4GmFlHTp5Wqs7lMVcNvjxVsAmKB=";

	@Implementation
	protected RSAPrivateKey getKey() throws Exception {
		return (RSAPrivateKey) KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY)));
	}
}
