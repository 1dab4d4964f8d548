/*
 * Checks the three ways NTLMErrorCodeTranslator.translate describes an SmbException's status: from
 * its own table, from the entries of ntstatus.txt, and as Unknown... for a code in neither; only
 * the text after ", detail: " is compared.
 */
package sk.garlator.ntlm.jcifs.confluence;

import static org.junit.Assert.assertTrue;

import jcifs.smb.SmbException;

import org.junit.Test;

public class NTLMErrorCodeTranslatorTest {

	@Test
	public void translatesItsOwnCodesThenThoseOfNtstatusTxt() {
		String own = NTLMErrorCodeTranslator.translate(new SmbException(0xC000006D, false));
		assertTrue(own, own.endsWith(", detail: Logon failure"));
		String listed = NTLMErrorCodeTranslator.translate(new SmbException(0xC0000064, false));
		assertTrue(listed, listed.endsWith(", detail: NTError: errorName=STATUS_NO_SUCH_USER, "
				+ "description=The specified account does not exist."));
		String unknown = NTLMErrorCodeTranslator.translate(new SmbException(0xC0000999, false));
		assertTrue(unknown, unknown.endsWith(", detail: Unknown..."));
	}
}
