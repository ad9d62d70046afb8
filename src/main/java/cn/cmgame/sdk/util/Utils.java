/*
 * Static helpers for an Android billing and game SDK. They convert money amounts between fen and
 * yuan strings, encode and decode base-62 numbers, format and check text, read SIM, network and
 * contact data from the platform, and move bytes between assets, files and external storage. The
 * two public base-62 alphabet arrays are the only shared static state. Several helpers share one
 * folder under external storage (Download/data plus the SDK package name): writeObjectToSd,
 * writeFile2Sd, readObjectFromSd, readSdFileText and deleteSdFile find each other's files by name
 * alone. sendRequest depends on BillingManager already holding a context and a handler.
 */
package cn.cmgame.sdk.util;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.Header;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.request.BitmapRequest;

/**
 * Every member is static, and no method keeps state between calls apart from the public alphabet
 * arrays.
 */
public class Utils
{

    /**
     * Tag that writeFile passes to log.
     */
    private static final String TAG = "Util";
    
    /**
     * Compile-time constant; VERBOSE_LOG below copies its value.
     */
    public static final boolean DEBUG = false;
    
    public static final boolean VERBOSE_LOG = DEBUG;
   
	/**
	 * A 61-character alphabet without '0', running '1'..'9', then 'A'..'Z', then 'a'..'z'.
	 * indexOfBase62Char searches it, so '1' is index 0 and 'z' is index 60. The array is public
	 * and not final, so changing it changes what base62ToNumeric returns.
	 */
	public static  char[] BASE62_NO_ZERO = "123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
	    .toCharArray();
	
	//base62
	public static  char[] BASE62_DIGITS= "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
	    .toCharArray();
    
