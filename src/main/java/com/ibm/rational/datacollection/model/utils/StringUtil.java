package com.ibm.rational.datacollection.model.utils;

import com.ibm.rational.datacollection.model.exception.ModelException;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	private static char[] HEX_CHARS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Returns null if MD5 or UTF-8 is unavailable. A null name throws NullPointerException before
	 * hashing.
	 */
	public static String getMD5(String name) {
		MessageDigest md5 = null;
		String result = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			return null;
		}
		try {
			result = convertToHex(md5.digest(name.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			return null;
		}

		return result;

	}

	/**
	 * Returns null unless it is given exactly 16 bytes, the size of an MD5 digest.
	 */
	private static String convertToHex(byte[] digest) {

		/*
		 * MD5 digest needs to be a 16 byte array
		 */
		if ((digest == null) || (digest.length != 16)) {
			return null;
		}

		/*
		 * Create new char array to hex represent
		 */
		char[] result = new char[16 * 2];
		int j = 0;
		// Each of the 16 digest bytes becomes two lowercase hex characters, high nibble first, so
		// the result is always 32 characters long.
		for (int i = 0; i < 16; i++) {
			// the mask keeps only the nibble of the signed byte
			result[j++] = HEX_CHARS[(digest[i] >>> 4) & 0x0F];
			result[j++] = HEX_CHARS[digest[i] & 0x0F];
		}

		return new String(result);
	}

	/**
	 * Returns null for a null stream; otherwise the result is the whole stream decoded as UTF-8.
	 */
	public static String getString(InputStream in) throws IOException {
		String result = null;
		if (in != null) {
			BufferedInputStream bis = new BufferedInputStream(in);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			// The loop stops when read returns -1 at end of stream; a read of 0 bytes from an
			// empty buffer would also end it.
			while ((bytesRead = bis.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
			// The bytes are decoded only after the whole stream is read, so a multi-byte UTF-8
			// character split across two reads is still decoded whole.
			result = out.toString("UTF-8");
			// The given stream is closed here only when reading succeeds; if an IOException is
			// thrown, the caller still owns it.
			bis.close();
			in.close();
			out.close();
		}
		return result;
	}

	public static Matcher getMatcher(String listStr, String pattern) {
		// The flags are added, which equals OR-ing them only because DOTALL and CASE_INSENSITIVE
		// are distinct single bits.
		Pattern p = Pattern.compile(pattern, Pattern.DOTALL + Pattern.CASE_INSENSITIVE);
		return p.matcher(listStr);
	}

	/**
	 * To extract the value of something inside an DB column.
	 * 
	 * @param value
	 * @param pattern
	 *            : the first group of the pattern is the extracted value
	 * @return the extracted value, or the given value if the pattern does not
	 *         match
	 */
	public static String getDBVarcharValue(String value, String pattern) {
		String result = value;
		if (result != null && pattern != null) {
			Matcher m = getMatcher(result, pattern);
			// matches() needs the whole value to match, not just a substring, and the pattern
			// needs at least one group.
			if (m.matches()) {
				result = m.group(1);
			}
		}
		return result;
	}

	/**
	 * Get the host URL from a URL. Here a URL will be a structure like:
	 * "Scheme://host:port/..." for example, a valid application URL will be
	 * "http://host.example:9080/CCMDWWEB" then the host URL will be
	 * "http://host.example:9080"
	 * 
	 * @param url
	 *            : url string
	 * @return host URL string
	 * @throws ModelException
	 */
	public static String getHostURL(String url) throws ModelException {
		// This throws for null or empty input, so the null check below never returns.
		validateURL(url);
		String result = null;
		if (url == null) {
			return result;
		}

		StringBuilder hostURLBuilder = new StringBuilder();

		// validateURL has already required an absolute http or https URI, so "://" is present
		// here.
		String protocol = url.substring(0, url.indexOf("://") + 3);

		hostURLBuilder.append(protocol);

		String tempurl = url.substring(protocol.length());

		int slashIndex = tempurl.indexOf("/");
		// The host part keeps any ":port"; with no path, the rest of the URL is the host.
		String host = slashIndex < 0 ? tempurl : tempurl.substring(0, slashIndex);

		hostURLBuilder.append(host);

		result = hostURLBuilder.toString();
		return result;
	}

	/**
	 * An url format looks like: <scheme>://[<host>[:<port>]]<path>[?<query>]
	 * For example: http://files.example:8080/folder?sort=desc
	 * 
	 * @param uriStr
	 * @throws ModelException
	 */
	public static void validateURL(String uriStr) throws ModelException {
		if (uriStr == null || uriStr.length() == 0) {
			throw new ModelException("RESOURCEGROUP_UTIL_URL_EMPTY");
		}
		try {
			URI uri = new URI(uriStr);
			if (!uri.isAbsolute()) {
				throw new ModelException("RESOURCEGROUP_UTIL_URL_SHOULD_BE_ABSOLUTE", uriStr);
			}
			String scheme = uri.getScheme();
			if (!scheme.equals("http") && !scheme.equals("https")) {
				throw new ModelException("RESOURCEGROUP_UTIL_URL_INVALID", uriStr);
			}
		} catch (URISyntaxException e) {
			throw new ModelException("RESOURCEGROUP_UTIL_URL_INVALID", e, new Object[] { uriStr });
		}
	}

	/**
	 * get application URL which is the third parts
	 * 
	 * @param url
	 * @return
	 */
	public static String getAppURL(String url) {
		String result = null;
		if (url == null) {
			return result;
		}
		String protocol = url.substring(0, url.indexOf("://") + 3);
		String tempurl = url.substring(protocol.length());
		// indexOf + 1 keeps the slash at the end of host; with no slash it yields "", so the whole
		// remainder is treated as the app.
		String host = tempurl.substring(0, tempurl.indexOf("/") + 1);
		tempurl = tempurl.substring(host.length());

		int index = tempurl.indexOf('/');
		if (index > 0) {
			result = tempurl.substring(0, index);
		} else if (index == 0) {
			result = "";
		} else {
			result = tempurl;
		}

		return result;
	}

	/**
	 * get application URL which is from protocol to first part of path
	 * 
	 * @param url
	 * @return
	 */
	public static String getAppWholeURL(String url) {
		String result = null;
		if (url == null) {
			return result;
		}
		StringBuilder urlBuilder = new StringBuilder();

		String protocol = url.substring(0, url.indexOf("://") + 3);
		urlBuilder.append(protocol);
		String tempurl = url.substring(protocol.length());
		String host = tempurl.substring(0, tempurl.indexOf("/") + 1);
		urlBuilder.append(host);
		tempurl = tempurl.substring(host.length());

		String app = null;
		int index = tempurl.indexOf('/');
		if (index > 0) {
			app = tempurl.substring(0, index);
		} else if (index == 0) {
			app = "";
		} else {
			app = tempurl;
		}
		urlBuilder.append(app);
		result = urlBuilder.toString();

		return result;
	}

	/**
	 * To format the filter expression by removing the spaces on both sides of
	 * the comparison operators (=, !=, <, >, <=, >=) which are outside of
	 * quotation marks.
	 * 
	 * @param filterPart
	 * @return
	 */
	public static String formatFilterPart(String filterPart) {
		if (filterPart == null || filterPart.trim().length() <= 0) {
			return filterPart;
		}

		boolean isInQuotationMark = false;

		StringBuilder sb = new StringBuilder(filterPart);

		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);

			// Single and double quotes both toggle the same flag, so a quote of one kind inside
			// the other kind also toggles it.
			if (c == '\'' || c == '\"') {
				isInQuotationMark = !isInQuotationMark;
			}

			if (!isInQuotationMark) {
				// Two-character operators are checked first, so "!=" and "<=" are not handled as a
				// lone "=" or "<".
				if ((c == '!' || c == '>' || c == '<') && i < sb.length() - 1
						&& sb.charAt(i + 1) == '=') {
					int k = i;
					// remove all spaces in 'left part'
					while (k > 0 && sb.charAt(k - 1) == ' ') {
						sb.delete(k - 1, k);
						k--;
					}
					// k now points at the operator; skipping both of its characters puts k at the
					// first possible trailing space.
					k = k + 2;
					// remove all spaces in 'right part'
					while (k < sb.length() && sb.charAt(k) == ' ') {
						sb.delete(k, k + 1);
					}
					// The loop's i++ then resumes right after the removed spaces. For example, "a
					// >= b" becomes "a>=b".
					i = k - 1;
				} else if (c == '=' || c == '>' || c == '<') {
					int k = i;
					// remove all spaces in 'left part'
					while (k > 0 && sb.charAt(k - 1) == ' ') {
						sb.delete(k - 1, k);
						k--;
					}
					k = k + 1;
					// remove all spaces in 'right part'
					while (k >= 0 && k < sb.length() && sb.charAt(k) == ' ') {
						sb.delete(k, k + 1);
						if (k < sb.length() && sb.charAt(k) != ' ') {
							break;
						}
					}
					i = k - 1;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * To lower case the whole string and upper case every letter that begins
	 * the string or follows a non alphanumeric character. For example,
	 * @@@@@literal.priority.130$$$$rrppor will be converted as
	 * @@@@@Literal.Priority.130$$$$Rrppor
	 * 
	 * @param source
	 * @return
	 */
	public static String initCap(String source) {
		if (source == null || source.length() == 0) {
			return source;
		}

		// The whole string is lowered first, so only the first letter of each word ends up in
		// upper case.
		String lowerCase = source.toLowerCase();

		char[] chars = lowerCase.toCharArray();

		// set when the next alphanumeric character begins a new word
		boolean wordBegin = false;

		for (int i = 0; i < chars.length; i++) {
			// The first character, if alphanumeric, starts a word and so gets capitalised.
			if (i == 0 && !wordBegin && !isNotAlphanumeric(chars[i])) {
				wordBegin = true;
			} else if (!wordBegin && isNotAlphanumeric(chars[i])) {
				wordBegin = true;
			} else if (!wordBegin && !isNotAlphanumeric(chars[i])) {
				wordBegin = false;
			}
			if (wordBegin && !isNotAlphanumeric(chars[i])) {
				wordBegin = false;
				chars[i] = Character.toUpperCase(chars[i]);
			} else {
				chars[i] = Character.toLowerCase(chars[i]);
			}
		}

		return new String(chars);
	}

	/**
	 * To identify characters which are not an ASCII letter or digit.
	 * 
	 * @param c
	 * @return
	 */
	private static boolean isNotAlphanumeric(char c) {
		// Only ASCII letters and digits count, so accented letters act as word separators.
		return Character.valueOf(c).toString().matches("[^a-zA-Z0-9]");
	}

	/**
	 * To get DB schema name from the given schema name. The name is the
	 * configured schema prefix followed by "_", or "RI" when no prefix is
	 * configured, and then the schema name. The schema name "CONFIG" is
	 * mapped to "CFG", or stays "CONFIG" when no prefix is configured.
	 * 
	 * @param schemaName
	 * @return
	 */
	public static String getDBSchema(String schemaName) {
		String result = null;
		if (schemaName == null || schemaName.length() == 0) {
			return result;
		}
		StringBuilder resultBuilder = new StringBuilder();

		// The prefix is read on every call, so later changes to MapGroupStorage.DB_SCHEMA_PREFIX
		// take effect. For example, prefix "X" and schema "ABC" give "X_ABC", and no prefix gives
		// "RIABC".
		String prefix = MapGroupStorage.DB_SCHEMA_PREFIX;

		if (prefix != null && prefix.length() != 0) {
			resultBuilder.append(prefix).append("_");
		} else {
			// "CONFIG" stays unchanged only when no prefix is set; with a prefix it becomes prefix
			// + "_CFG".
			if ("CONFIG".equals(schemaName)) {
				result = "CONFIG";
				return result;
			}
			resultBuilder.append("RI");
		}

		if ("CONFIG".equals(schemaName)) {
			resultBuilder.append("CFG");
		} else {
			resultBuilder.append(schemaName);
		}

		result = resultBuilder.toString();

		return result;
	}

	public static String getDBSchemaPrefix() {
		StringBuilder resultBuilder = new StringBuilder();
		String prefix = MapGroupStorage.DB_SCHEMA_PREFIX;

		if (prefix != null && prefix.length() != 0) {
			resultBuilder.append(prefix).append("_");
		} else {
			resultBuilder.append("RI");
		}

		return resultBuilder.toString();
	}

	/**
	 * To truncate a string in given length in UTF-8 bytes with left-->right or
	 * right-->left.<br>
	 * 1 byte char: U+0000 ~ U+007F<br>
	 * 2 bytes char: U+0080 ~ U+07FF<br>
	 * 3 bytes char: U+0800 ~ U+FFFF except the surrogates<br>
	 * 4 bytes char: a surrogate pair (D800—DBFF high surrogate, DC00—DFFF low
	 * surrogate)
	 * 
	 * @param length
	 * @param source
	 * @param isLeft
	 *            (true for Left->Right, false for right->left )
	 * @return
	 */
	public static String truncateString(int length, String source,
			boolean isLeft) {
		String result = null;
		if (source == null) {
			return result;
		} else if (length == 0) {
			result = "";
			return result;
		}
		int sourceLength = source.length();

		long bytes = 0;

		int count = 0;

		for (int i = 0; i < sourceLength; i++) {
			int index = 0;
			int charCount = 1;
			// Calculate the char index for the truncation
			if (isLeft) {
				index = i;
			} else {
				index = sourceLength - i - 1;
			}

			char ch = source.charAt(index);

			// The UTF-8 size is counted per char. A surrogate counts as 4 bytes and also uses up
			// the next char.
			if (ch <= 0x7F) { // 1 byte storage
				bytes++;
			} else if (ch <= 0x7FF) { // 2 bytes storage
				bytes += 2;
			} else if (ch <= 0xD7FF) { // before reached surrogates
				bytes += 3;
			} else if (ch <= 0xDFFF) { // surrogate pair
				// Scanning right to left, index points at the low surrogate, so the pair is still
				// counted as one unit here.
				bytes += 4;
				/*
				 * skip the other half of the pair since the "for" loop only
				 * increases 1
				 */
				i++;
				charCount = 2;
			} else { // after exceed surrogates
				bytes += 3;
			}

			// Stops before the character that would go past the limit, so the result never exceeds
			// length bytes. For example, length 5 on "aé€" keeps "aé", which is 3 bytes.
			if (bytes > length) {
				break;
			}
			count += charCount;

		}
		// Counting 2 chars for a lone surrogate at the end can push count past the string length.
		if (count > sourceLength) {
			count = sourceLength;
		}
		if (isLeft) {
			result = source.substring(0, count);
		} else {
			result = source.substring(sourceLength - count, sourceLength);
		}

		return result;
	}

	/**
	 * Pad the length of a string into given length with given char. The size of
	 * a paddingChar will be counted in utf-8 size.
	 * 
	 * @param length
	 *            - final size in bytes
	 * @param source
	 * @param paddingChar
	 * @return
	 */
	public static String padString(int length, String source, char paddingChar) {
		int size = source.length();
		// A source of at least length chars is never shorter than length bytes: it is truncated
		// to length UTF-8 bytes, which keeps a source of exactly length 1-byte chars as it is.
		if (size >= length) {
			return truncateString(length, source, true);
		}
		// Start count byte
		int bytes = 0;
		for (int i = 0; i < size; i++) {

			char ch = source.charAt(i);
			if (ch <= 0x7F) { // 1 byte storage
				bytes++;
			} else if (ch <= 0x7FF) { // 2 bytes storage
				bytes += 2;
			} else if (ch <= 0xD7FF) { // before reached surrogates
				bytes += 3;
			} else if (ch <= 0xDFFF) { // surrogate pair
				bytes += 4;
				/*
				 * skip the other half of the pair since the "for" loop only
				 * increases 1
				 */
				i++;
			} else { // after exceed surrogates
				bytes += 3;
			}
		}
		// Fewer chars may still take more than length bytes.
		if (bytes > length) {
			return truncateString(length, source, true);
		}
		int padBytes = 0;
		if (paddingChar <= 0x7F) { // 1 byte storage
			padBytes = 1;
		} else if (paddingChar <= 0x7FF) { // 2 bytes storage
			padBytes = 2;
		} else if (paddingChar <= 0xD7FF) { // before reached surrogates
			padBytes = 3;
		} else if (paddingChar <= 0xDFFF) { // surrogate
			padBytes = 4;
		} else { // after exceed surrogates
			padBytes = 3;
		}
		StringBuffer buffer = new StringBuffer(source);
		// Only whole padding chars are added. With 1 byte left and a 2-byte pad, the result stays
		// 1 byte short.
		while (bytes + padBytes <= length) {
			buffer.append(paddingChar);
			bytes += padBytes;
		}
		return buffer.toString();
	}

	public static void main(String[] args) {
		System.out.println(initCap("@@@@@literal.priority.130$$$$rrppor"));
	}

}
