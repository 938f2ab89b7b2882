/*
 * Registers CreateForm jobs in named Store collections and runs them as transactions. postJob
 * saves the input file to "data" and reads the site entry named by pjs.site.id. It then posts a
 * job entry and fills it from the site, the form, printer lookups and the caller's map, with
 * caller values usually winning, before saving it with put. setupOpts copies a limited set of
 * parsed run options onto that job. The executeRuntime overloads all reach one path that posts a
 * job entry, then posts a transaction entry bound with options, output and inputs, and reads the
 * result code back.
 */
package net.belvilia.montblanc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.evnonix.debonair.Entry;
import jp.co.evnonix.debonair.Feed;
import jp.co.evnonix.debonair.FeedFilter;
import jp.co.evnonix.debonair.MatchCase;
import jp.co.evnonix.debonair.Store;
import jp.co.evnonix.debonair.StoreException;
import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.util.OptsParser;

/**
 * CreateFormイメージを起動するためのMonteBlancクラスです。
 */
public class CreateForm {

	/**
	 * サイトIDを基にジョブを登録します。
	 * 
	 * <p>properties引数に、以下のキーを含めることができます。</p>
	 * 
	 * <p>データ <blockquote>
	 * in => 処理対象となるデータファイルを指定します。<br>
	 * in.name => 処理対象となるデータファイルタイトルを指定します。
	 * </blockquote></p>
	 * 
	 * <p>ユーザー定義 <blockquote>
	 * user.1 => ユーザ定義文字列１
	 * user.2 => ユーザ定義文字列２
	 * user.3 => ユーザ定義文字列３
	 * user.4 => ユーザ定義文字列４
	 * user.5 => ユーザ定義文字列５
	 * </blockquote></p>
	 * 
	 * <p>フォーム <blockquote>
	 * pjs.form.id => フォームID
	 * </blockquote></p>
	 * 
	 * <p>送出先オペレーション <blockquote>
	 * pjs.printer.id => 送出先オペレーションID
	 * </blockquote></p>
	 * 
	 * <p>コピー部数 <blockquote>
	 * cf.opt.nc => 部数を指定します
	 * </blockquote></p>
	 * 
	 * <p>ジョブ実行日時 <blockquote>
	 * date => 実行日を指定します。<br>
	 * time => 実行時間を指定します。<br>
	 * time.millis => ミリ秒を指定します。
	 * </blockquote></p>
	 * 
	 * <p>ジョブ通知メール <blockquote>
	 * mail.* => "mail."で始まるキーはそのままジョブに設定されます。
	 * </blockquote></p>
	 * 
	 * 
	 * @param properties ジョブ情報
	 * @return ジョブID、失敗した場合はnull
	 */
	public String postJob(Map<String, String> properties) {
		// Declared outside the try so the catch block can delete whatever was already created;
		// each stays null until its post succeeds, and cleanupResource ignores null.
		String dataId = null;
		String jobId = null;

		try {
			// 0.データ登録
			Store data = Store.open("data");
			Entry dataEntry = new Entry();
			// The "in" value is used as a file path; if the key is absent, the File constructor
			// fails and the catch block turns that into a null return.
			File dataFile = new File(properties.get("in"));
			dataId = data.post(dataEntry, dataFile);

			// 1.サイト設定情報取得
			Store site = Store.open("site");
			String siteId = properties.get("pjs.site.id");
			// siteEntry is used below without a null check, so a site id with no stored entry ends
			// in the catch block.
			Entry siteEntry = site.get(siteId);
			
			Store job = Store.open("job");

			// 2.ジョブ登録
			Entry jobEntry = new Entry();
			
			// ID Format(ジョブID自動生成)
			setupJobId(jobEntry, properties);
			// The job is posted before its properties are filled so that a generated id exists to
			// be written into job.id; the id.format metadata from setupJobId steers that id, and
			// the finished entry is saved again with put at the end.
			jobId = job.post(jobEntry);
			// 3.ジョブ属性登録
			String outputType = siteEntry.getProperty("cf.out.type");
			// IDフォーマットが残っている場合の修正
			jobEntry.metadata.remove("id.format");
			// ジョブID
			jobEntry.setProperty("job.id", jobId);
			
			// 入力ファイル
			jobEntry.setProperty("cf.in", "data:" + dataId);
			
			// サイトの実行オプション
			String opts = siteEntry.getProperty("cf.opts");
			// Site options are copied first; a non-empty cf.opts in the caller's map replaces both
			// the stored value and the opts string later parsed by setupOpts.
			if (!opts.equals("")) {
				jobEntry.setProperty("cf.opts", opts);
			}
			// 実行オプションの上書き(from properteis)
			if (properties.containsKey("cf.opts")
					&& !properties.get("cf.opts").equals("") ) {
				opts = properties.get("cf.opts");
				jobEntry.setProperty("cf.opts", opts);
			}
			// モード
			String mode = siteEntry.getProperty("cf.mode");
			// The mode must be on the job before setupOpts runs, because setupOpts uses it to
			// decide which run options are accepted.
			jobEntry.setProperty("cf.mode", mode);
			
			// 実行オプションからの属性設定
			setupOpts(jobEntry, mode, outputType, opts);
			
			
			// 4.出力先が送出先オペレーションの場合
			if (outputType.equals("printer")) {
				Store printer = Store.open("printer");
				
				// サイト上でオペレーションが設定されている場合は、そのオペレーションから情報取得
				String printerId = siteEntry.getProperty("printer", "");
				// Printer choice goes through up to four stages, each later one overriding the
				// earlier: the site's printer entry, a -# value already put on the job by
				// setupOpts, the caller's pjs.printer.id looked up in the printer store, and
				// finally the caller's cf.opt.# name resolved by name. For example, site printer A
				// plus caller pjs.printer.id B gives B.
				String printerName = "";
				if (!printerId.equals("")) {
					Entry printerEntry = printer.get(printerId);
					printerName = printerEntry.getProperty("name");
				}
				// 実行オプション(-#)で設定済みの場合は、そのオペレーションを使う
				if (jobEntry.properties.containsKey("pjs.printer.id")) {
					printerId = jobEntry.getProperty("pjs.printer.id");
					printerName = jobEntry.getProperty("pjs.printer.name");
				}
				// オペレーション上書き(送出先オペレーション)
				if (properties.containsKey("pjs.printer.id")) {
					printerId = properties.get("pjs.printer.id");
					Entry printerEntry = printer.get(printerId);
					printerName = printerEntry.getProperty("name");
				}
				
				// オペレーション上書き(-#オプション)
				if (properties.containsKey("cf.opt.#")) {
					printerName = properties.get("cf.opt.#");
					FeedFilter filter = new FeedFilter();
					filter.addPropertyMatchCase("name", printerName,
								MatchCase.MATCH);
					Feed feed = null;
					try {
						// Only the first entry whose name matches is used; with no match both id
						// and name become empty strings and are still written below. The feed is
						// closed in finally even if iteration throws.
						feed = printer.list(filter);
						Iterator<Entry> it = feed.iterator();
						if (it.hasNext()) {
							Entry printerEntry = it.next();
							printerId = printerEntry.id;
						}
						else {
							printerId = "";
							printerName = "";
						}
					
					}
					finally {
						if (feed != null) {
							feed.close();
						}
					}
				}
				// In printer mode cf.opt.# always receives the resolved name, even when it is
				// empty.
				jobEntry.setProperty("cf.opt.#", printerName);
				// Sd
				String optSd = siteEntry.getProperty("cf.opt.Sd");
				// "-" counts as no value, so the site option is copied only when it holds real
				// text.
				if (optSd != null && !optSd.equals("") && !optSd.equals("-")) {
					jobEntry.setProperty("cf.opt.Sd", optSd);
				}
				// St
				String optSt = siteEntry.getProperty("cf.opt.St");
				if (optSt != null && !optSt.equals("") && !optSt.equals("-")) {
					jobEntry.setProperty("cf.opt.St", optSt);
				}
				
				jobEntry.setProperty("job.output", printerName);
				jobEntry.setProperty("pjs.printer.id", printerId);
				jobEntry.setProperty("pjs.printer.name", printerName);
				// COPIES(-ncオプション)
				if (properties.containsKey("cf.opt.nc")) {
					String optNc = properties.get("cf.opt.nc");
					if (!optNc.equals("")) {
						// Copies are kept only when the text parses to more than 1: "abc" stays at
						// the default 1 and "1" is ignored, both adding nothing, while "3" stores
						// the original string "3".
						int value = 1;
						try {
							value = Integer.valueOf(optNc).intValue();
						} catch (NumberFormatException e) {}
						
						if (value > 1) {
							jobEntry.setProperty("cf.opt.nc", optNc);
						}
					}
				}
				// SPOOL NAME(-jオプション)
				if (properties.containsKey("cf.opt.j")) {
					if (!properties.get("cf.opt.j").equals("")) {
						jobEntry.setProperty("cf.opt.j", properties.get("cf.opt.j"));
					}
				}
			}

			// 5.出力先がファイルの場合
			else if (outputType.equals("file")) {
				// For file output the site's directory becomes both the output directory and the
				// job.output shown for the job.
				String outputDir = siteEntry.getProperty("cf.out.todir");
				jobEntry.setProperty("cf.out.todir", outputDir);
				jobEntry.setProperty("job.output", outputDir);
			}

			// 6.Nullの場合
			else if (outputType.equals("-")) {
				// 処理なし
			}

			// 7.フォーム属性登録
			Store form = Store.open("form");
			// Form values follow the same precedence as the printer: site form first, then a
			// caller pjs.form.id replaces all three values. With neither, the work directory,
			// definition file and name stay empty strings but are still written.
			String formId = siteEntry.getProperty("form", "");
			String workDir = "";
			String jobFile = "";
			String formName = "";
			if (!formId.equals("")) {
				Entry formEntry = form.get(formId);
				workDir = formEntry.getProperty("cf.opt.D");
				jobFile = formEntry.getProperty("cf.opt.s");
				formName = formEntry.getProperty("name");
			}
			// フォームの上書き(指定が存在する場合)
			if (properties.containsKey("pjs.form.id")) {
				formId = properties.get("pjs.form.id");
				Entry formEntry = form.get(formId);
				workDir = formEntry.getProperty("cf.opt.D");
				jobFile = formEntry.getProperty("cf.opt.s");
				formName = formEntry.getProperty("name");
			}
			
			jobEntry.setProperty("cf.opt.D", workDir);
			jobEntry.setProperty("cf.opt.P", "");
			// フォーム定義ファイル
			jobEntry.setProperty("cf.opt.s", jobFile);

			// フォームキューオプションの上書き(from properties)
			if (properties.containsKey("cf.opt.q")
					&& !properties.get("cf.opt.q").equals("") ) {
				jobEntry.setProperty("cf.opt.q", properties.get("cf.opt.q"));
			}
			
			// 出力先種類(API返却するための設定)
			jobEntry.setProperty("cf.out.type", outputType);
					
			
			// 8.動作用のプロパティ
			// ジョブ実行日時
			jobEntry.setProperty("datetime",
					properties.get("date")
						+ " " + properties.get("time")
						+ "." + properties.get("time.millis"));
			
			// 入力ファイルタイトル
			jobEntry.setProperty("in.name", properties.get("in.name"));
			
			// サイト設定の保管世代
			int jobAvailable = -1;
			// A site value from -1 to 9999 is used as is. An empty or out-of-range value falls
			// back to the stored system setting, which is -1 when missing. Unparsable text becomes
			// -1, which is inside the range and so is kept. For example, "20000" takes the setting
			// value, while "abc" gives -1.
			String siteJobAvailable = siteEntry.getProperty("job.available", "");
			if (!siteJobAvailable.equals("")) {
				try {
					jobAvailable = Integer.valueOf(siteJobAvailable);
				} catch (Exception e) {
					jobAvailable = -1;
				}
				// 数値の指定が範囲外(-1～9999以外)
				if (jobAvailable < -1 || jobAvailable > 9999) {
					// システム管理の設定値を取得
					jobAvailable = getArchiveJobAvailable();
				}
			}
			else {
				jobAvailable = getArchiveJobAvailable();
			}
			// Stored as an int through properties.put rather than as a string through setProperty.
			jobEntry.properties.put("job.available", jobAvailable);
			
			// 各IDの設定(フォーム、サイト)
			jobEntry.setProperty("pjs.form.id", formId);
			jobEntry.setProperty("pjs.form.name", formName);
			jobEntry.setProperty("pjs.site.id", siteId);
			
			// サイトに関連付くユーザーグループを設定
			String userGroupId = siteEntry.getProperty("user_group");
			// The site's user group is taken first; a non-empty caller pjs.usergroup.id replaces
			// it.
			if (!userGroupId.equals("")) {
				jobEntry.setProperty("pjs.usergroup.id", userGroupId);
			}
			// ユーザーグループの上書き
			if (properties.containsKey("pjs.usergroup.id")
						&& !properties.get("pjs.usergroup.id").equals("")) {
				userGroupId = properties.get("pjs.usergroup.id");
				jobEntry.setProperty("pjs.usergroup.id", userGroupId);
			}
			
			// user
			for (int i = 1; i <= 5; i++) {
				// Only user.1 to user.5 are copied, and only when non-empty.
				if (properties.containsKey("user."+ i)
							&& !properties.get("user." + i).equals("")) {
					jobEntry.setProperty("user." + i, properties.get("user." + i));
				}
			}
			
			// mail
			for (String key : properties.keySet()) {
				// Every caller key starting with "mail." that has a non-empty value is copied
				// unchanged.
				if (!key.startsWith("mail.")) continue;
				String value = properties.get(key);
				if (value == null || value.equals("")) continue;
				jobEntry.setProperty(key, value);
			}
			
			// ログの保管日数
			int limitTimes = Integer.valueOf(siteEntry.getProperty("limit.times", "-1"));
			// Non-numeric site text makes the parse above throw, which sends the whole
			// registration into the catch block; a value of -1 leaves limit.times off the job.
			if (limitTimes != -1) {
				jobEntry.setProperty("limit.times", String.valueOf(limitTimes));
			}
			
			// APIにて受信したことを設定
			jobEntry.setProperty("api", "true");
			
			// ジョブ設定を保存
			job.put(jobEntry);

		} catch (Exception e) {
			// Deleting both the data and job entries undoes the partial registration;
			// cleanupResource swallows its own errors, so the method still returns null.
			Throwables.printStackTrace(e);
			
			// ETC CLEANUP
			cleanupResource("data", dataId);
			cleanupResource("job", jobId);
			
			jobId = null;
		}

		return jobId;
	}


