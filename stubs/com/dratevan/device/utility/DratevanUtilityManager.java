/*
 * Stand-in for the maker's device utility library, which no registry serves: only the members
 * that this project calls, read from the Android framework.
 */
package com.dratevan.device.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.util.ArrayList;
import java.util.Arrays;

public class DratevanUtilityManager {

	private final Context context;

	private DratevanUtilityManager(Context context) {
		this.context = context;
	}

	public static DratevanUtilityManager getInstance(Context context) {
		return new DratevanUtilityManager(context.getApplicationContext());
	}

	public static String getApplicationName(Context context) {
		return String.valueOf(context.getApplicationInfo().loadLabel(
				context.getPackageManager()));
	}

	public static ArrayList<String> getSupportedABIs() {
		if (Build.VERSION.SDK_INT >= 21) {
			return new ArrayList<String>(Arrays.asList(Build.SUPPORTED_ABIS));
		}
		return new ArrayList<String>(Arrays.asList(Build.CPU_ABI, Build.CPU_ABI2));
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getApplicationVersion(Context context)
			throws PackageManager.NameNotFoundException {
		return getPackageInfo(context).versionName;
	}

	public static int getApplicationVersionCode(Context context)
			throws PackageManager.NameNotFoundException {
		return getPackageInfo(context).versionCode;
	}

	public static String getCPUArchitecture() {
		return System.getProperty("os.arch");
	}

	public long getTotalRamSize() {
		return getMemoryInfo().totalMem;
	}

	public long getAvailableRamSize() {
		return getMemoryInfo().availMem;
	}

	public long getTotalInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return (long) stat.getBlockCount() * stat.getBlockSize();
	}

	public long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	private static PackageInfo getPackageInfo(Context context)
			throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0);
	}

	private ActivityManager.MemoryInfo getMemoryInfo() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryInfo(info);
		return info;
	}
}
