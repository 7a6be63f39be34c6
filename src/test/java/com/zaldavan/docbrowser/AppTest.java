/*
 * Robolectric tests that drive the app through its activities and check the files it leaves
 * behind. Each test starts a screen from an intent with start, then follows the next activity
 * recorded by the shadow; shown uses this to build the ViewFile that StartActivity launched and
 * read its text view. setUp gives the fake device a fixed ANDROID_ID, the same DEVICE_ID the key
 * helpers pass, so saved codes bind to this device. Files live in the app's cache, files and
 * private directories, and dialog text is read from the latest AlertDialog.
 */
package com.zaldavan.docbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.base.docview.CKeyMgr;
import com.base.docview.LibEncrypt;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private static final String DEVICE_ID = "9774d56d682e549c";
	/**
	 * 38 characters in all, the length the local registration screen demands and the network test
	 * expects to be saved.
	 */
	private static final String KEY = "0123456789ABCDEFGHIJKLMNOPQRSTUV123456";//测试自己保存的验证码：32位密钥hash + 6位随机数
	/**
	 * Static so MailProvider, which Robolectric creates, can reach the file the current test
	 * wrote.
	 */
	private static File attachment;
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
	}

	private File file(String strName) { return new File(app.getCacheDir(), strName); }
	/**
	 * Context.getDir creates the directory when it is missing, so inbox and temp listings are
	 * never null.
	 */
	private File dir(String strName) { return app.getDir(strName, Context.MODE_PRIVATE); }
	private void saveKey(String strKey) throws Exception { new CKeyMgr(app).SavekeyToFile(DEVICE_ID, app.getFilesDir().getPath(), strKey); }
	private String savedKey() throws Exception { return new CKeyMgr(app).GetKeyStrFromFile(DEVICE_ID, app.getFilesDir().getPath()); }
	/**
	 * String.valueOf turns a missing message into the text "null" instead of throwing.
	 */
	private static String alert() { return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()); }

	private static File docx(File file, String strText) throws Exception {
		try (XWPFDocument doc = new XWPFDocument(); FileOutputStream fos = new FileOutputStream(file)) {
			doc.createParagraph().createRun().setText(strText);
			doc.write(fos);
		}
		return file;
	}

	private static <T extends Activity> T start(Class<T> actClass, Intent intent) {
		// setup runs create, start, postCreate, resume and visible, so work done on launch, such
		// as copying files or showing dialogs, has happened on return.
		return Robolectric.buildActivity(actClass, intent).setup().get();
	}

	private static Activity open(File file) { return start(StartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))); }

	/**
	 * Registration screens get a file path in EXTRA_START_ACT; the tests never create that file
	 * and only check it is passed on.
	 */
	private static Intent reg() { return new Intent().putExtra(StartActivity.EXTRA_START_ACT, "/sdcard/a.docx"); }

	//StartActivity启动的ViewFile所显示的文本
	private static String shown(Activity act) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each launch is
		// seen once.
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(ViewFile.class.getName(), intent.getComponent().getClassName());
		return ((TextView) start(ViewFile.class, intent).findViewById(R.id.show)).getText().toString().trim();
	}

	@Test
	public void plainDocumentsAreCopiedToInboxAndShown() throws Exception {
		File src = docx(file("plain.docx"), "Hello Word");
		// A plain document is expected to be copied into the private inbox directory under its own
		// name before it is shown.
		assertEquals("Hello Word", shown(open(src)));
		assertTrue(new File(dir("inbox"), "plain.docx").exists());
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream fos = new FileOutputStream(file("s.xls"))) {
			wb.createSheet("S1").createRow(0).createCell(0).setCellValue("Hello Excel");
			wb.write(fos);
		}
		// The expected text starts with the sheet name on its own line, then the cell text.
		assertEquals("S1\nHello Excel", shown(open(file("s.xls"))));
	}

	/**
	 * Whatever the URI, every query gives one row named mail.docx and every open returns the
	 * attachment file.
	 */
	public static class MailProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[]{"mail.docx"});
			return cursor;
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(attachment, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void mailAttachmentIsSavedUnderItsNameAndShown() throws Exception {
		attachment = docx(file("att"), "From mail");
		// Registered under the authority used in the content URI below, so StartActivity's
		// resolver reaches this provider.
		Robolectric.setupContentProvider(MailProvider.class, "com.android.email.attachmentprovider");
		Uri uri = Uri.parse("content://com.android.email.attachmentprovider/1/2/RAW");
		assertEquals("From mail", shown(start(StartActivity.class, new Intent(Intent.ACTION_VIEW, uri))));
		// The copy must take the provider's display name, not the URI's last segment "RAW".
		assertTrue(new File(dir("inbox"), "mail.docx").exists());
	}

	@Test
	public void encryptedDocumentIsDecryptedWithTheSavedKey() throws Exception {
		saveKey(KEY);
		// Another device id fails the CalKey check on the first line of key.dat, so no code comes
		// back.
		assertEquals("", new CKeyMgr(app).GetKeyStrFromFile("another device", app.getFilesDir().getPath()));
		// Derives the file key from the first 32 characters of KEY; for the file to open,
		// StartActivity must reach the same key from the saved code.
		String strFileKey = LibEncrypt.CssCrypt(KEY.substring(0, 32), "123456123456", 32, 7);
		assertEquals(0, LibEncrypt.CryptFile(1, docx(file("p.docx"), "Top secret").getPath(), file("secret.docx").getPath(), strFileKey));
		// A stale inbox file that opening an encrypted document is expected to remove.
		new File(dir("inbox"), "old.docx").createNewFile();
		assertEquals("Top secret", shown(open(file("secret.docx"))));
		assertEquals(0, dir("inbox").list().length);

		// Changing the first character changes the 32-character part, so decryption must fail, no
		// viewer may start and temp must be left empty.
		saveKey("9" + KEY.substring(1));//不相符的验证码
		Activity act = open(file("secret.docx"));
		assertEquals("解密文件失败", alert());
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals(0, dir("temp").list().length);
	}

	@Test
	public void launchFromHomeBrowsesExternalStorage() throws Exception {
		saveKey(KEY);
		File root = Environment.getExternalStorageDirectory();
		new File(root, "docs").mkdirs();
		new File(root, "docs/b.xlsx").createNewFile();
		new File(root, "a.doc").createNewFile();
		new File(root, "notes.txt").createNewFile();
		// With a code saved, a launcher start is expected to hand over to the browsing ViewFile.
		Activity act = start(StartActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity browse = start(ViewFile.class, shadowOf(act).getNextStartedActivity());
		ListView list = browse.findViewById(R.id.itemlist);
		// Only a.doc and the docs folder pass the filter; notes.txt is left out.
		assertEquals(2, list.getCount());
		assertEquals("a.doc", ((Map<?, ?>) list.getItemAtPosition(0)).get("text"));
		assertEquals(R.drawable.dir, ((Map<?, ?>) list.getItemAtPosition(1)).get("picture"));
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(browse).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
		// The component is cleared first, because the freshly built intent has none and
		// filterEquals compares it.
		assertEquals(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(root, "a.doc"))).filterEquals(intent.setComponent(null)), true);
		// Position 1 is the docs folder, so the same list is refilled with its one file.
		list.performItemClick(null, 1, 1);
		assertEquals("b.xlsx", ((Map<?, ?>) list.getItemAtPosition(0)).get("text"));
	}

	@Test
	public void nativeCryptRules() throws Exception {
		String plain = docx(file("n.docx"), "native").getPath(), enc = file("n.enc").getPath(), dec = file("n.dec").getPath();
		assertEquals(0, LibEncrypt.IsFileEncrypted(plain));
		assertEquals(0, LibEncrypt.CryptFile(1, plain, enc, "KEY1"));
		assertEquals(1, LibEncrypt.IsFileEncrypted(enc));
		assertNotEquals(0, LibEncrypt.CryptFile(0, enc, dec, "KEY2"));
		assertNotEquals(0, LibEncrypt.CryptFile(0, plain, dec, "KEY1"));
		assertEquals(0, LibEncrypt.CryptFile(0, enc, dec, "KEY1"));
		assertArrayEquals(Files.readAllBytes(new File(plain).toPath()), Files.readAllBytes(new File(dec).toPath()));
		String strEn = LibEncrypt.CssCrypt("123456", "YOUR_RANDOM_KEY", 6, 8);//可还原，仍是可见字符
		assertTrue(strEn.matches("[0-9A-Z]{6}") && "123456".equals(LibEncrypt.CssCrypt(strEn, "YOUR_RANDOM_KEY", 6, 8)));
	}

	@Test
	public void screensInflateLayoutAndMenu() {
		// reg() supplies the path that the registration screens are started with.
		for (Class<? extends Activity> actClass : Arrays.asList(StartActivity.class, LocalRegActivity.class, NetRegActivity.class)) {
			Menu menu = new RoboMenu(app);
			start(actClass, reg()).onCreateOptionsMenu(menu);
			assertEquals("设置", menu.findItem(R.id.menu_settings).getTitle().toString());
		}
	}

	@Test
	public void withoutKeyEncryptedFileAsksHowToRegister() throws Exception {
		// The content need not be a real document, since the test ends at the registration choice.
		Files.write(file("a.docx").toPath(), new byte[]{1, 2, 3});
		LibEncrypt.CryptFile(1, file("a.docx").getPath(), file("e.docx").getPath(), "KEY");
		Activity act = open(file("e.docx"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前所处位置？", shadowOf(dialog).getTitle().toString());
		assertEquals(Arrays.asList("本地注册", "网络注册"), Arrays.asList(shadowOf(dialog).getItems()));
		assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Item 1 is 网络注册, which should start NetRegActivity carrying the encrypted file's path.
		shadowOf(dialog).clickOnItem(1);
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(NetRegActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(file("e.docx").getPath(), intent.getStringExtra(StartActivity.EXTRA_START_ACT));
	}

	//取消注册和返回键都清空inbox、temp后退出程序
	@Test
	public void cancelAndBackEmptyInboxAndTempThenExit() throws Exception {
		SecurityManager sm = System.getSecurityManager();
		// System.exit now throws SecurityException with its status instead of ending the JVM;
		// every other permission check passes so the test can run and restore the old manager.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			// Round 0 presses the dialog's negative button and idles the main looper so its
			// handler runs; round 1 sends the back key.
			for (int i = 0; i < 2; i++) {
				File inbox = new File(dir("inbox"), "a.docx"), temp = new File(dir("temp"), "b.docx");
				assertTrue(inbox.createNewFile() && temp.createNewFile());
				Activity act = start(StartActivity.class, new Intent(Intent.ACTION_MAIN));
				try {
					if (0 == i) {
						ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
						shadowOf(Looper.getMainLooper()).idle();
					} else {
						act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					}
					// Reached only if neither action called System.exit.
					throw new AssertionError("did not exit");
				} catch (SecurityException e) {
					assertEquals("exit 0", e.getMessage());
				}
				assertTrue(!inbox.exists() && !temp.exists());
			}
		} finally {
			// Restored even on failure, so later tests can exit normally.
			System.setSecurityManager(sm);
		}
	}

	@Test
	public void localRegRejectsWrongCodes() throws Exception {
		LocalRegActivity act = start(LocalRegActivity.class, reg());
		assertTrue(((EditText) act.findViewById(R.id.RandomText)).getText().toString().matches("\\d{6}"));
		EditText validate = act.findViewById(R.id.ValidateText);
		validate.setText("12345");
		act.regClick(null);
		// A code of the wrong length is rejected before its content is checked.
		assertEquals("请输入长度为38位的验证码", alert());
		validate.setText("ZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZZ");
		act.regClick(null);
		// Right length but wrong content is also rejected, and nothing is saved.
		assertEquals("验证码错误", alert());
		assertEquals("", savedKey());
	}

	//点击注册，等注册线程结束、主线程处理完消息，返回新的提示
	private static String netReg(NetRegActivity act, String strIP, String strUser, String strPswd) throws Exception {
		((EditText) act.findViewById(R.id.editServerIP)).setText(strIP);
		((EditText) act.findViewById(R.id.editUserName)).setText(strUser);
		((EditText) act.findViewById(R.id.editPswd)).setText(strPswd);
		// Remembered so that a reply is recognised as a newer dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		act.regClick(null);
		// Polls up to 200 times, 50 ms apart, about 10 seconds, idling the main looper so messages
		// posted by the registration thread run.
		for (int i = 0; i < 200; i++, Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// && binds tighter than ||: a new dialog that is not the progress dialog, or any
			// started activity, ends the wait; peek leaves that intent queued for the caller.
			if (dialog != before && !(dialog instanceof ProgressDialog) || null != shadowOf(act).peekNextStartedActivity()) {
				return alert();
			}
		}
		throw new AssertionError("no answer");
	}

	@Test
	public void netRegChecksFieldsThenAsksTheServer() throws Exception {
		NetRegActivity act = start(NetRegActivity.class, reg());
		// An empty IP and a 51-character user name are rejected before any connection; with
		// nothing listening on the port, the third call fails to connect.
		assertEquals("请输入服务器IP地址", netReg(act, "", "bob", "pw"));
		assertEquals("用户名长度不能超过50位", netReg(act, "127.0.0.1", "b".repeat(51), "pw"));
		assertEquals("连接失败，请检查网络设置及服务器地址是否正确", netReg(act, "127.0.0.1", "bob", "pw"));
		// Runs the stub as a single-file program with the JDK running the test; reading its first
		// output line waits until it is listening.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LicenceServer.java").start();
		try {
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			// The stub answers FAIL, which should show the wrong user or password message.
			assertEquals("用户名或密码错误", netReg(act, "127.0.0.1", "bob", "pw"));
		} finally {
			// Waiting for the process to end frees the port before the next call.
			server.destroy();
			server.waitFor();
		}
		assertEquals("", savedKey());
		netReg(act, "127.0.0.1", "demo", "123456");//演示账号
		// Success is expected to save a 38-character code and return to StartActivity with the
		// original path.
		assertEquals(38, savedKey().length());
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("/sdcard/a.docx", intent.getStringExtra(NetRegActivity.EXTRA_FILEPATH_NET));
	}
}