	/**
	 * 実行オプション文字列を解析し、対象となるジョブにオプションを設定します。
	 * 
	 * @param jobEntry 対象となるジョブエントリ
	 * @param mode 対象となるジョブの保有モード
	 * @param outputType 対象となるジョブの出力先オペレーション種類(printer/file/-)
	 * @param opts 実行オプション
	 * @throws StoreException 
	 */
	public static void setupOpts(Entry jobEntry, String mode, String outputType, String opts) throws StoreException {

		// An empty option string, or one that parses to no tokens, leaves the job untouched.
		if (opts.equals("")) {
			return;
		}

		// 1.解析結果の格納先
		List<String> parsedOpts = new ArrayList<String>();

		// 2.実行オプションを分割
		OptsParser.parse(parsedOpts, opts);

		// The mode is interpreted once so that each token can be checked against it by
		// Transaction.checkRuntimeOpts.
		if (parsedOpts.isEmpty()) {
			return;
		}
		
		// モードが設定されている必要あり
		CreateFormMode createFormMode = CreateFormMode.interpret(mode);

		// 3.実行オプションを限定して設定
		for (String parsedOpt : parsedOpts) {

			// 3.1 -qオプション-デバイスアサインパス以下を設定
			if (parsedOpt.startsWith("-q")) {
				// -q is recorded before the mode check, so it is set even for modes that reject
				// it. Path and quotes are stripped to the bare file name: -q"C:/dir/a.qdf" becomes
				// -qC:\dir\a.qdf, then -qa.qdf, storing "a.qdf".
				parsedOpt = parsedOpt.replace('/', '\\');
				parsedOpt = parsedOpt.replace("\"", "");
				// パスを除いたファイル名のみ取得
				int pos = parsedOpt.lastIndexOf('\\');
				if (pos >= 0) {
					parsedOpt = "-q" + parsedOpt.substring(pos + 1);
				}
				String qdfFile = parsedOpt.substring(2);
				jobEntry.setProperty("cf.opt.q", qdfFile);
			}

			// Every other option must pass the mode check and start with "-"; within printer
			// output only -#, -j and -nc are acted on.
			if (!Transaction.checkRuntimeOpts(createFormMode, parsedOpt) || !parsedOpt.startsWith("-")) {
				continue;
			}

			// 出力先が送出先オペレーションの場合
			if (outputType.equals("printer")) {
				// 4.-#オプション
				if (parsedOpt.startsWith("-#")) {
					Store printer = Store.open("printer");
					
					String printerId = "";
					// オペレーション上書き(-#オプション)
					String printerName = parsedOpt.substring(2);
					// An empty name or a pair of bare quotes is skipped; surrounding quotes are
					// removed before the name lookup, which mirrors the one in postJob.
					if (printerName.equals("")) {
						continue;
					}
					if (printerName.startsWith("\"") && printerName.endsWith("\"")) {
						if (printerName.length() == 2) {
							continue;
						}
						printerName = printerName.substring(1, printerName.length() - 1);
					}
					
					FeedFilter filter = new FeedFilter();
					filter.addPropertyMatchCase("name", printerName,
								MatchCase.MATCH);
					Feed feed = null;
					try {
						feed = printer.list(filter);
						Iterator<Entry> it = feed.iterator();
						if (it.hasNext()) {
							Entry printerEntry = it.next();
							printerId = printerEntry.id;
						}
						else {
							printerId = "";
							printerName = "";
						}
					}
					finally {
						if (feed != null) {
							feed.close();
						}
					}
					jobEntry.setProperty("job.output", printerName);
					jobEntry.setProperty("pjs.printer.id", printerId);
					jobEntry.setProperty("pjs.printer.name", printerName);
				}
				// 5.-jオプション(spool name)
				else if (parsedOpt.startsWith("-j")) {
					String spoolName = parsedOpt.substring(2);
					// The spool name follows the same empty and quote handling as -#.
					if (spoolName.equals("")) {
						continue;
					}
					if (spoolName.startsWith("\"") && spoolName.endsWith("\"")) {
						if (spoolName.length() == 2) {
							continue;
						}
						spoolName = spoolName.substring(1, spoolName.length() - 1);
					}
					jobEntry.setProperty("cf.opt.j", spoolName);
				}
				// 6.-ncオプション(copies)
				else if (parsedOpt.startsWith("-nc")) {
					// Uses the same rule as postJob: only counts that parse to more than 1 are
					// stored.
					String optNc = parsedOpt.substring(3); //"-nc" 3byte文字
					if (optNc.equals("")) {
						continue;
					}
					int value = 1;
					try {
						value = Integer.valueOf(optNc).intValue();
					} catch (NumberFormatException e) {}
					
					if (value > 1) {
						jobEntry.setProperty("cf.opt.nc", optNc);
					}
				}
			}

			// 出力先がファイルの場合
			else if (outputType.equals("file")) {
				// なにもしない
			}

			// Nullの場合
			else if (outputType.equals("-")) {
				// なにもしない

			}
		}
	}


