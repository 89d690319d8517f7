/*
 * Drives the account screens end to end under Robolectric through AppTestBase: typing and taps go
 * to real views, then assertions check what the server recorded (calls, users, SMS codes), the
 * values AppUtil stored, the latest toast, and which activities finish. Screens are reached as a
 * user reaches them: the fifth tab leads to the login activity when nobody is logged in and to the
 * mine page after loginAs, and next() runs whatever activity the previous one started. Tests that
 * start logged in call loginAs before startMain.
 */
package cn.dt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.dt.app.fragment.FmFragmentPersonInfo;
import cn.dt.app.fragment.FmWebViewFragment;
import cn.dt.app.fragment.buy.SingleVmMenuFragment;
import cn.dt.app.fragment.home.HomeFragment;
import cn.dt.app.fragment.mine.MineFragment;
import cn.dt.app.fragment.mine.SettingFragment;
import cn.dt.app.manager.CartManager;
import cn.dt.app.manager.MenuManager;
import cn.dt.app.util.AppUtil;
import cn.dt.app.util.MD5;

/** Jobs of the account: log in, register, reset password, log out, settings, profile. */
public class AccountJobsTest extends AppTestBase {

	/**
	 * Phone number for sign-ups; the register tests read its SMS code back from the server by this
	 * number.
	 */
	private static final String NEW_PHONE = "13600000000";

	/**
	 * Activity version, for screens whose fields sit directly in the activity.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * View version, for the register form, whose fields are looked up under its content view.
	 */
	private static void type(View v, int id, String text) {
		((EditText) v.findViewById(id)).setText(text);
	}

	/**
	 * Tab index 4 is the fifth tab; the cast fails if the tap did not start LoginActivity.
	 */
	private LoginActivity openLogin(MainActivity main) {
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(4).performClick();
		return (LoginActivity) next(main);
	}

	/** Types the phone and password on the login screen and taps 登录. */
	private void login(LoginActivity login, String phone, String password) {
		type(login, R.id.editName, phone);
		type(login, R.id.editPassword, password);
		// click() checks the button is shown and settles, so the login reply has been handled when
		// this returns.
		click(login.findViewById(R.id.buttonLogin));
	}

	/** Taps row i of a list (rows come from the list's own adapter). */
	private void tapRow(ListView list, int i) {
		// Builds a fresh row from the adapter instead of finding one on screen, so the row need
		// not be laid out; the adapter of a list with headers counts header rows in i, which is
		// why callers add getHeaderViewsCount().
		list.getAdapter().getView(i, null, list).performClick();
		settle();
	}

	/** Types into one field of the register screen, taps 注册 and returns the toast. */
	private String registerToast(View v, int id, String text) {
		type(v, id, text);
		click(v.findViewById(R.id.buttonRegister));
		// Returns the newest toast, so if the tap shows none, an older toast comes back.
		return lastToast();
	}

