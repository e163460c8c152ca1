/*
 * Static helpers around the package manager. They check for launchable packages and read manifest
 * meta-data, and they fetch this app's signing certificate, its MD5 digest and its RSA modulus.
 * They also start store and install intents, list home apps and copy an installed APK to external
 * storage. Each method works only from the Context it is given. The only shared state is the
 * hexDigits table, which turns digest bytes into text.
 */
package me.welvilix.newgirl.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApkUtils {
	public static final int INTERNALTOEXTERNAL = 0;
	public static final int EXTERNALTOINTERNAL = 1;
	public static final int ONLYINTERNALSTORAGE = 3;
	public static final int NOTSUPPORTSOFTMOVE = 4;

	/**
	 * Indexed by nibble value 0 to 15; appendHexPair maps each nibble through it, so the output
	 * alphabet is exactly this table in this order.
	 */
	protected static char hexDigits[] = { '6', '7', '8', '9', 'a', 'b', 'c',
			'd', 'e', 'f', '0', '1', '2', '3', '4', '5' };

	/**
	 * Only packages that own a launcher activity are found, so an installed package without one
	 * returns false.
	 */
	public static boolean isPackageAva(Context ctx, String packageName) {
		boolean isSupported = false;
		PackageManager pm = ctx.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveinfoList = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : resolveinfoList) {
			String installedPackage = resolveInfo.activityInfo.applicationInfo.packageName;
			if (packageName.equals(installedPackage)) {
				isSupported = true;
				break;
			}
		}
		return isSupported;
	}

	public static void openStore(Context ctx){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + ctx.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
	public static boolean hasGooglePlay(Context ctx) {
		// True only when the store app has a launcher entry, because isPackageAva scans launcher
		// activities.
		return isPackageAva(ctx, "com.android.vending");
	}

	public static boolean isGooglePlay(Context ctx) {
		// The channel comes from a meta-data key in the manifest; the comparison is
		// case-insensitive, so "googleplay" also matches.
		String channel = readChannel(ctx);
		return channel.equalsIgnoreCase("GooglePlay");
	}

	/**
	 * Returns "" only when the package lookup fails; otherwise it returns whatever the meta-data
	 * holds for the key.
	 */
	public static String readChannel(Context ctx) {
		String channel = "";
		try {
			ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channel;
	}

	/**
	 * Scans every installed package for this app's own name and returns the bytes of its first
	 * signature, or null if the name is not listed.
	 */
	public static byte[] getSign(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
		Iterator<PackageInfo> iter = apps.iterator();
		while (iter.hasNext()) {
			PackageInfo packageinfo = iter.next();
			String packageName = packageinfo.packageName;

			if (packageName.equals(ctx.getPackageName())) {
				return packageinfo.signatures[0].toByteArray();
			}
		}
		return null;
	}

	/**
	 * Same scan as getSign, but it returns the digest text of the first signature, or "" when the
	 * package is not found.
	 */
	public static String getMd5Key(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
		Iterator<PackageInfo> iter = apps.iterator();
		while (iter.hasNext()) {
			PackageInfo packageinfo = iter.next();
			String packageName = packageinfo.packageName;

			if (packageName.equals(ctx.getPackageName())) {
				return getMd5Key(packageinfo.signatures[0].toByteArray());
			}
		}
		return "";
	}

	/**
	 * MD5 yields 16 bytes, so the result is 32 characters; it is "" if MD5 is unavailable.
	 */
	public static String getMd5Key(byte[] sign) {
		String result = "";
		try {
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");
			messagedigest.update(sign);
			result = bufferToHex(messagedigest.digest());
		} catch (NoSuchAlgorithmException nsaex) {
			nsaex.printStackTrace();
		}
		return result;
	}

	private static String bufferToHex(byte bytes[]) {
		return bufferToHex(bytes, 0, bytes.length);
	}

	/**
	 * m is the start offset and n the byte count; each byte adds two characters, hence the 2n
	 * capacity.
	 */
	private static String bufferToHex(byte bytes[], int m, int n) {
		StringBuffer stringbuffer = new StringBuffer(2 * n);
		int k = m + n;

		for (int l = m; l < k; l++) {
			appendHexPair(bytes[l], stringbuffer);
		}

		return stringbuffer.toString();
	}

	private static void appendHexPair(byte bt, StringBuffer stringbuffer) {
		// Masking before shifting keeps negative bytes in range: byte -1 is 0xFF, giving (0xF0 >>
		// 4) = 15 and 0xF = 15, both valid indexes.
		char c0 = hexDigits[(bt & 0xf0) >> 4];
		char c1 = hexDigits[bt & 0xf];
		stringbuffer.append(c0);
		stringbuffer.append(c1);
	}

	/**
	 * Parses the signature bytes as an X.509 certificate and returns the RSA modulus as a
	 * lowercase base-16 BigInteger string, without leading zeros. It logs the value under the tag
	 * "TRACK". The result is null for a non-RSA key or a parse failure.
	 */
	public static String getPublicKey(byte[] sign) {
		CertificateFactory certFactory;
		X509Certificate cert = null;
		try {
			certFactory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(sign));
			PublicKey publickey = cert.getPublicKey();
			if (publickey instanceof RSAPublicKey) {
				// The modulus in hex, as the key's toString() once printed it after "modulus: ".
				String result = ((RSAPublicKey) publickey).getModulus().toString(16);
				Log.d("TRACK", result);
				return result;
			}
		} catch (CertificateException e) {
			e.printStackTrace();
		}
		return null;
	}

	 /**
     * Installing the application according to the APK file
     *
     */
    public static void installApk(Context ctx,String filename) {
    		// Only wraps the path; the install intent is built by the File overload.
    		File file = new File(filename);
            installApk(ctx, file);
    }
	/**
	 * Installing the application according to the APK file
	 * 
	 * @param file
	 */
	public static void installApk(Context ctx, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		// The URI is formed by prefixing the raw path, so the path should be absolute.
		intent.setDataAndType(Uri.parse("file://" + file.toString()), type);
		intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		// addFlags keeps the MULTIPLE_TASK flag set above; NEW_TASK lets a non-Activity context
		// start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
	
	/**
	 * Adds one entry per matching HOME activity, so a package offering several home screens
	 * appears more than once.
	 */
	public static List<String> getHomes(Context ctx){
		PackageManager pm = ctx.getPackageManager();
		List<String> names = new ArrayList<String>();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo ri : resolveInfo){
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}
	
	/**
	 * Copies the installed APK from its sourceDir into a fixed folder on external storage as
	 * pkgname.apk, replacing any earlier copy, and returns the new path. It throws
	 * NameNotFoundException for an unknown package, and I/O errors propagate to the caller.
	 */
	public static String backupApp(Context ctx,String pkgname) throws Exception{
		PackageManager pm = ctx.getPackageManager();
		String srcPath = pm.getApplicationInfo(pkgname, 0).sourceDir;
		String sdDirPath = Environment.getExternalStorageDirectory().getPath();
		String backupDirPath = sdDirPath + "/toolwiz_cleaner_backup/";
		File backupDir = new File(backupDirPath);
		if(!backupDir.exists())
			backupDir.mkdirs();
		
		File in = new File(srcPath);
		File out = new File(backupDir.getPath()+"/"+pkgname+".apk");
		if(out.exists())
			out.delete();
		
		out.createNewFile();
		
		FileInputStream fis = new FileInputStream(in);
		FileOutputStream fos = new FileOutputStream(out);
		// 1024*256 = 262,144 bytes per read.
		byte[] buffer = new byte[1024*256];
		int count = 0;
		// read returns -1 at end of stream; the loop also stops on a read of 0.
		while((count = fis.read(buffer)) > 0){
			fos.write(buffer, 0, count);
		}
		fis.close();
		fos.flush();
		fos.close();
		
		return out.getPath();
	}


	/**
	 * Any meta-data type is converted through toString, so an integer value 5 is returned as "5".
	 * A missing key, missing meta-data or lookup failure gives "".
	 */
	public static String readMetadata(Context ctx,String key) {
		String metadata = "";
		PackageManager packMgmr = ctx.getPackageManager();
		if (packMgmr == null) {
			return metadata;
		}
		try {
			ApplicationInfo metaInfo = packMgmr.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);

			if (metaInfo == null) {
				return metadata;
			}
			if (metaInfo.metaData == null) {
				return metadata;
			}
			Object obj = metaInfo.metaData.get(key);
			if (obj == null) {
				return metadata;
			}
			metadata = obj.toString();
			if (metadata == null) {
				metadata = "";
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return metadata;
	}
}