    /**
     * 将分单位的金额转换为元单位
     * 
     * @param number
     *            以分为单位的金额值
     * @return 以元为单位的金额值，金额为0时返回0.00
     */
    public static String fenToYuan(int number) {
        String money = "0";
        try {
            // Zero is special-cased as "0.00". Every other value goes through float division and
            // Float's own formatting, so 150 gives "1.5" and 100 gives "1.0", not "1.50" or
            // "1.00". Amounts above 16777216 fen can lose precision in the float.
            if (number == 0) {
                money = "0.00";
            } else {
                money = String.valueOf(Float.valueOf(number) / 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return money;
    }
    
    
    /**
     * Multiplies whole yuan by 100 in int arithmetic, so 12 gives "1200". The zero branch gives
     * the same "0" as the multiplication would. Inputs above 21474836 overflow int and wrap
     * without any error.
     */
    public static String yuanToFen(int number) {
        
        String money = "0";
        try {
            if (number == 0) {
                money = String.valueOf(number );
            } else {
                money = String.valueOf(number * 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return money;
    }
    
    /**
     * 将元换成分为单位
     * 
     * @param numStr
     *            数额
     * @return 分为单位的数额
     */
    public static String yuanToFenString(int numStr) {
        String money = "0";
        try {
                // Same as yuanToFen without the zero branch. Integer.valueOf only boxes the value,
                // and the product can wrap on overflow in the same way.
                money = String.valueOf(Integer.valueOf(numStr) * 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return money;
    }
    
    /**
     * Check if the network is connected
     * 
     * @param context
     * @return
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // True only when there is an active network and it reports connected; no active network
        // (null) counts as disconnected.
        boolean isConnected = (ni != null && ni.isConnected());
        if (isConnected) {
            // Only connected calls reach this line, so only they call DeviceInfo.getNetworkType
            // and write a verbose log line.
            Utils.log("Network", "network ["+DeviceInfo.getNetworkType()+"] is connected.", true);
        }
        return isConnected;
    }
    
    /**
     * Get network subType if network is active
     * 
     * @param context
     * @return
     */
    public static int getNetworkSubtype(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        // Stays 0 unless there is a connected active network; otherwise it is NetworkInfo's
        // subtype, which for mobile data is a TelephonyManager network-type constant.
        int subType = 0;
        if (info != null && info.isConnected()) {
            subType = info.getSubtype();
        }
        return subType;
    }
    
    /**
     * 获取IMSI号
     * 
     * @param context
     * @return IMSI号，如果没有SIM卡或未获得SIM卡信息则返回null
     */
    public static String getImsi(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Can be null when no SIM is present or its data is not yet available. The platform
        // requires phone-state permission for this call, and a missing permission throws to the
        // caller.
        return telephonyManager.getSubscriberId();
    }
    
    /**
     * Get index of char
     * 
     * @param c
     * @return
     */
    private static int indexOfBase62Char(Character c) {
        // Linear search over BASE62_NO_ZERO. '0' and any character outside the alphabet return -1,
        // which base62ToNumeric turns into a digit value of 0. The == compares the unboxed char.
        for (int index = 0; index < BASE62_NO_ZERO.length; index++) {
            if (c == BASE62_NO_ZERO[index])
                return index;
        }
        return -1;
    }
    
    /**
     * Round icon
     * 
     * @param bitmap
     * @return
     */
    public static Bitmap roundBitmap(Context context, Bitmap bitmap) {
        // Only bitmaps at least 50 by 50 are rounded; null and smaller bitmaps are returned
        // unchanged. A rounded result is a new ARGB_8888 bitmap, and the input is left untouched.
        if (bitmap != null && bitmap.getWidth() >= 50 && bitmap.getHeight() >= 50) {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);
            
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = 10;
            
            paint.setAntiAlias(true);
            // Clears the new canvas to fully transparent, so every pixel outside the mask drawn
            // next stays transparent.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            // The rounded rectangle acts as an opaque mask with a 10-pixel corner radius. Only its
            // alpha matters, because SRC_IN takes its colour from the source bitmap.
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            
            // SRC_IN keeps source pixels only where the mask has alpha, which cuts the four
            // corners of the drawn bitmap away.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        }
        return bitmap;
    }

    /**
     * Create Rand String
     * 
     * @param b
     * @return
     */
    public static String randomBase62String(int b) {
        // A new java.util.Random on each call; it is not a cryptographic generator. b of zero or
        // less gives an empty string.
        Random r = new Random();
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b; ++i) {
            // nextInt(62) covers every index of BASE62_DIGITS, so all 62 characters can occur with
            // equal chance.
            int index = r.nextInt(62);
            s.append(String.valueOf(BASE62_DIGITS[index]));
        }
        return s.toString();
    }
    
    /**
     * Encoded Bas62
     * 
     * @param x
     * @param len
     * @return
     */
    public static String encodeBase62(long x, int len) {
        // Converts x to base 62 by repeated division, then pads it on the left with '0' up to len
        // characters. A longer result is never cut. Example: x=125, len=4 gives remainders 1 and
        // then 2, which pop as "21" and pad to "0021". x=0 skips the loop and returns len zeros. x
        // must not be negative, because a negative remainder would index outside the alphabet.
        long rem = 0;
        long quot = x;
        Stack<Character> word = new Stack<Character>();
        StringBuilder postfix = new StringBuilder(0);
        while (quot != 0) {
            // This is quot mod 62 written out with a subtraction; toBase62 uses % for the same
            // value.
            rem = quot - (quot / 62) * 62;
            quot = quot / 62;
            word.add(BASE62_DIGITS[new Long(rem).intValue()]);
        }
        // Remainders come out least significant first, so the stack reverses them into reading
        // order.
        while (!word.isEmpty())
            postfix.append(word.pop());
            
        int postfixLen = postfix.length();
        StringBuilder prefixZero = new StringBuilder();
        for (int index = 0; index < len - postfixLen; index++) {
            prefixZero.append('0');
        }
        return prefixZero.toString() + postfix.toString();
    }
    
    /**
     * 格式化文本，将占位符替换为实际数据
     * <p>
     * 该方法使用示例如下：<br>
     * <u><b>formatPlaceholders(&quot;the quick {0} dog jumps over the lazy {1}&quot;,
     * &quot;white&quot;, &quot;cat&quot;)</b></u><br>
     * 等价于：<br>
     * <u><b>&quot;the quick white dog jumps over the lazy cat
     * &quot;.replace(&quot;{0}&quot;, &quot;white&quot;).replace(&quot;{1}&quot;, &quot;cat&quot;)</b>
     * </u><br>
     * 
     * @param text
     *            包含一个或多个占位符，占位符格式为 {n}，其中n为占位符的序号（序号从0开始计算）
     * @param returnZeroIfPlaceholderIsEmpty
     *            空占位符返回0
     * @param data
     *            根据占位符的序号用于替换占位符的数据
     * @return 格式化后的文本
     */
    public static String formatPlaceholders(String text, boolean returnZeroIfPlaceholderIsEmpty, String... data) {
        // With no data the text is returned with its placeholders untouched. A null text with
        // non-empty data throws NullPointerException.
        if (data == null || data.length == 0) {
            return text;
        }
        String placeholderEmptyValue = returnZeroIfPlaceholderIsEmpty ? "0" : "";
        // Placeholders are replaced in index order, and each replace changes every occurrence.
        // Text brought in by data[0] that contains "{1}" is therefore replaced too on the next
        // pass. Example: "{0}-{1}" with flag true and data ("a", null) gives "a-0".
        for (int index = 0; index < data.length; index++) {
            text = text.replace("{" + index + "}", (TextUtils.isEmpty(data[index]) ? placeholderEmptyValue : data[index]));
        }
        return text;
    }
    
    /**
     * 格式化文本，将占位符替换为实际数据
     * <p>
     * 该方法使用示例如下：<br>
     * <u><b>formatPlaceholders(&quot;the quick {0} dog jumps over the lazy {1}&quot;,
     * &quot;white&quot;, &quot;cat&quot;)</b></u><br>
     * 等价于：<br>
     * <u><b>&quot;the quick white dog jumps over the lazy cat
     * &quot;.replace(&quot;{0}&quot;, &quot;white&quot;).replace(&quot;{1}&quot;, &quot;cat&quot;)</b>
     * </u><br>
     * 
     * @param text
     *            包含一个或多个占位符，占位符格式为 {n}，其中n为占位符的序号（序号从0开始计算）
     * @param data
     *            根据占位符的序号用于替换占位符的数据
     * @return 格式化后的文本
     */
    public static String formatPlaceholders(String text, String... data) {
        // Empty or null values become an empty string here, not "0".
        return formatPlaceholders(text, false, data);
    }
    
    /**
     * Get Date Format String
     * 
     * @param date
     * @param format
     *            "yyyyMMddHHmmss"
     * @return a string that turned the format of the date into the target
     *         format. "" if the date is null.
     */
    public static final String formatDate(Date date, String format) {
        // The pattern is parsed before the null check, so an invalid pattern throws even when date
        // is null. A null date returns "".
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return date == null ? "" : sdf.format(date);
    }
    
    /**
     * Short duration, not centred.
     */
    public static final void showToast(Context context, int stringId) {
        showToast(context, stringId, Toast.LENGTH_SHORT);
    }
    
    public static final void showToast(Context context, int stringId, int duration) {
        showToast(context, stringId, duration, false);
    }
    
    /**
     * stringId is a string resource id. The centred variant calls setGravity on the same Toast
     * object after show().
     */
    public static final void showToast(Context context, int stringId, int duration, boolean centerInScreen) {
        Toast toast = Toast.makeText(context, stringId, duration);
        toast.show();
        if (centerInScreen) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
    }
    
    /**
     * Plain text variant. It never centres the toast.
     */
    public static final void showToast(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }
    
    /**
     * Copies in 1 KB chunks until end of stream. It neither flushes nor closes either stream; the
     * caller owns both.
     */
    final static private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        int read;
        while ((read = is.read(buf)) != -1) {
            os.write(buf, 0, read);
        }
    }

    
    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The appended
     * separator keeps a sibling from matching: with dir "/a/out", "/a/outX/f" does not start with
     * "/a/out/".
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * unzip to some folder
     * 
     * @param f
     */
    public static void unzipTo(String outputDirectory, File f) {
    	// 生成解压目录，先删除可能存在的目录，再创建目录
		File outFile = new File(outputDirectory);
		// An existing folder is emptied through deleteRecursively, which keeps the folder itself.
		// A missing one is created with mkdir, which makes only the last path level, so its parent
		// must already exist.
		if (outFile.exists()) {
			deleteRecursively(outFile);
		} else {
			outFile.mkdir();
		}

		ZipFile zf = null;
		InputStream in = null;
		FileOutputStream out = null;
		File zipfile;
		try {
			zf = new ZipFile(f);
			// Loops over the count from size() and pulls entries from the enumeration in step with
			// it.
			int len = zf.size();
			Enumeration<? extends ZipEntry> entries = zf.entries();
			ZipEntry entry;
			for (int i = 0; i < len; i++) {
				entry = entries.nextElement();
				// Directory entries are skipped. Folders are created on demand for file entries
				// through their parent path.
				if (entry.isDirectory()) {
					continue;
				}
				zipfile = new File(outputDirectory + File.separator
						+ entry.getName());
				// Entries whose canonical target falls outside the output folder, such as a name
				// starting with "../", are skipped without any report.
				if (!isInsideDirectory(new File(outputDirectory + File.separator), zipfile)) {
					continue;
				}
				in = zf.getInputStream(entry);
				File parent = new File(zipfile.getParent());
				// 判断父目录是否存在，不存在时创建
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				// FileOutputStream truncates any existing file. Each entry's output stream is
				// closed before the next entry is opened.
				out = new FileOutputStream(zipfile);
				byte[] bytes = new byte[1024];
				for (int x; (x = in.read(bytes, 0, bytes.length)) > 0;) {
					out.write(bytes, 0, x);
				}
				out.close();
				Date d = new Date(entry.getTime());
				// Sets the file's modification time to the time stored in the zip entry.
				zipfile.setLastModified(d.getTime());
			}

			zf.close();

			// Waits one second after the archive is closed, blocking the calling thread before it
			// returns.
			Thread.sleep(1000);
		} catch (Exception e) {
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e1) {
					e1.toString();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
					e1.toString();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.toString();
				}
			}
		}

	}
            
    /**
     * 判断SIM卡状态是否处于就绪(TelephonyManager.SIM_STATE_READY)
     * 
     * @param context
     * @return 是否为就绪状态
     */
    public static boolean isSimReady(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts; states such as absent, PIN-locked or unknown all give
        // false.
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
    
    /**
     * 检查SIM卡国家代码与运营商国家代码不符
     * 
     * @param context
     * @return
     */
    public static boolean isSimCountryMismatch(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simCountryIso = telephonyManager.getSimCountryIso();
        String networkCountryIso = telephonyManager.getNetworkCountryIso();
        
        // True only when both ISO codes are known and differ. If either code is empty, the result
        // is false. The comparison is case-sensitive.
        if (!TextUtils.isEmpty(simCountryIso) && !TextUtils.isEmpty(networkCountryIso)
                && !simCountryIso.equals(networkCountryIso)) {
            return true;
        }
        else
            return false;
    }
    
    /**
     * 是否中国移动的SIM卡（只判断IMSI前5位的移动SIM卡：46000，46002，46007）
     * 
     * @param context
     * @return 如果为中国移动的SIM卡则返回true，否则返回false
     */
    public static boolean isChinaMobileSim(Context context) {
        // The result starts as SIM readiness and is forced to false when the IMSI is empty or
        // starts with none of the three five-digit prefixes below. A true result therefore needs
        // both a ready SIM and a matching prefix. The IMSI is read even when the SIM is not ready.
        boolean simReady = isSimReady(context);
        
        String imsi = getImsi(context);
        final String China_Mobile_IMSI_0 = "46000";
        final String China_Mobile_IMSI_1 = "46002";
        final String China_Mobile_IMSI_2 = "46007";
        if (TextUtils.isEmpty(imsi)
                || (!imsi.startsWith(China_Mobile_IMSI_0) && !imsi.startsWith(China_Mobile_IMSI_1) && !imsi
                        .startsWith(China_Mobile_IMSI_2))) {
            simReady = false;
        }
        return simReady;
    }
    /**
     * Get phone contacts
     * 
     * @param context
     * @return
     */
    public static List<String> getPhoneContacts(Context context) {
        List<String> list = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
        
        // Columns are read by position below: 0 is the display name, 1 the number, 3 the contact
        // id. Changing this order changes what those reads return.
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
        Cursor cur = null;
        try {
            cur = cr.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                    "display_name COLLATE LOCALIZED ASC");
            if (cur != null) {
                while (cur.moveToNext()) {
                    // Each phone row is checked on its own, so a contact with two matching numbers
                    // gives two entries.
                    String phoneNumber = cur.getString(1);
                    //moblie phone
                    if (!TextUtils.isEmpty(phoneNumber) && isMobileNumber(phoneNumber)) {
                        // Entries take the form "name-number". extractNamesFromList splits them at
                        // the first '-', so a name that itself contains '-' comes back shortened.
                        list.add(cur.getString(0) + "-" + phoneNumber);
                    }
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }
        return list;
    }
    
    /**
     * 查找游戏大厅的启动入口
     * 
     * @param context
     * @return
     */
    public static Intent getGameHallIntent(Context context) {
        // Hard-coded package whose launcher activity is looked up.
        String pkgName = "cn.emagsoftware.gamehall";
        
        PackageInfo packageInfo;
        String packageName = null;
        String className = null;
        Intent res = null;
        try {
            // If the package is not installed, the method returns null.
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return res;
        }
        Intent in = new Intent(Intent.ACTION_MAIN, null);
        in.addCategory(Intent.CATEGORY_LAUNCHER);
        in.setPackage(packageInfo.packageName);
        // Uses the first launcher activity the package manager lists. If it lists none, next()
        // throws NoSuchElementException to the caller, because only NameNotFoundException is
        // caught above.
        ResolveInfo ri = context.getPackageManager().queryIntentActivities(in, 0).iterator().next();
        if (ri != null) {
            packageName = ri.activityInfo.packageName;
            className = ri.activityInfo.name;
        }
        
        if (ri != null) {
            // Builds an explicit component intent. FLAG_ACTIVITY_NEW_TASK lets a context that is
            // not an activity start it.
            res = new Intent(Intent.ACTION_MAIN);
            ComponentName cn = new ComponentName(packageName, className);
            res.setComponent(cn);
            res.addCategory(Intent.CATEGORY_LAUNCHER);
            res.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return res;
        
    }
    
    /**
     * 读取资源文件，生成GH.apk到sd卡中
     * 
     * @return
     */
    @SuppressWarnings("UnusedAssignment")
    public static boolean extractGameHallApk(Context context) {
        String gameHall = "GH.apk";
        boolean ok = false;
        // Without mounted external storage the method returns false before touching any file.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        } else {
            AssetManager x = context.getAssets();
            InputStream in = null;
            OutputStream out = null;
            try {
                File dir = new File(Environment.getExternalStorageDirectory() + "/GameHall/");
                if (!dir.exists()) {
                    // mkdir creates only the final GameHall level under the external storage root.
                    dir.mkdir();
                }
                in = x.open("CMGC/GH.data");
                // The asset "CMGC/GH.data" is written to GameHall/GH.apk, replacing any existing
                // file.
                out = new FileOutputStream(dir.getPath() + "/" + gameHall);
                copyStream(in, out);
                in.close();
                out.flush();
                out.close();
                in = null;
                out = null;
                // ok becomes true only after both streams are closed. Any exception leaves it
                // false, and the exception is dropped.
                ok = true;
            } catch (Exception e) {
            }
            
        }
        return ok;
    }
    
    public static PackageInfo getOwnPackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            // Returns null if the package manager does not know this app's own package name.
            // GET_CONFIGURATIONS also fills the configuration preferences in the result.
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Scan Phone Address list
     * 
     * @param context
     * @return
     */
    public static List<XmlNode> getContactList(Context context) {
        // Same query and column order as getPhoneContacts, but each accepted row becomes a node
        // with uid, tel and name instead of a "name-number" string.
        List<XmlNode> list = new ArrayList<XmlNode>();
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
        Cursor cur = null;
        try {
            cur = cr.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                    "display_name COLLATE LOCALIZED ASC"
                    );
            if (cur != null) {
                while (cur.moveToNext()) {
                    String phoneNumber = cur.getString(1);
                    // The pattern is matched against the whole string, so a "+86" it accepts can
                    // only sit at the very start.
                    if (!TextUtils.isEmpty(phoneNumber) && matchesMobilePattern(phoneNumber)) {
                        //handle the no need preNum
                        if (phoneNumber.contains("+86")) {
                            phoneNumber = phoneNumber.substring(3, phoneNumber.length());
                        }
                        String name_ = cur.getString(0);
                        String contactId = cur.getString(3);
                        XmlNode node = new XmlNode("");
                        node.set("uid", contactId);
                        node.set("tel", phoneNumber);
                        node.set("name", name_);
                        list.add(node);
                    }
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }
        
        return list;
    }
    
    /**
     * Scan the installed program, and return the packageName in a list
     * 
     * @param context
     * @return
     */
    public static List<String> getInstalledPackageNames(Context context) {
        // Flags 0 requests only basic package data. The order of names is whatever the package
        // manager returns.
        List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(0);
        List<String> packNames = new ArrayList<String>();
        for (PackageInfo info : packInfos) {
            packNames.add(info.packageName);
        }
        return packNames;
    }
    
    /**
     * 校验MSISDN
     * 
     * @param msisdn
     *            MSISDN
     * @return 如果为中国移动的MSISDN返回True，否则返回False
     */
    public static boolean isMobileNumber(String msisdn) {
        // Delegates to matchesMobilePattern without any other check.
        return matchesMobilePattern(msisdn);
    }
    
    /**
     * Whether if matcher mobile number pattern
     * 
     * @param msisdn
     *            mobile number
     * @return true if it is mobile number
     */
    public static boolean matchesMobilePattern(String msisdn) {
        // Compiled anew on each call. matches() requires the whole string to fit: an optional
        // "+86", then '1', then one of the listed two-digit blocks, then exactly eight digits.
        // Example: "13812345678" passes because "38" fits 3[4-9], while "13012345678" fails
        // because no block accepts "30". Spaces or dashes in the number fail, and a null argument
        // throws.
        Pattern p = Pattern
                .compile("(\\+[8][6])?1(3[4-9]|5[7-9]|87|88|5[0-2]|47|82|83|84)[0-9]{8}");
        Matcher m = p.matcher(msisdn);
        return m.matches();
    }
   
    /**
     * set right scale
     * 
     * @param scale
     * @param money
     * @return
     */
    public static float parseScaledFloat(int scale, String money) {
        // An empty or null string gives 0. A non-numeric string makes the BigDecimal constructor
        // throw NumberFormatException to the caller.
        if (TextUtils.isEmpty(money)) {
            return 0f;
        }
        BigDecimal bigDecimal = new BigDecimal(money);
        // Rounds on the exact decimal value before converting to float: scale 2 turns "1.005" into
        // 1.01 and "1.004" into 1.00. The float result can still differ slightly from that
        // decimal.
        return bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP).floatValue();
    }
    
    /**
     * round background
     * 
     * @param radius
     * @param borderColor
     * @param borderWidth
     * @param fillColor
     * @return
     */
    public static GradientDrawable createRoundedBackground(int borderWidth, int borderColor, float radius, int fillColor) {
        // A radius of 0 is replaced by 10, so square corners cannot be requested through this
        // method.
        radius = radius == 0 ? 10 : radius;
        GradientDrawable drawable = new GradientDrawable();
        // GradientDrawable reads four x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left. The top corners therefore get radius+2 and the bottom ones get radius:
        // radius 0 gives 12 on top and 10 below.
        drawable.setCornerRadii(new float[] { radius + 2, radius + 2, radius + 2, radius + 2,
                radius, radius, radius, radius });
        drawable.setColor(fillColor);
        drawable.setStroke(borderWidth, borderColor);
        return drawable;
    }
   
    /**
     * Truncate
     * 
     * @param length
     *            Empty text is filled with this many 0. Longer text is
     *            only cut when length is more than 3.
     * @param colorString
     *            true to end the cut text with ...
     * @return
     */
    public static String truncateText(String text, int length, boolean colorString) {
        // A null or empty text with a length of zero or less is returned as it is, so null stays
        // null.
        if (length <= 0 && TextUtils.isEmpty(text)) {
            return text;
        }
        String result = text;
        // Empty or null text with a positive length becomes that many zeros: ("", 3) gives "000".
        if (length > 0 && TextUtils.isEmpty(text)) {
            result = "";
            for (int i = 0; i < length; i++) {
                result += "0";
            }
        } else if (text.length() > length && text.length() > length) {
            // Only lengths above 3 cut the text, so the output never exceeds length. ("abcdefgh",
            // 6, true) gives "abc..." and with false it gives "abcdef". Text that is not longer
            // than length, and any length of 3 or less, leaves the text unchanged.
            if (length > 3) {
                if (colorString) {
                    result = result.substring(0, length - 3) + "...";
                } else {
                    result = result.substring(0, length);
                }
            }
            // not truncate if is negative or length<=3
        }
        
        return result;
    }
    
    /**
     * @param context
     * @param url
     */
    public static void openUrl(Context context, String url) {
        // A null context is ignored. Any failure to start a viewer, including a null or unparsable
        // URL or no matching activity, is printed and not rethrown.
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * write object to sd-card
     * 
     * @param object
     * @param name
     * @return
     */
    public static boolean writeObjectToSd(Object object, String name) {
        // Only MEDIA_MOUNTED counts as usable; a read-only mount returns false without writing.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        boolean isSuccess = false;
        if (sdCardExist) {
            ObjectOutputStream os = null;
            File dir;
            try {
                dir = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/Download/data/"
                        + "cn.cmgame.sdk");
                if (!dir.exists()) {
                    // mkdirs builds every missing level of the Download/data path.
                    dir.mkdirs();
                }
                File file = new File(dir.getCanonicalPath() + File.separator + name);
                if (file.exists()) {
                    // Any earlier file with this name is removed before writing.
                    file.delete();
                }
                // The object must be serializable. Otherwise writeObject throws, the exception is
                // caught and false is returned.
                os = new ObjectOutputStream(new FileOutputStream(file));
                os.writeObject(object);
                os.flush();
                os.close();
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // After a successful write the stream is closed a second time here; that close
                // sits inside its own try and its failure is only printed.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return isSuccess;
    }
    
    /**
     * @param strBol
     * @return
     */
    private static boolean getBooleanResource(String strBol) {
        // The string is looked up by name through ResourceUtil.getRString. Empty gives false;
        // otherwise Boolean.parseBoolean is true only for "true" in any letter case.
        String valueM = ResourceUtil.getRString(strBol);
        if (!TextUtils.isEmpty(valueM))
            return Boolean.parseBoolean(valueM);
        return false;
    }
    
    /**
     * Removes one named file from the shared SD folder if it is there. The folder itself is kept,
     * and errors are printed rather than thrown.
     */
    public static void deleteSdFile(String name) {
        
        try {
            if (isSdCardMounted()) {
                File dir = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/Download/data/"
                        + "cn.cmgame.sdk");
                if (dir.exists()) {
                    File file = new File(dir.getCanonicalPath() + File.separator + name);
                    if (file.exists()) {
                        file.delete();
                    }
                    
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * is enable too low billing sdk
     * 
     * @return
     */
    public static boolean isBillingLowVersion() {
        // Read from the "gc_billing_islow_version" string; a missing or empty value means false.
        return getBooleanResource("gc_billing_islow_version");
    }
    
    /**
     * is gamepad supported
     * 
     * @return
     */
    public static boolean isGamepadSupported() {
        // The resource is checked first, and the API-level test only runs when it says true.
        return getBooleanResource("gc_gamepad_supported") && Build.VERSION.SDK_INT >= 9;
    }
    
    /**
     * fetch locale file from sd-card
     * 
     * @return
     */
    public static final String readSdFileText(String name) {
        // Returns null when storage is not mounted, when the folder or file is missing, or when
        // reading fails.
        String text = null;
        try {
            if (isSdCardMounted()) {
                File dir = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/Download/data/"
                        + "cn.cmgame.sdk");
                if (dir.exists()) {
                    File file = new File(dir.getCanonicalPath() + File.separator + name);
                    if (file.exists()) {
                        FileInputStream in = new FileInputStream(dir.getCanonicalPath() + File.separator + name);
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder stringBuilder = new StringBuilder("");
                        String line = null;
                        while ((line = bufferedReader.readLine()) != null) {
                            // readLine removes line breaks and none are added back, so "a\nb"
                            // comes back as "ab". Bytes are decoded with the platform default
                            // charset.
                            stringBuilder.append(line);
                        }
                        in.close();
                        text = stringBuilder.toString();
                    }
                    
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * is sdcard mounted
     * 
     * @return
     */
    public static final boolean isSdCardMounted() {
        // Same test as isExternalStorageMounted; both treat read-only media as not mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * is external storage mounted
     * 
     * @return
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * change String to byte[]
     * 
     * @param str
     * @return
     */
    public static byte[] toUtf8Bytes(String str) {
        // Null or empty input gives null, not an empty array.
        if (!TextUtils.isEmpty(str)) {
            try {
                return str.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    public static String numericToBase62(String numberString) {
        // Nine '@' characters are the failure value. They come back when the text is not a valid
        // long, when the value is zero or negative, or when its base-62 form has more than nine
        // digits. Example: "3843" gives "zz".
        String result = "@@@@@@@@@";
        try {
            result = toBase62(Long.valueOf(numberString));
        } catch (Exception e) {
        }
        return result;
    }

    public static String base62ToNumeric(String text) {
        long number = 1;
        long res = 0;
        for (int i = 0; i < text.length(); i++) {
            // Reads characters right to left with weights 1, 62, 62 squared and so on. A digit's
            // value is its index in BASE62_NO_ZERO plus 1, so '1' is 1, 'A' is 10, 'z' is 61, and
            // '0' or an unknown character is 0. This matches BASE62_DIGITS, so it reverses
            // toBase62: "zz" gives 61*62 + 61 = 3843. The failure value "@@@@@@@@@" decodes to
            // "0". More than about ten digits overflow the long without warning.
            res += number * (indexOfBase62Char(text.charAt(text.length() - i - 1)) + 1);
            number = number * 62;
        }
        return String.valueOf(res);
        
    }
    
    /**
     * get getYearMonth yyyy-MM
     * 
     * @return yyyy-MM
     */
    public static String getYearMonth() {
        // The month is not zero-padded: Calendar.MONTH counts from 0, and +1 turns March into "3",
        // not "03".
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        String year = String.valueOf(cal.get(Calendar.YEAR));
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String yearMonth = new StringBuilder().append(year).append("-").append(month).toString();
        return yearMonth;
    }
    /**
     * Whether if matcher email pattern
     * 
     * @param email
     *            email string
     * @return true if it is email
     */
    public static boolean isValidEmail(String email) {
        Pattern p = Pattern.compile("^[a-zA-Z0-9_.-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9.-]+$");
        Matcher m = p.matcher(email);
        return m.matches();
    }
    
    /**
     * Whether if matcher username pattern
     * 
     * @param username
     *            username string
     * @return true if it is username
     */
    public static boolean isValidUsername(String username) {
        // The spaces inside both classes are literal, so spaces are accepted. The first part needs
        // at least one letter or space, the second part 3 to 15 letters, digits or spaces. That
        // makes 4 characters the minimum, with no maximum because the first part has no bound.
        // "abc1" passes; "1abc" and "ab" fail.
        Pattern p = Pattern.compile("[a-z A-Z]+[a-z A-Z 0-9]{3,15}");
        Matcher m = p.matcher(username);
        return m.matches();
    }
   
    /**
     * read object from sd
     * 
     * @param name
     * @return
     */
    public static final Object readObjectFromSd(String name) {
        // Returns null when storage is not mounted, when the file is missing, or on any I/O or
        // class-lookup failure. The stream is closed in finally even when readObject throws.
        Object obj = null;
        try {
            if (isSdCardMounted()) {
                File dir = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/Download/data/"
                        + "cn.cmgame.sdk");
                if (dir.exists()) {
                    File file = new File(dir.getCanonicalPath() + File.separator + name);
                    if (file.exists()) {
                        ObjectInputStream os = new ObjectInputStream(new FileInputStream(file));
                        try {
                            obj = os.readObject();
                        } finally {
                            os.close();
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return obj;
    }
    
    public static DateFormat createDateFormat(String dateFormat) {
        // Each call returns a new instance; a SimpleDateFormat instance must not be shared between
        // threads while in use.
        return new SimpleDateFormat(dateFormat);
    }
    
    /**
     * open file
     */
    public static Intent createOpenFileIntent(File file) {
        // A null file returns null instead of an intent.
        if (file == null) {
            return null;
        }
        Uri uri = Uri.fromFile(file);
        String fileName = file.getName().toLowerCase();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The package-archive type is set only when ".apk" appears after the first character of
        // the lower-cased name, so "x.APK" matches but a file named ".apk" does not. For any other
        // name the intent carries no data or type at all.
        if (fileName.indexOf(".apk") > 0) {
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        
        // setFlags replaces any flags already on the intent with NEW_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    
    public static String truncate(String text, int length) {
        // Cuts without adding "...", following the same rules as truncateText.
        return truncateText(text, length, false);
    }
   
    /**
     * color font string
     * 
     * @param text
     * @param color
     * @param bold
     * @return
     */
    public static String colorText(String text, String color, boolean bold) {
        // Example: ("5", "#FF0000", true) gives "<b><font color=\"#FF0000\">5</font></b>". An
        // empty colour adds no font tag.
        String financIfno = text;
        if (!TextUtils.isEmpty(color))
            financIfno = "<font color=\"" + color + "\">" + text + "</font>";
        if (bold)
            financIfno = "<b>" + financIfno + "</b>";
        return financIfno;
    }
   
    public static final byte[] bitmapToPngBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }
    
    public static boolean isAlphaNumeric(String text) {
        if (!TextUtils.isEmpty(text)) {
            // The two lookaheads reject text made only of letters or only of digits, so both kinds
            // must be present: "abc1" passes, "abc", "123" and "ab_1" fail.
            Pattern pattern = Pattern.compile("^(?![A-Za-z]+$)(?![0-9]+$)[A-Za-z0-9]+$");
            if (pattern != null) {
                return pattern.matcher(text).matches();
            }
        }
        return false;
    }

    public static boolean isDigitsOnly(String v) {
        if (TextUtils.isEmpty(v)) {
            return false;
        }
        // [0-9]* would also accept an empty string, so the isEmpty check above is what makes empty
        // input false. Only ASCII digits count: "007" passes.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(v).matches();
    }

    public static String decode(String numCode) {
        long decodedValue = 0;
        byte[] bytes = numCode.getBytes();
        int index = 0;
        
        // Reads bytes right to left as base 62. ASCII '1'..'9' map to 1..9, 'A'..'Z' to 10..35 and
        // 'a'..'z' to 36..61, which matches BASE62_DIGITS. '0', other characters and non-ASCII
        // bytes add 0. Example: "zz" gives 61*62 + 61 = 3843.
        for (int i = bytes.length - 1; i >= 0; i--) {
            int a = 0;
            if (bytes[i] > 0x30 && bytes[i] <= 0x39) {
                a = bytes[i] - 0x30;
            } else if (bytes[i] >= 0x41 && bytes[i] <= 0x5A) {
                a = bytes[i] - 0x41 + 0x0a;
            } else if (bytes[i] >= 0x61 && bytes[i] <= 0x7A) {
                a = bytes[i] - 0x61 + 0x0a + 0x1a;
            }
            decodedValue = decodedValue + a * (long) Math.pow(62, index++);
        }
        return String.valueOf(decodedValue);
    }

    /**
     * Expects exactly the 14-digit year-month-day-hour-minute-second form and reformats it with
     * Chinese unit characters down to the hour; minutes and seconds are dropped. A parse failure
     * gives "".
     */
    public static String formatChineseDateTime(String str) {
        String result = "";
        SimpleDateFormat prase = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日HH时");
        
        try {
            result = df.format(prase.parse(str));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        return result;
    }
  
    /**
     * The asset name is looked up under "CMGC/". A null target does nothing. The target's parent
     * folder must already exist, and any existing content is overwritten. Errors are printed, not
     * thrown.
     */
    public static void copyAssets(Context context, String fileName, File dstFile) {
        if (dstFile != null) {
            try {
                if (!dstFile.exists()) {
                    dstFile.createNewFile();
                }
                InputStream is = context.getAssets().open("CMGC/" + fileName);
                OutputStream os = new FileOutputStream(dstFile.getAbsolutePath());
                byte[] buffer = new byte[1024];
                int length = -1;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                is.close();
                os.flush();
                os.close();
                
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing source does nothing. An existing target is truncated and overwritten by
     * FileOutputStream.
     */
    public static void copyfile(File fromFile, File toFile) {
        try {
            if (fromFile.exists()) {
                if (!toFile.exists()) {
                    toFile.createNewFile();
                }
                InputStream fosfrom = new FileInputStream(fromFile);
                OutputStream fosto = new FileOutputStream(toFile);
                byte[] bt = new byte[1024];
                int c;
                while ((c = fosfrom.read(bt)) > 0) {
                    fosto.write(bt, 0, c); // 将内容写到新文件当中
                }
                fosfrom.close();
                fosto.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * encoded base62
     * 
     * @param x
     * @return
     */
    private static String toBase62(long x) {
        long rem = 0;
        long quot = x;
        Stack<Character> word = new Stack<Character>();
        StringBuilder postfix = new StringBuilder(0);
        // Same digit extraction as encodeBase62 but with no padding. A negative x gives a negative
        // remainder, and the array access throws, which numericToBase62 catches.
        while (quot != 0) {
            rem = quot % 62;
            quot = quot / 62;
            word.add(BASE62_DIGITS[new Long(rem).intValue()]);
        }
        while (!word.isEmpty())
            postfix.append(word.pop());
        
        // Zero, which leaves the buffer empty, and anything longer than nine digits both give the
        // nine-'@' failure value.
        if (postfix.length() > 9) {
            return "@@@@@@@@@";
        } else {
            if (TextUtils.isEmpty(postfix)) {
                return "@@@@@@@@@";
            } else {
                return postfix.toString();
            }
        }
    }
    
    /**
     * delete folder
     * 
     * @param directory
     */
    public static void deleteRecursively(File directory) {
        // Deletes everything inside the folder, depth first, but keeps the folder itself; unzipTo
        // depends on that to reuse its output folder. Failed deletes are ignored. A null listing
        // from listFiles throws inside the try and is printed.
        try {
            if (null == directory || !directory.isDirectory())
                return;
            
            File[] files = directory.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                }
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bitmap decode from Byte[]
     * 
     * @param content
     * @return decoded Bitmap, return null on error
     */
    public static final Bitmap decodeBitmap(byte[] content) {
        // Null input, a thrown exception, or bytes BitmapFactory cannot decode all give null.
        if (null != content) {
            try {
                return BitmapFactory.decodeByteArray(content, 0, content.length);
            } catch (Exception e) {
            }
        }
        return null;
    }
    
   /**
     * 将 list 里面类似于 "XXXXXXXX-YYYYYYYYYYYYY" 格式的字符串取出XXXXXXXX拼成数组并返回
     * @param list 列表
     * @return 联系人姓名的数组
     */
    public static String[] extractNamesFromList(List<String> list) {
        // Each entry must contain '-', otherwise substring(0, -1) throws to the caller. The cut is
        // made at the first '-': "Ann-Lee-13812345678" gives "Ann".
        String[] array = new String[list.size()];
        String[] listarray = list.toArray(new String[list.size()]);
        
        for (int j = 0; j < listarray.length; j++) {
            String tempString = listarray[j].toString();
            int tempInt = tempString.indexOf("-");
            tempString = tempString.substring(0, tempInt);
            array[j] = tempString;
        }
        return array;
    }
   
    public static String getMD5Hash(File file) {
    	try {
    		InputStream input = new FileInputStream(file.getAbsolutePath());
            byte[] buffer = new byte[512];
            // The file is read in 512-byte chunks, so its size does not affect memory use. Any
            // failure, such as a missing file, is printed and gives null.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int read = 0;
            while ((read = input.read(buffer)) > 0) {
            	md5.update(buffer, 0, read);
            }
            input.close();
            return DesCrypto.toHex(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
    }
    
    /**
     * Gets the serial number of the device.
     */
    public static String getSerialNumber() {
        // Reads the "ro.serialno" system property through reflection on the hidden
        // SystemProperties class. get is static, so the receiver passed to invoke is ignored. Any
        // reflection failure gives null.
        String serialNumber;
        
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serialNumber = (String) get.invoke(c, "ro.serialno");
        } catch (Exception ignored) {
            ignored.printStackTrace();
            serialNumber = null;
        }
        
        return serialNumber;
    }

    /**
     * 将Float单位的金额转换为元单位的字符串
     * 
     * @param f
     * @return 以元为单位的金额值
     */
    public static String floatToYuanString(float f) {
        String money = "0";
        try {
            // No zero case here: 0 gives "0.0" and 150 gives "1.5", unlike the "0.00" from
            // fenToYuan.
            money = String.valueOf(f / 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return money;
    }
    
    /**
     * 将元单位的Float金额转换为分单位的字符串
     * 
     * @param f
     * @return 以分为单位的金额值
     */
    public static String floatYuanToFen(float f) {
        String money = "0";
        try {
            if (f != 0) {
                // Zero stays "0". The cast drops the fraction instead of rounding, so a float
                // product that lands just below a whole number loses one fen; 1.5 gives "150".
                money = String.valueOf((int) (100 * f));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return money;
    }
    
    public static void sendRequest(final String url, final ResultCallback callback) {
        // An empty URL fails at once on the calling thread with code "-1" and never reaches the
        // network.
        if (TextUtils.isEmpty(url)) {
            if (null != callback) {
                callback.onFailure("-1", "请求失败，请稍后重试！");
            }
            return;
        }
        
        // The request takes its context and handler from BillingManager, so BillingManager must
        // hold them before this is called. The callback may be null.
        BitmapRequest request = new BitmapRequest(BillingManager.getContext(), BillingManager.getHandler()) {
            
            @Override
            public String getUrl() {
                return url;
            }
            
            @Override
            public void onServerError(int statusCode, String errorInfo) {
                // The base class handles the error first, then the status code is passed on as a
                // string.
                super.onServerError(statusCode, errorInfo);
                if (null != callback) {
                    callback.onFailure(String.valueOf(statusCode), errorInfo);
                }
            }
            
            @Override
            public void onBitmap(Bitmap bm, Header[] headers) {
                // Response headers are ignored; only the decoded bitmap is passed on.
                if (null != callback) {
                    callback.onBitmapLoaded(bm);
                }
            }
        };
        request.launch();
    }
    /**
     * 密码验证
     * 
     * @param password 密码
     * @return 长度为6到20且只含字母、数字、下划线和空白时返回true
     */
    public static boolean isValidPassword(Context activity, String password) {
        
        // Lengths outside 6 to 20 characters fail. A null password throws NullPointerException.
        if (password.length() < 6 || password.length() > 20) {
            return false;
        }
        
        // Each match removes a run of lowercase letters, uppercase letters, digits, underscores
        // and whitespace in that order. Repeated matches remove every allowed character whatever
        // its position. Anything left over is a disallowed character: "abc-def" leaves "-" and
        // fails.
        String oth = password.replaceAll("[a-z]*[A-Z]*\\d*_*\\s*", "");
        
        if (oth.length() == 0) {
            return true;
        } else {
            return false;
        }
    }
    
    public static void writeFile(File file, byte[] buf) throws IOException {
        log(TAG, "writeFile to " + file.getAbsolutePath());
        // The old file is deleted first, so file.length() is 0 and the seek below starts writing
        // at the beginning.
        if (file.exists())
            file.delete();
        // Exceptions are not caught here; they reach the caller through the declared IOException.
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.seek(file.length());
        raf.write(buf);
        raf.close();
    }

    /**
     * 将数据写入sd卡文件
     * 
     * @param byteContent  数据包的二进制内容
     * @param name 文件名
     */
    public static boolean writeFile2Sd(byte[] byteContent, String name) {
        // Stores raw bytes in the same SD folder used by writeObjectToSd and readSdFileText.
        // Returns false when storage is not mounted or any step fails.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        boolean isSuccess = false;
        if (sdCardExist) {
            RandomAccessFile raf = null;
            File dir;
            try {
                dir = new File(Environment.getExternalStorageDirectory().getCanonicalPath() + "/Download/data/"
                        + "cn.cmgame.sdk");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir.getCanonicalPath() + File.separator + name);
                if (file.exists()) {
                    // Deleting first makes length() 0, so the file ends up holding exactly
                    // byteContent.
                    file.delete();
                }
                raf = new RandomAccessFile(file, "rw");
                raf.seek(file.length());
                raf.write(byteContent);
                raf.close();
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSuccess;
    }
    
    public static void log(String tag, String msg) {
        // Logging is on by default.
        log(tag, msg, true);
    }
    
    public static void log(String tag, String msg, boolean enable) {
        if (enable) {
            // Writes at verbose level only. A null message is printed as "(null)", and enable
            // false drops the call.
            Log.v(tag, msg == null ? "(null)" : msg);
        }
    }
  
    /**
     * read asset txt
     * 
     * @param context 
     * @param fileName
     * @return
     */
    public static String readAssetText(Context context, String fileName) {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            is = context.getAssets().open(fileName);
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int length = -1;
            while ((length = is.read(buffer)) > -1) {
                baos.write(buffer, 0, length);
            }
            return new String(baos.toByteArray());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                is = null;
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                baos = null;
            }
        }
        return null;
    }
   /**
     * read all data
     * 
     * @param file
     * @return
     */
    public static byte[] readFile(File file) {
        // Returns null for a null or missing file and on any read error. An empty file gives an
        // empty array.
        byte[] content = null;
        if (file != null) {
            FileInputStream fis = null;
            ByteArrayOutputStream baos = null;
            try {
                if (file.exists()) {
                    fis = new FileInputStream(file.getAbsolutePath());
                    baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[512];
                    int read = -1;
                    while ((read = fis.read(buffer)) > -1) {
                        baos.write(buffer, 0, read);
                    }
                    content = baos.toByteArray();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fis = null;
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    baos = null;
                }
            }
        }
        
        return content;
    }
    public static final void showToastString(Context context, String msg){
        // Short-duration toast for a plain string.
        showToast(context, msg, Toast.LENGTH_SHORT);
    }
    
    /**
     * 计算字符串的摘要
     * 
     * @param text 原文
     * @param algorithm 摘要算法名
     * @return 大写十六进制的摘要，参数为空或算法不可用时返回null
     */
    public static String digestHex(String text, String algorithm) {
        String result = null;
        // Empty or null text or algorithm gives null, and so does an algorithm name MessageDigest
        // does not know.
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(algorithm) && !"".equals(text) && !"".equals(algorithm)) {
            try {
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                // The text is turned into bytes with the platform default charset, so the same
                // text can hash differently on devices with another default.
                digest.update(text.getBytes());
                byte[] bytes = digest.digest();
                StringBuffer buffer = new StringBuffer("");
                for (int i = 0; i < bytes.length; i++) {
                    int value = bytes[i];
                    // Bytes are signed, so adding 256 maps -1 to 255. Values below 16 get a
                    // leading '0', so every byte takes two characters: 10 becomes "0a", 255 "ff",
                    // and the result is upper-cased to "0A" and "FF".
                    if (value < 0) {
                        value += 256;
                    }
                    if (value < 16) {
                        buffer.append("0");
                    }
                    buffer.append(Integer.toHexString(value));
                }
                return buffer.toString().toUpperCase();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