	/**
	 * リソースのクリーンアップを実施します。
	 * 
	 * @param storeName ストア名
	 * @param id リソースID
	 */
	private void cleanupResource(String storeName, String id) {
		// A null or empty id means nothing was created; delete errors are ignored so cleanup
		// cannot replace the original failure.
		if (id == null || id.equals("")) {
			return;
		}

		try {
			Store.open(storeName).delete(id);
		} catch (Exception e) {
			// 失敗しても問題なし
		}
	}


	/**
	 * ジョブ情報の保管世代をストアより取得します。
	 * 
	 * @return ジョブ情報の保管世代
	 * @throws StoreException 
	 */
	private int getArchiveJobAvailable() throws StoreException {
		
		// Reads job.available from the "job" entry of the setting store, giving -1 when the entry
		// or the key is missing.
		int jobAvailable = -1;
		String storeId = "job";
	 
		Store setting = Store.open("setting");
		Entry settingEntry = setting.get(storeId);

		if (settingEntry != null) {
			jobAvailable = settingEntry.properties.getAsInt("job.available", -1);
		}

		return jobAvailable;
	}
	
	private boolean isSkipProperty(String key) {
		
		// Keys with these prefixes are never copied between a caller map and an entry, in either
		// direction.
		return key.startsWith("#")
				|| key.startsWith("$")
				|| key.startsWith("java$")
				|| key.startsWith("date.")
				|| key.startsWith("time.")
				|| key.startsWith("log.");
	}

