/*
 * Reports which products are installed, to decide which need starting. On Windows it reads the
 * Runtime_Installed bit mask from the [Common] section of CreateV11.ini in the environment's
 * system configuration directory. Elsewhere it reads a license file from the private configuration
 * directory and checks that the second line starts with the product's serial prefix. Results are
 * cached per file name together with the file's modification time and are reread only when that
 * time changes.
 */
package net.belvilia.montblanc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.evnonix.lang.Throwables;
import jp.co.evnonix.util.Environment;
import jp.co.evnonix.util.EnvironmentMF;
import jp.co.evnonix.util.EnvironmentRO;

public class InstallProduct
{
	private static final String CREATE_INI = "CreateV11.ini";

	private static final String LICENSE_MF = "LICENSE_MAGICF";
	private static final String LICENSE_RO = "LICENSE_RO";

	/**
	 * These are bits of Runtime_Installed. For example, 2112 (0x0840) has the MF and MFP bits set
	 * but not RO, so needStartMF is true and needStartRO is false.
	 */
	private static final int INSTALLED_MF = 0x0040;
	private static final int INSTALLED_RO = 0x0100;
	private static final int INSTALLED_MFP = 0x0800;

	private static final String SERIAL_MF = "CFMF";
	private static final String SERIAL_RO = "CFRO";
	private static final String SERIAL_MFP = "CFMP";

	/**
	 * Both caches are keyed by file name only. Each holds the file timestamp with either the
	 * parsed mask or the license lines joined by newlines.
	 */
	private static final ConcurrentHashMap<String, AbstractMap.SimpleEntry<Long, Integer>> windowsCache_ = new ConcurrentHashMap<String, AbstractMap.SimpleEntry<Long, Integer>>();
	private static final ConcurrentHashMap<String, AbstractMap.SimpleEntry<Long, String>> linuxCache_ = new ConcurrentHashMap<String, AbstractMap.SimpleEntry<Long, String>>();

	public static boolean needStartMF()
	{
		return isInstalledMF() || isInstalledMFP();
	}

	public static boolean needStartRO()
	{
		return isInstalledRO();
	}

	public static boolean isInstalledMF()
	{
		Environment env = EnvironmentMF.getInstance();
		if (Environment.isWindows())
		{
			// Windowsは設定ファイルを読む
			return isInstalled(env, INSTALLED_MF);
		}
		else
		{
			// Linuxはライセンスファイルを読む
			List<String> data = getLinuxLicenseFileData(env, LICENSE_MF);
			return (data.size() >= 2) && data.get(1).startsWith(SERIAL_MF);
		}
	}

	public static boolean isInstalledRO()
	{
		Environment env = EnvironmentRO.getInstance();
		if (Environment.isWindows())
		{
			// Windowsは設定ファイルを読む
			return isInstalled(env, INSTALLED_RO);
		}
		else
		{
			// Linuxはライセンスファイルを読む
			List<String> data = getLinuxLicenseFileData(env, LICENSE_RO);
			return (data.size() >= 2) && data.get(1).startsWith(SERIAL_RO);
		}
	}

	/**
	 * Uses the same environment and license file as MF; the two are told apart only by the serial
	 * prefix on the second line.
	 */
	public static boolean isInstalledMFP()
	{
		Environment env = EnvironmentMF.getInstance();
		if (Environment.isWindows())
		{
			// Windowsは設定ファイルを読む
			return isInstalled(env, INSTALLED_MFP);
		}
		else
		{
			// Linuxはライセンスファイルを読む
			List<String> data = getLinuxLicenseFileData(env, LICENSE_MF);
			return (data.size() >= 2) && data.get(1).startsWith(SERIAL_MFP);
		}
	}

	private static boolean isInstalled(Environment env, int installedProductFlag)
	{
		File file = new File(env.getConfSystemDir(), CREATE_INI);
		int value = getRuntimeInstalled(file);

		// Every bit of the flag must be set. A mask of 0, from a missing or unreadable file, means
		// nothing is installed.
		return (value & installedProductFlag) == installedProductFlag;
	}

	/**
	 * Returns the file's lines, or an empty list if the file is missing. A read error returns the
	 * lines read so far and leaves the cache unchanged.
	 */
	private static List<String> getLinuxLicenseFileData(Environment env, String licenseFileName)
	{
		List<String> data = new ArrayList<String>();

		File licenseFile = new File(env.getConfPrivateDir(), licenseFileName);
		if (!licenseFile.exists())
			return data;

		AbstractMap.SimpleEntry<Long, String> cache = linuxCache_.get(licenseFile.getName());
		if (cache != null)
		{
			if (cache.getKey().longValue() == licenseFile.lastModified())
			{
				data = new ArrayList<String>(Arrays.asList(cache.getValue().split("\n")));
				return data;
			}
		}

		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(licenseFile), "UTF-8")))
		{
			String line = null;
			while ((line = in.readLine()) != null)
				data.add(line);

			linuxCache_.put(licenseFile.getName(), new AbstractMap.SimpleEntry<Long, String>(Long.valueOf(licenseFile.lastModified()), String.join("\n", data)));
		}
		catch (Exception e)
		{
			Throwables.printStackTrace(e);
		}

		return data;
	}

	/**
	 * Scans only the [Common] section for a Runtime_Installed line, using the same header and key
	 * rules as the settings parser. Returns 0 when the file is missing, the key is absent or the
	 * value is not a plain integer, since spaces are not trimmed. Only a found value is cached, so
	 * those cases reread the file on every call.
	 */
	private static int getRuntimeInstalled(File file)
	{
		if (!file.exists())
			return 0;

		AbstractMap.SimpleEntry<Long, Integer> cache = windowsCache_.get(file.getName());
		if (cache != null)
		{
			if (cache.getKey().longValue() == file.lastModified())
				return cache.getValue();
		}

		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-16")))
		{
			boolean isCommonSection = false;

			String line = null;
			while ((line = in.readLine()) != null)
			{
				int length = line.length();
				if (length == 0)
					continue;

				if (line.startsWith("[") && line.endsWith("]") && !line.contains("="))
				{
					String key = line.substring(1, length - 1);

					isCommonSection = key.equals("Common");
					continue;
				}

				if (!isCommonSection)
					continue;

				char c = line.charAt(0);
				int pos = line.indexOf('=');
				if (pos != -1 && ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')))
				{
					String key = line.substring(0, pos);
					String value = line.substring(pos + 1);

					if (key.equals("Runtime_Installed"))
					{
						int runtimeInstalled = Integer.valueOf(value);
						windowsCache_.put(file.getName(), new AbstractMap.SimpleEntry<Long, Integer>(Long.valueOf(file.lastModified()), Integer.valueOf(runtimeInstalled)));
						return runtimeInstalled;
					}
				}
			}
		}
		catch (Exception e)
		{
			Throwables.printStackTrace(e);
		}

		return 0;
	}
}