	/** Logged in: the 我的鲜食 tab. */
	private View openMine(MainActivity main) {
		((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(4).performClick();
		settle();
		return fragment(MineFragment.class).getView();
	}

	/** Logged in: 我的鲜食 → the settings icon. */
	private SettingFragment openSettings(MainActivity main) {
		click(openMine(main).findViewById(R.id.titleMenuButton));
		// Clicking the title menu button is expected to bring up SettingFragment, which is looked
		// up from the app's fragment manager.
		return fragment(SettingFragment.class);
	}

	// Job 1: log in; the machine chosen as a guest (a home recommendation) joins the user's machines
	@Test
	public void logsInAndAddsTheGuestMachine() {
		MainActivity main = startMain();
		ListView home = (ListView) fragment(HomeFragment.class).getView().findViewById(R.id.listView);
		// The header count turns data row 2 into the adapter position; this taps the row for the
		// dish at A002 while still a guest.
		tapRow(home, home.getHeaderViewsCount() + 2); // 招牌红烧牛肉饭 at A002
		LoginActivity login = openLogin(main);
		// Records the call count first, so only calls made by this login are checked below.
		int calls = server.calls().size();
		login(login, "13900000000", "654321");
		assertEquals("10002", AppUtil.getParam("LoginUID", ""));
		assertEquals("13900000000", AppUtil.getParam("LoginPHONE", ""));
		// The stored password is MD5 applied twice to the typed one.
		assertEquals(MD5.md5(MD5.md5("654321")), AppUtil.getParam("LoginPW", ""));
		// The guest's machine, A002, is now the first machine in the user's server record.
		assertEquals("A002", server.user("13900000000").getJSONArray("vms").getJSONObject(0).getString("inner_code"));
		assertTrue(server.calls().subList(calls, server.calls().size())
				.containsAll(java.util.Arrays.asList("user/login", "user/addUserVm", "activity/indexRecommend", "user/modifyToken")));
		assertTrue(login.isFinishing());
	}

	// Job 1, mistakes: each field check stops the login with its toast
	@Test
	public void loginChecksTheFields() {
		LoginActivity login = openLogin(startMain());
		// Each row is phone, password and expected toast, run in turn on the same screen;
		// 1380000000 has only ten digits.
		String[][] cases = { { "", "123456", "登录名不能为空" }, { "1380000000", "123456", "登录号码位数不对" },
				{ PHONE, "", "登录密码不能为空" }, { PHONE, "12345", "登录密码为6位或以上" } };
		for (String[] c : cases) {
			login(login, c[0], c[1]);
			assertEquals(c[2], lastToast());
		}
		// A well-formed but wrong password reaches the server and is refused there.
		login(login, PHONE, "000000");
		assertEquals("用户名或密码错误", lastToast());
		// A refused login stores no user id and leaves the screen open.
		assertEquals("", AppUtil.getParam("LoginUID", ""));
		assertFalse(login.isFinishing());
	}

	// Job 2: register from the login screen with the SMS code, then be logged in
	@Test
	public void registersWithTheSmsCode() {
		MainActivity main = startMain();
		LoginActivity login = openLogin(main);
		click(login.findViewById(R.id.register));
		RegisterActivity register = (RegisterActivity) next(login);
		View v = register.findViewById(R.id.registerContent);
		type(v, R.id.editTelephone, NEW_PHONE);
		click(v.findViewById(R.id.buttonGetPhoneVeriCode));
		assertNotNull(server.lastCode(NEW_PHONE));
		// Types the code the server issued for this phone after the get-code tap.
		type(v, R.id.editPhoneVeriCode, server.lastCode(NEW_PHONE));
		type(v, R.id.editName, "新用户");
		type(v, R.id.editPassword, "abc123");
		click(v.findViewById(R.id.textValTaste));
		// The second child of the taste group is the 微辣 choice, later checked in the stored
		// LoginTaste.
		click(((ViewGroup) v.findViewById(R.id.radioGroupTaste)).getChildAt(1));// 微辣
		v.findViewById(R.id.isAgree).performClick();
		int calls = server.calls().size();
		click(v.findViewById(R.id.buttonRegister));
		assertTrue(server.calls().subList(calls, server.calls().size())
				.containsAll(java.util.Arrays.asList("user/signup", "activity/indexRecommend", "user/modifyToken")));
		assertEquals("新用户", server.user(NEW_PHONE).getString("nickname"));
		// The stored user id must match the one the server gave the new user.
		assertEquals(server.user(NEW_PHONE).getString("user_id"), AppUtil.getParam("LoginUID", ""));
		assertEquals(NEW_PHONE, AppUtil.getParam("LoginPHONE", ""));
		assertEquals("微辣", AppUtil.getParam("LoginTaste", ""));
		assertTrue(register.isFinishing());
		// Sign-up finishes both the register screen and the login screen under it.
		assertTrue(login.isFinishing());
	}

	// Job 2, a refused sign-up: the loading dialog closes, and a second try with the right code signs up
	@Test
	public void refusedSignUpLeavesTheFormUsable() {
		LoginActivity login = openLogin(startMain());
		click(login.findViewById(R.id.register));
		RegisterActivity register = (RegisterActivity) next(login);
		View v = register.findViewById(R.id.registerContent);
		type(v, R.id.editTelephone, NEW_PHONE);
		click(v.findViewById(R.id.buttonGetPhoneVeriCode));
		String code = server.lastCode(NEW_PHONE);
		type(v, R.id.editName, "新用户");
		type(v, R.id.editPassword, "abc123");
		v.findViewById(R.id.isAgree).performClick();
		// Picks a code that differs from the issued one: 111111 if the issued code is 000000,
		// otherwise 000000.
		assertEquals("验证码错误", registerToast(v, R.id.editPhoneVeriCode, code.equals("000000") ? "111111" : "000000"));
		// The loading dialog must close after the refusal so the form can be used again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Second try on the same form with the issued code.
		registerToast(v, R.id.editPhoneVeriCode, code);
		assertEquals(NEW_PHONE, AppUtil.getParam("LoginPHONE", ""));
		assertTrue(register.isFinishing());
	}

	// Job 2, mistakes: the register screen's checks, in the order it makes them
	@Test
	public void registerChecksTheFields() {
		LoginActivity login = openLogin(startMain());
		click(login.findViewById(R.id.register));
		View v = next(login).findViewById(R.id.registerContent);
		// Tapping get-code with the phone empty gives the phone toast first.
		click(v.findViewById(R.id.buttonGetPhoneVeriCode));
		assertEquals("手机号码不能为空或手机号码格式不正确", lastToast());
		// From here each step fills one more field and expects the next check's toast, so the
		// order of these lines is the order of the form's checks.
		assertEquals("验证码不能为空", registerToast(v, R.id.editTelephone, NEW_PHONE));
		assertEquals("用户名不能为空", registerToast(v, R.id.editPhoneVeriCode, "123456"));
		assertEquals("用户密码不能为空", registerToast(v, R.id.editName, "新用户"));
		assertEquals("用户密吗为6位或以上", registerToast(v, R.id.editPassword, "12345"));
		assertEquals("需要勾选同意条款", registerToast(v, R.id.editPassword, "123456"));
		// No field mistake lets a sign-up request reach the server.
		assertFalse(server.calls().contains("user/signup"));
	}

	// Job 3: reset a forgotten password with the SMS code, then log in with the new one
	@Test
	public void resetsThePasswordAndLogsInWithIt() {
		LoginActivity login = openLogin(startMain());
		// The phone typed on the login screen is expected to carry over to the reset screen, as
		// checked just after.
		type(login, R.id.editName, PHONE);
		click(login.findViewById(R.id.forgetPassword));
		ForgetPasswordActivity forget = (ForgetPasswordActivity) next(login);
		assertEquals(PHONE, ((EditText) forget.findViewById(R.id.editTelephone)).getText().toString());
		click(forget.findViewById(R.id.buttonGetPhoneVeriCode));
		type(forget, R.id.editPhoneVeriCode, server.lastCode(PHONE));
		type(forget, R.id.editPassword, "abcdef");
		click(forget.findViewById(R.id.buttonConfirm));
		assertEquals("修改成功，请重新登录！", lastToast());
		assertTrue(forget.isFinishing());

		// The old password is refused once the reset has gone through.
		login(login, PHONE, PASSWORD);
		assertEquals("用户名或密码错误", lastToast());
		login(login, PHONE, "abcdef");
		assertEquals("10001", AppUtil.getParam("LoginUID", ""));
		assertTrue(login.isFinishing());
	}

	// Job 3, mistakes: phone, code length and password length
	@Test
	public void resetChecksTheFields() {
		LoginActivity login = openLogin(startMain());
		click(login.findViewById(R.id.forgetPassword));
		ForgetPasswordActivity forget = (ForgetPasswordActivity) next(login);
		click(forget.findViewById(R.id.buttonGetPhoneVeriCode));
		assertEquals("手机号码不能为空", lastToast());
		// Each row is phone, code, new password and expected toast; each row types all three
		// fields over the previous row's values.
		String[][] cases = { { "1380000", "123456", "abcdef", "手机号不能为空或手机号码格式不正确" },
				{ PHONE, "12345", "abcdef", "验证码需要6位" }, { PHONE, "123456", "abcde", "密码需要6位" } };
		for (String[] c : cases) {
			type(forget, R.id.editTelephone, c[0]);
			type(forget, R.id.editPhoneVeriCode, c[1]);
			type(forget, R.id.editPassword, c[2]);
			click(forget.findViewById(R.id.buttonConfirm));
			assertEquals(c[3], lastToast());
		}
		// No field mistake lets a reset request reach the server.
		assertFalse(server.calls().contains("user/resetPasswd"));
	}

	// Job 4: log out from the settings; login values, cart and menus are cleared, the login screen opens
	@Test
	public void logsOutAndClearsTheCart() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		ListView home = (ListView) fragment(HomeFragment.class).getView().findViewById(R.id.listView);
		// Header count plus 1 is the second data row, which opens the menu of machine A001.
		tapRow(home, home.getHeaderViewsCount() + 1);
		ListView menu = (ListView) fragment(SingleVmMenuFragment.class).getView().findViewById(R.id.listView);
		View row = menu.getAdapter().getView(0, null, menu);
		// Adds the first menu item, giving one item in the cart before logging out.
		row.findViewById(R.id.add).performClick();
		settle();
		assertEquals(1, CartManager.getInstance().getTotalOrderCount());
		assertEquals("A001", MenuManager.getInstance().getCurrentMachineModel().innerCode);

		SettingFragment settings = openSettings(main);
		click(settings.getView().findViewById(R.id.logout));
		assertEquals("", AppUtil.getParam("LoginUID", ""));
		assertEquals("", AppUtil.getParam("LoginPW", ""));
		assertEquals("", AppUtil.getParam("LoginPHONE", ""));
		assertEquals(0, CartManager.getInstance().getTotalOrderCount());
		// Logging out also clears the current machine and the user's machine list.
		assertEquals(null, MenuManager.getInstance().getCurrentMachineModel());
		assertEquals(0, MenuManager.getInstance().getMyVm().size());
		// The main screen goes back to its first tab.
		assertEquals(0, main.tabHost.getCurrentTab());
		// The next activity that main started must be the login screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	// Jobs 5 and 6: the anonymous-gift switch follows the server; about us and the agreement load from DT_PATH
	@Test
	public void settingsSwitchAndPages() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		SettingFragment settings = openSettings(main);
		View v = settings.getView();
		assertTrue(texts(v).contains("设置"));
		ToggleButton toggle = (ToggleButton) v.findViewById(R.id.check_box);
		// The seeded user starts with anonymous gifts off.
		assertFalse(toggle.isChecked());
		click(toggle);
		// Each toggle tap is sent to the server and stored locally, checked in both places.
		assertEquals("1", server.user(PHONE).getString("accept_anonymous"));
		assertEquals("1", AppUtil.getParam("AnonymousGift", ""));
		click(toggle);
		assertEquals("0", server.user(PHONE).getString("accept_anonymous"));
		assertEquals("0", AppUtil.getParam("AnonymousGift", ""));

		// rows and pages line up by index: each row's title text and page file name.
		int[] rows = { R.id.aboutus, R.id.agree };
		String[][] pages = { { "关于我们", "about.html" }, { "用户协议条款", "agree.html" } };
		for (int i = 0; i < rows.length; i++) {
			click(v.findViewById(rows[i]));
			View web = fragment(FmWebViewFragment.class).getView();
			assertTrue(texts(web).contains(pages[i][0]));
			// The page URL is the server URL plus the file name, since the test base points
			// DT_PATH at the server.
			assertEquals(server.url() + pages[i][1], shadowOf((WebView) web.findViewById(R.id.webkit)).getLastLoadedUrl());
			// Goes back so the next row is tapped on the settings screen.
			click(web.findViewById(R.id.titleBackButton));
		}
	}

	// Job 7: the avatar on 我的鲜食 opens the profile
	@Test
	public void showsTheProfile() {
		loginAs(PHONE, PASSWORD);
		MainActivity main = startMain();
		click(openMine(main).findViewById(R.id.headProtrait));
		String shown = texts(fragment(FmFragmentPersonInfo.class).getView());
		// texts() joins visible texts in view tree order with single spaces, so this fixes both
		// the labels and the seeded profile values and their order.
		assertEquals("返回 个人信息 头像 昵称 小鲜 手机号 13800000000 性别 男 年龄 28 生日 5月20日 口味 清淡 地址 北京", shown);
	}
}