	/**
	 * Copies caller values into the entry, overwriting any key it already holds.
	 */
	private void setupProperties(Entry entry, Map<String, String> properties) {
		if (properties == null) return;
		for (String key : properties.keySet()) {
			if (isSkipProperty(key)) continue;
			entry.properties.put(key, properties.get(key));
		}
	}
	
	/**
	 * Copies entry values back into the caller's map as strings, so the caller sees what the
	 * transaction stored.
	 */
	private void setupProperties(Map<String, String> properties, Entry entry) {
		if (properties == null) return;
		for (String key : entry.properties.keySet()) {
			if (isSkipProperty(key)) continue;
			properties.put(key, entry.properties.getAsString(key));
		}
	}
	
	private void setupJobId(Entry jobEntry, Map<String, String> properties) {
		if (properties == null) return;
		// An explicit job.id takes precedence over job.id.format; either one goes into the
		// id.format metadata used when the job is posted.
		if (properties.containsKey("job.id")) {
			// set job.id to id.format
			jobEntry.setMetadata("id.format", properties.get("job.id"));
		}
		else if (properties.containsKey("job.id.format")) {
			jobEntry.setMetadata("id.format",
					properties.get("job.id.format"));
		}
	
	}

	/**
	 * オプション・出力先・入力は1ファイルの場合
	 */
	public Result executeRuntime(final CreateFormMode mode, final Opts opts, final Output output, final InputData input) throws IOException, StoreException {
		return executeRuntime(mode, opts, output, input, null);
	}
	
