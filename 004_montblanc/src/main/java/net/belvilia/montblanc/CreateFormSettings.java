/*
 * Holds an error-level flag, an encoding choice and a table of printer devices, all read from one
 * settings file and reloaded whenever the file's timestamp changes. On Windows the file is
 * INI-style UTF-16 text with [Common] and [Devices] sections. Elsewhere it is flat UTF-8 key=value
 * text, and the encoding comes from the CREATE_LANG environment variable. Until init sets a file,
 * every getter returns the field defaults; after that, each getter calls check, which loads the
 * file when needed. updateErrorLevel rewrites the file; on Windows it goes through timestamped
 * .bak copies, so an interrupted write is rolled back on the next update.
 */
package net.belvilia.montblanc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.evnonix.io.Files;
import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.util.Environment;

public class CreateFormSettings
{
	/**
	 * Each constant carries a Java charset name: AUTO and SJIS share Windows-31J, and UTF16 and
	 * UTF16LE share UTF-16LE.
	 */
	public static enum DataCode
	{
		AUTO("Windows-31J"),
		SJIS("Windows-31J"),
		UTF16("UTF-16LE"),
		UTF16LE("UTF-16LE"),
		UTF8("UTF-8"),
		EUC("EUC-JP");

		private String value_;

		private DataCode(String value)
		{
			value_ = value;
		}

		public String getWriteCharCodeName()
		{
			return value_;
		}
	}

	private File file_ = null;
	/**
	 * Timestamp of the file at the last load or at this object's own write. A value of 0 means the
	 * file was never loaded, so check loads it unconditionally.
	 */
	private long lastModified_ = 0;
	private boolean errorLevel_ = false;
	private DataCode dataCode_ = Environment.isWindows() ? DataCode.AUTO : DataCode.EUC;
	private Map<String, String> devices_ = new ConcurrentHashMap<String, String>();

	private static final String BACKUP_EXT = ".bak";
	private static final String INI_SECTION_COMMON = "Common";
	private static final String INI_ERRORLEVEL = "ErrorLevel";
	private static final String INI_DATACODE = "DataCode";
	private static final String INI_SECTION_DEVICES = "Devices";

	private static final String ENV_ERRORLEVEL = "CREATE_ERRORLEVEL";

	/**
	 * Static, so loads and updates are serialized across every instance, not per file.
	 */
	private static final Object LOCK = new Object();

	public CreateFormSettings()
	{
	}

	public boolean isErrorLevel()
	{
		check();

		return errorLevel_;
	}

	/**
	 * Index 0 reads the device key; any other index reads PRT plus the index. If winspool occurs,
	 * the name ends one character before it, so PrinterA,winspool,Ne00: gives PrinterA. Otherwise
	 * the name is the text before the last ",:", and a value with neither marker gives null. The
	 * literal compared on both paths counts as no printer and also gives null.
	 */
	public String getPrinterName(int index)
	{
		check();

		String value = null;

		if (index == 0)
			value = devices_.get("device");
		else
			value = devices_.get("PRT" + index);

		if (value == null)
			return null;

		int pos = value.indexOf("winspool");
		if (pos == -1)
		{
			pos = value.lastIndexOf(",:");
			if (pos == -1)
				return null;

			value = value.substring(0, pos);
			if (value.equals("設定なし"))
				return null;

			return value;
		}

		value = value.substring(0, pos - 1);
		if (value.equals("設定なし"))
			return null;

		return value;
	}

	public DataCode getDataCode()
	{
		check();

		return dataCode_;
	}

	/**
	 * The flag changes in memory even if the write fails. Windows stores it as ErrorLevel in
	 * [Common]; elsewhere it is CREATE_ERRORLEVEL in the flat file, whose branch never reads the
	 * section argument.
	 */
	public void updateErrorLevel(boolean value)
	{
		errorLevel_ = value;

		if (Environment.isWindows())
		{
			update(INI_SECTION_COMMON, INI_ERRORLEVEL, value ? "1" : "0");
		}
		else
		{
			update(null, ENV_ERRORLEVEL, value ? "1" : "0");
		}
	}

	public void init(File file)
	{
		file_ = file;

		check();
	}

