/*
 * A checked exception whose message gives the minimum supported version, taken from
 * MongoStore.getMinimumSupportedVersion().
 */
package jp.co.evnonix.debonair;

/**
 * サポート対象外バージョンの例外.<br>
 *
 */
public class MongoVersionException extends Exception {

	/** シリアル番号 */
	private static final long serialVersionUID = 1L;

	/**
	 * コンストラクター.<br>
	 */
	public MongoVersionException() {
		super("Minimum supported version [" + MongoStore.getMinimumSupportedVersion() + "]");
	}
}