	/**
	 * オプション・出力先・入力は1ファイルの場合
	 */
	public Result executeRuntime(final CreateFormMode mode, final Opts opts, final Output output, final InputData input, Map<String, String> properties) throws IOException, StoreException {
		// A single input is wrapped in a one-item list so every overload reaches the same
		// list-based path.
		List<InputData> inputs = new ArrayList<InputData>();
		inputs.add(input);
		return executeRuntime(mode, opts, output, inputs, properties);
	}
	
	/**
	 * オプション・出力先は1ファイル、入力はN個の場合
	 */
	public Result executeRuntime(final CreateFormMode mode, final Opts opts, final Output output, final List<InputData> inputs) throws IOException, StoreException {
		return executeRuntime(mode, opts, output, inputs, null);
	}
	
	/**
	 * オプション・出力先は1ファイル、入力はN個の場合
	 */
	public Result executeRuntime(final CreateFormMode mode, final Opts opts, final Output output, final List<InputData> inputs, Map<String, String> properties) throws IOException, StoreException {
		
		Store job = Store.open("job");
		Entry entry = new Entry();
		setupProperties(entry, properties);
		setupJobId(entry, properties);
		entry.properties.remove("pjs.form.id");
		// pjs.form.id is removed after the caller values are copied, so it never reaches the job
		// entry.
		String jobId = job.post(entry);
		
		return executeTransaction(jobId, mode, opts, output, inputs, properties);
	}