	/**
	 * Runs before every getter. A missing file is created empty. A load happens only on first use
	 * or when the file's timestamp differs from the recorded one, so edits made outside this
	 * object show up on the next get.
	 */
	private void check()
	{
		if (file_ == null)
			return;

		if (!file_.exists())
		{
			try
			{
				file_.createNewFile();
			}
			catch (Exception e)
			{
				Throwables.printStackTrace(e);
			}
		}

		if (!file_.exists())
			return;

		long lastModified = file_.lastModified();
		if (lastModified_ == 0)
		{
			// 初期化
			load(lastModified);
		}
		else if (lastModified_ != lastModified)
		{
			// リロード
			load(lastModified);
		}
	}

	/**
	 * A backup's name is the settings file name passed through Files.removeSuffix, a hyphen, a
	 * millisecond timestamp and .bak. Keying by that timestamp sorts the TreeMap from oldest to
	 * newest. Returns null when there is no file, no usable prefix or no parent directory.
	 */
	private TreeMap<Long, File> getBackupFiles()
	{
		if (file_ == null)
			return null;

		if (!file_.exists())
			return null;

		final String prefix = Files.removeSuffix(file_.getName()) + "-";
		if (prefix.length() <= 1)
			return null;

		File dir = file_.getParentFile();
		if (dir == null || !(dir.exists() && dir.isDirectory()))
			return null;

		final TreeMap<Long, File> backupFiles = new TreeMap<Long, File>();

		// The filter always rejects, so the result of listFiles is unused and the filter serves
		// only to fill the map. Names whose middle part is not a number are logged and skipped.
		dir.listFiles(new FileFilter()
		{
			public boolean accept(File file)
			{
				String name = file.getName();
				if (name.startsWith(prefix) && name.endsWith(BACKUP_EXT) && (name.length() > (prefix.length() + BACKUP_EXT.length())))
				{
					String key = Files.removeSuffix(name.substring(prefix.length()));
					try
					{
						backupFiles.put(Long.valueOf(key), file);
					}
					catch (Exception e)
					{
						Throwables.printStackTrace(e);
					}
				}
				return false;
			}
		});

		return backupFiles;
	}

	private void cleanupBackupFiles()
	{
		Map<Long, File> backupFiles = getBackupFiles();
		if (backupFiles == null || backupFiles.isEmpty())
			return;

		for (File file : backupFiles.values())
			file.delete();
	}

	/**
	 * A backup still present here comes from an earlier update that never reached its cleanup, so
	 * the newest one is copied over the settings file. If that copy fails, the backups are kept;
	 * otherwise all of them are deleted.
	 */
	private void restoreBackupFile()
	{
		TreeMap<Long, File> backupFiles = getBackupFiles();
		if (backupFiles == null || backupFiles.isEmpty())
			return;

		Path src = backupFiles.lastEntry().getValue().toPath();
		Path dest = file_.toPath();

		try
		{
			java.nio.file.Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception e)
		{
			Throwables.printStackTrace(e);
			return;
		}

		cleanupBackupFiles();
	}

