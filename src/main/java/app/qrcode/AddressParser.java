/*
 * Recognises a crypto address in scanned QR text. parse tries EVM, then TRON, then TON, then
 * Solana, and returns the first chain whose validator accepts the text. Each chain step removes
 * only its own case-insensitive scheme prefix, then stripQuery cuts off query, fragment, path and
 * "@" suffixes. validate then trims the rest and asks the wallet-core CoinType to check it.
 */
package app.qrcode;

import android.text.TextUtils;

import java.util.Locale;

import wallet.core.jni.CoinType;

/** 支持二维码的地址解析 */
public abstract class AddressParser {

	/** 从原始二维码内容中提取的地址信息 */
	public static class ParsedAddress {
		private final String chain; // 链类型
		private final String address; // 地址

		public ParsedAddress(String chain, String address) {
			this.chain = chain;
			this.address = address;
		}

		public String getChain() {
			return chain;
		}

		public String getAddress() {
			return address;
		}
	}

	/** 去掉开头的"//"、查询参数、#片段、路径分段及@后缀，保留主体地址部分 */
	private static String stripQuery(String addr) {
		// For example, "ethereum:0xAb12@1/transfer?value=1" reaches this method as
		// "0xAb12@1/transfer?value=1". It is cut at '?' to "0xAb12@1/transfer", then at '/' to
		// "0xAb12@1", and then at '@' to "0xAb12".
		String s = trimToNull(addr);
		// TextUtils.isEmpty is true for null and "", so input that trims to nothing yields null.
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		// Repeated pairs are all removed, so "////x" becomes "x".
		while (s.startsWith("//"))
			s = s.substring(2);
		int q = s.indexOf('?');
		if (q >= 0) {
			s = s.substring(0, q);
		}
		int hash = s.indexOf('#');
		if (hash >= 0) {
			s = s.substring(0, hash);
		}
		int slash = s.indexOf('/');
		// The '/' and '@' cuts use > 0, so a character at index 0 is kept.
		if (slash > 0) {
			s = s.substring(0, slash);
		}
		int at = s.indexOf('@');
		if (at > 0) {
			s = s.substring(0, at);
		}
		// Trimmed again because a cut can leave spaces at the end.
		return trimToNull(s);
	}

	/** 校验地址是否有效 */
	private static ParsedAddress validate(String chain, String address, CoinType coinType) {
		String s = trimToNull(address);
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		try {
			// A validator exception is treated the same as an invalid address and gives null.
			if (coinType.validate(s)) {
				return new ParsedAddress(chain, s);
			}
		} catch (Exception e) {
			// ignore
		}
		return null;
	}

	/** 去掉以太坊相关前缀 ethereum: / evm: */
	private static String stripEthereumPrefix(String addr) {
		String s = trimToNull(addr);
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		// The prefix is matched on a lowercased copy but cut from the original, so the address
		// keeps its case.
		String lower = s.toLowerCase(Locale.US);
		if (lower.startsWith("ethereum:")) {
			// 9 is the length of "ethereum:", and 4 is the length of "evm:".
			s = s.substring(9);
		} else if (lower.startsWith("evm:")) {
			s = s.substring(4);
		}
		return stripQuery(s);
	}

	/** 去掉Solana 网址前缀 */
	private static String stripSolanaPrefix(String addr) {
		String s = trimToNull(addr);
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		String lower = s.toLowerCase(Locale.US);
		if (lower.startsWith("solana:")) {
			s = s.substring(7);
		}
		return stripQuery(s);
	}

	/** 去掉TON 网址前缀 */
	private static String stripTonPrefix(String addr) {
		String s = trimToNull(addr);
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		String lower = s.toLowerCase(Locale.US);
		if (lower.startsWith("ton:")) {
			s = s.substring(4);
		}
		return stripQuery(s);
	}

	/** 去掉TRON 网址前缀 */
	private static String stripTronPrefix(String addr) {
		String s = trimToNull(addr);
		if (TextUtils.isEmpty(s)) {
			return null;
		}
		String lower = s.toLowerCase(Locale.US);
		if (lower.startsWith("tron:")) {
			s = s.substring(5);
		}
		return stripQuery(s);
	}

	/** 解析原始二维码内容，识别支持的链和地址 */
	public static ParsedAddress parse(String raw) {
		String s = trimToNull(raw);
		if (TextUtils.isEmpty(s)) {
			return null;
		}

		// Order decides ties: text that passes more than one validator goes to the earlier chain.
		// Another chain's prefix is not removed here, so this validator sees it unchanged.
		ParsedAddress resultEvm = parseEvm(s);
		if (resultEvm != null) {
			return resultEvm;
		}

		ParsedAddress resultTron = parseTron(s);
		if (resultTron != null) {
			return resultTron;
		} else {
			ParsedAddress resultTon = parseTon(s);
			if (resultTon != null) {
				return resultTon;
			} else {
				ParsedAddress resultSol = parseSolana(s);
				if (resultSol != null) {
					return resultSol;
				}
			}
		}
		return null;
	}

	// =======EVM 地址校验=======

	private static ParsedAddress parseEvm(String raw) {
		String addr = stripEthereumPrefix(raw);
		return validate("evm", addr, CoinType.ETHEREUM);
	}

	// =======Solana 地址校验=======

	private static ParsedAddress parseSolana(String raw) {
		String addr = stripSolanaPrefix(raw);
		return validate("solana", addr, CoinType.SOLANA);
	}

	// =======TON 地址校验=======

	private static ParsedAddress parseTon(String raw) {
		String addr = stripTonPrefix(raw);
		return validate("ton", addr, CoinType.TON);
	}

	// =======Tron 地址校验=======

	private static ParsedAddress parseTron(String raw) {
		String addr = stripTronPrefix(raw);
		return validate("tron", addr, CoinType.TRON);
	}

	private static String trimToNull(String s) {
		// Returns null only for null input. Blank input becomes "", which callers catch with
		// TextUtils.isEmpty.
		return s == null ? null : s.trim();
	}
}