	private Result executeTransaction(String jobId, final CreateFormMode mode, final Opts opts, final Output output, final List<InputData> inputs, Map<String, String> properties) throws IOException, StoreException {
		Store transaction = Store.open("transaction");
		Entry entry = new Entry();
		entry.metadata.put("post.dispatch.join", Boolean.valueOf(true));
		entry.properties.put("job.id", jobId);
		entry.properties.put("cf.mode", mode.getProductName());
		// Caller values are copied after job.id and cf.mode, so a caller key with either name
		// overwrites them.
		setupProperties(entry, properties);

		// Options, then the optional output, then each input in list order bind to the entry; a
		// later bind can overwrite an earlier one's values.
		opts.bindTo(entry);

		// 出力先・入力の設定
		if (output != null) {
			output.bindTo(entry);
		}

		for (InputData input : inputs) {
			input.bindTo(entry);
		}
		Result result = new Result();
		result.jobId = jobId;
		// The transaction is posted and then read back, so the result code and the values copied
		// into the caller's map come from the stored entry.
		result.transactionId = transaction.post(entry);
		result.transactionEntry = transaction.get(result.transactionId);
		result.code = result.transactionEntry.properties.getAsInt("cf.result.code");
		setupProperties(properties, result.transactionEntry);
		return result;
	}
}