	/**
	 * On Windows: restore any leftover backup, rebuild the text with the key set, back up the
	 * current file, rewrite it with a UTF-16LE BOM, then delete the backups. Elsewhere: read all
	 * pairs, set the key and rewrite the whole file. The final timestamp is recorded so check does
	 * not reload this write; the early returns skip that step.
	 */
	private void update(String section, String key, String value)
	{
		if (file_ == null)
			return;

		synchronized (LOCK)
		{
			if (Environment.isWindows())
			{
				restoreBackupFile();

				if (!file_.exists())
					return;

				byte[] data = null;
				try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file_), "UTF-16")))
				{
					StringBuilder sb = new StringBuilder();

					boolean enable = false;
					boolean end = false;

					String line = null;
					while ((line = in.readLine()) != null)
					{
						if (end)
						{
							sb.append(line);
							sb.append(System.lineSeparator());
							continue;
						}

						// Reaching another header while still in the target section means the key
						// was absent there, so it is inserted before this header. For example,
						// [Common], A=1, [Devices] becomes [Common], A=1, ErrorLevel=1, [Devices].
						if (line.startsWith("[") && line.endsWith("]") && !line.contains("="))
						{
							if (enable)
							{
								sb.append(key + "=" + value);
								sb.append(System.lineSeparator());
								end = true;
							}

							enable = section.equals(line.substring(1, line.length() - 1));
						}
						else if (!line.isEmpty())
						{
							char c = line.charAt(0);
							int pos = line.indexOf('=');
							// Only lines that start with an ASCII letter or digit and contain =
							// count as keys. The key must match exactly, without trimming, and the
							// old line is replaced rather than copied.
							if (pos != -1 && ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')))
							{
								if (enable && key.equals(line.substring(0, pos)))
								{
									sb.append(key + "=" + value);
									sb.append(System.lineSeparator());
									end = true;
									continue;
								}
							}
						}

						sb.append(line);
						sb.append(System.lineSeparator());
					}

					if (!end)
					{
						// 対象セクションが末尾にある場合はキーだけを追加する
						if (!enable)
						{
							sb.append("[" + section + "]");
							sb.append(System.lineSeparator());
						}
						sb.append(key + "=" + value);
						sb.append(System.lineSeparator());
					}

					data = sb.toString().getBytes(StandardCharsets.UTF_16LE);
				}
				catch (Exception e)
				{
					Throwables.printStackTrace(e);
					return;
				}

				// -- バックアップファイル作成

				File backupFile = new File(file_.getParentFile(), Files.removeSuffix(file_.getName()) + "-" + System.currentTimeMillis() + BACKUP_EXT);
				// The backup must exist before the file is truncated below. If it cannot be made,
				// the update stops with the file untouched and the backups are removed.
				try
				{
					java.nio.file.Files.copy(file_.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				catch (Exception e)
				{
					Throwables.printStackTrace(e);
					cleanupBackupFiles();
					return;
				}

				// -- 書き込み

				try (OutputStream out = new FileOutputStream(file_))
				{
					// BOM
					out.write(new byte[] { (byte)0xff, (byte)0xfe });
					out.write(data);
				}
				catch (Exception e)
				{
					Throwables.printStackTrace(e);
					// The newest backup is the copy made just above, so this restores the contents
					// from before the write.
					restoreBackupFile();
					return;
				}

				// -- バックアップファイルの掃除

				cleanupBackupFiles();
			}
			else
			{
				// Keys and values are trimmed and lines without = are dropped. The TreeMap writes
				// keys in sorted order, so b=2 and a=1 plus a new c=3 become a=1, b=2, c=3, with
				// no trailing separator.
				Map<String, String> parameters = new TreeMap<String, String>();

				// -- 読み込み

				if (file_.exists())
				{
					try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file_), "UTF-8")))
					{
						String line = null;
						while ((line = in.readLine()) != null)
						{
							int pos = line.indexOf('=');
							if (pos == -1)
								continue;

							String parameterKey = line.substring(0, pos).trim();
							String parameterValue = line.substring(pos + 1).trim();

							parameters.put(parameterKey, parameterValue);
						}
					}
					catch (Exception e)
					{
						Throwables.printStackTrace(e);
					}
				}

				parameters.put(key, value);

				// -- 書き込み

				try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_), "UTF-8")))
				{
					StringBuilder sb = new StringBuilder();

					for (String parameterKey : parameters.keySet())
					{
						if (sb.length() > 0)
							sb.append(System.lineSeparator());

						sb.append(parameterKey);
						sb.append('=');
						sb.append(parameters.get(parameterKey));
					}

					out.write(sb.toString());
				}
				catch (Exception e)
				{
					Throwables.printStackTrace(e);
				}
			}

			lastModified_ = file_.lastModified();
		}
	}

	/**
	 * On Windows, keys before any header are ignored, and a repeated header starts a fresh map
	 * that replaces the earlier one. Values stay untrimmed, and a read error keeps whatever was
	 * parsed before it.
	 */
	private void load(long lastModified)
	{
		if (file_ == null)
			return;

		if (!file_.exists())
			return;

		synchronized (LOCK)
		{
			if (Environment.isWindows())
			{
				Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();
				try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file_), "UTF-16")))
				{
					Map<String, String> section = null;

					String line = null;
					while ((line = in.readLine()) != null)
					{
						int length = line.length();

						if (length == 0)
							continue;

						if (line.startsWith("[") && line.endsWith("]") && !line.contains("="))
						{
							String key = line.substring(1, length - 1);
							sections.put(key, new HashMap<String, String>());
							section = sections.get(key);
							continue;
						}

						char c = line.charAt(0);
						int pos = line.indexOf('=');
						if (pos != -1 && ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')))
						{
							if (section != null)
							{
								String key = line.substring(0, pos);
								String value = line.substring(pos + 1);
								section.put(key, value);
							}
						}
					}
				}
				catch (Exception e)
				{
					Throwables.printStackTrace(e);
				}

				// The flag changes only if ErrorLevel is present; any value other than 1 after
				// trimming clears it.
				if (sections.containsKey(INI_SECTION_COMMON))
				{
					Map<String, String> commonSection = sections.get(INI_SECTION_COMMON);

					String errorLevel = commonSection.get(INI_ERRORLEVEL);
					if (errorLevel != null)
						errorLevel_ = errorLevel.trim().equals("1");
				}

				// DataCode 1, 2 and 4 select SJIS, UTF16 and UTF8. Any other number, a non-number
				// (including a padded number, since the value is not trimmed) or a missing key
				// selects AUTO. Without a [Common] section the previous choice stays.
				if (sections.containsKey(INI_SECTION_COMMON))
				{
					Map<String, String> commonSection = sections.get(INI_SECTION_COMMON);

					String dataCode = commonSection.get(INI_DATACODE);
					if (dataCode != null)
					{
						try
						{
							switch (Integer.valueOf(dataCode))
							{
							case 1:
								dataCode_ = DataCode.SJIS;
								break;
							case 2:
								dataCode_ = DataCode.UTF16;
								break;
							case 4:
								dataCode_ = DataCode.UTF8;
								break;
							default:
								dataCode_ = DataCode.AUTO;
								break;
							}
						}
						catch (NumberFormatException e)
						{
							dataCode_ = DataCode.AUTO;
						}
					}
					else
					{
						dataCode_ = DataCode.AUTO;
					}
				}

				// Without a [Devices] section, the previous printers are kept.
				if (sections.containsKey(INI_SECTION_DEVICES))
				{
					Map<String, String> devicesSection = sections.get(INI_SECTION_DEVICES);

					devices_.clear();
					devices_.putAll(devicesSection);
				}
			}
			else
			{
				Map<String, String> parameters = new HashMap<String, String>();
				try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file_), "UTF-8")))
				{
					String line = null;
					while ((line = in.readLine()) != null)
					{
						int pos = line.indexOf('=');
						if (pos == -1)
							continue;

						String key = line.substring(0, pos).trim();
						String value = line.substring(pos + 1).trim();

						parameters.put(key, value);
					}
				}
				catch (Exception e)
				{
					Throwables.printStackTrace(e);
				}

				if (parameters.containsKey(ENV_ERRORLEVEL))
				{
					errorLevel_ = parameters.get(ENV_ERRORLEVEL).equals("1");
				}
				else
				{
					errorLevel_ = false;
				}

				// CREATE_LANG is compared after upper-casing, and an unset or unknown value gives
				// EUC.
				String lang = System.getenv("CREATE_LANG");
				if (lang != null)
				{
					lang = lang.toUpperCase();
					if (lang.equals("SJIS"))
					{
						dataCode_ = DataCode.SJIS;
					}
					else if (lang.equals("EUC"))
					{
						dataCode_ = DataCode.EUC;
					}
					else if (lang.equals("UTF16"))
					{
						dataCode_ = DataCode.UTF16;
					}
					else if (lang.equals("UTF16LE"))
					{
						dataCode_ = DataCode.UTF16LE;
					}
					else if (lang.equals("UTF8"))
					{
						dataCode_ = DataCode.UTF8;
					}
					else
					{
						dataCode_ = DataCode.EUC;
					}
				}
				else
				{
					dataCode_ = DataCode.EUC;
				}
			}

			lastModified_ = lastModified;
		}
	}
}
