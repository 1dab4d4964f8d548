package sk.garlator.ntlm.jcifs.confluence;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;

import jcifs.smb.NtStatus;
import jcifs.smb.SmbException;

/**
 * Translate NTLM error codes into human readable messages
 * 
 * Attempts to provide a "plain English" description of the error code.
 * 
 * See the ntstatus.txt file for the raw error code descriptions
 * 
 */
public class NTLMErrorCodeTranslator {

	private static final String NT_STATUS_FILENAME = "ntstatus.txt";

	private static Map<String, String[]> NT_ERROR_MAP;

	/**
	 * Translate an NT_Status code returned by JCIFS into a error message.
	 * 
	 * @param smbe The SMB Exception from JCIFS
	 */
	public static String translate (SmbException smbe) {
		// The map is loaded lazily with no locking, so concurrent first calls may each load the
		// file; the last assignment wins.
		if (NT_ERROR_MAP == null) {
			NT_ERROR_MAP = loadErrorMap();
		}

		int status = smbe.getNtStatus ();
		String msg = null;

		switch (status) {
		// These common logon failure codes get fixed short messages; all other codes are looked up
		// in ntstatus.txt.
		case NtStatus.NT_STATUS_ACCOUNT_RESTRICTION :
			msg = "Account restriction";
			break;
		case NtStatus.NT_STATUS_INVALID_LOGON_HOURS :
			msg = "Invalid logon lours";
			break;
		case NtStatus.NT_STATUS_INVALID_WORKSTATION :
			msg = "Invalid workstation";
			break;
		case NtStatus.NT_STATUS_PASSWORD_EXPIRED :
			msg = "Password expired";
			break;
		case NtStatus.NT_STATUS_ACCOUNT_DISABLED :
			msg = "Account disabled";
			break;
		case NtStatus.NT_STATUS_ACCESS_DENIED :
			msg = "Access denied";
			break;
		case NtStatus.NT_STATUS_LOGON_FAILURE :
			msg = "Logon failure";
			break;
		case NtStatus.NT_STATUS_OK :
			msg = "OK";
			break;
		case NtStatus.NT_STATUS_WRONG_PASSWORD :
			msg = "Wrong password";
			break;
		case NtStatus.NT_STATUS_ACCOUNT_LOCKED_OUT :
			msg = "Account locked out";
			break;
		default:   
			// ntstatus.txt keys are unsigned lowercase hex without a prefix, as toHexString gives.
			String asHex = Integer.toHexString(status);
			String errorDetails[] = NT_ERROR_MAP.get(asHex);
			if (errorDetails != null) {
				msg = "NTError: errorName=" + errorDetails[0] + ", description=" + errorDetails[1];
			} else {
				msg = "Unknown...";
			}
		}
		// A null exception message prints as "null".
		return smbe.getLocalizedMessage() + ", detail: " + msg;
	}

	/**
	 * Load the error code file (ntstatus.txt) and put it into the member hash
	 * @return The map of [NT Error Code (in hex), [NT Error Name, NT code long description]]
	 */
	private static Map<String, String[]> loadErrorMap() {

		Map<String, String[]> errorCodeMap = new HashMap<String, String[]>();

		InputStream is = NTLMErrorCodeTranslator.class.getClassLoader().getResourceAsStream(NT_STATUS_FILENAME);
		// If ntstatus.txt is absent from the classpath, the stream is null and the reader fails
		// here.
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(is));

		String aLine = null;
		try (lnr) {
			while ((aLine = lnr.readLine()) != null) {
				// Lines starting with # are comments; every other line needs at least six
				// tab-separated columns or indexing throws.
				if (!aLine.startsWith("#")) {
					//  tab separated columns (0-based):
					//  1 - NT Error Code (Hex), 4 - NT Error Name, 5 - Long NT Code description
					String[] content = aLine.split("\t");
					String[] anEntry = new String[2];
					anEntry[0] = content[4];
					anEntry[1] = content[5];
					// A code that appears twice keeps the later line's entry.
					errorCodeMap.put(content[1], anEntry);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return errorCodeMap;
	}
}
