/*
 * Stand-in for the app's backend (BaseUtil.BASE_PATH, DT_PATH, TRACKING_PATH; also the pages of
 * RETURN_URL and titleUrl and every image URL it hands out), which cannot be reached here.
 * A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver + fastjson) serving every endpoint
 * the app calls, with in-memory state seeded from stubs/server/seed.json. Test code only.
 */
package cn.dt.app.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class ApiServer {

	/** 一个接口：参数 + 当前用户（公开接口可为 null）→ 响应 */
	private interface Api {
		JSONObject call(Map<String, String> p, JSONObject user);
	}

	private static final String DEFAULT_KEY = md5(md5("123456"));
	private static final int LIFE_TIME = 900;// 未支付订单保留秒数
	private static final String[] PAY_NAMES = {"", "余额支付", "支付宝", "微信支付", "银联支付"};
	private static final String[] PRICE_KEYS = {"", "YE_PRICE", "APP_ZFB_PRICE", "APP_WX_PRICE", "APP_YL_PRICE"};

	private HttpServer http;
	private String base;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Api> routes = new HashMap<>();
	private final Set<String> open = new HashSet<>();// 未登录也可调用的接口

	private JSONObject seed;
	private final Map<String, JSONObject> users = new LinkedHashMap<>();// 手机号 → 用户
	private final Map<String, JSONObject> usersById = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>();// 手机号 → 未用的短信验证码
	private final Map<String, String> sent = new HashMap<>();// 手机号 → 最近发出的验证码
	private final Map<String, JSONObject> machines = new LinkedHashMap<>();
	private final Map<String, JSONObject> products = new LinkedHashMap<>();
	private final Map<String, TreeMap<String, JSONObject>> menus = new HashMap<>();// 机器 → 日期 → {title, stock}
	private final Map<String, JSONObject> giftCards = new HashMap<>();
	private final Map<Integer, JSONObject> parents = new LinkedHashMap<>();// 主订单与充值单
	private final Map<Integer, JSONObject> children = new LinkedHashMap<>();// 子订单，一份餐一条
	private final List<JSONObject> coupons = new ArrayList<>();
	private final List<JSONObject> messages = new ArrayList<>();
	private final List<JSONObject> bills = new ArrayList<>();
	private final List<JSONObject> records = new ArrayList<>();// 反馈、申请、发票、评价、设备
	private final Set<String> praises = new HashSet<>();
	private final List<String> calls = new ArrayList<>();// 收到的接口请求，按顺序
	private int nextUser = 10001, nextOrder = 1001, nextCoupon = 101, nextMessage = 1, nextBill = 1;

	// ---------------------------------------------------------------- 对测试公开的方法

	/** 在 127.0.0.1 的空闲端口启动；种子文件为 stubs/server/seed.json（相对工作目录），可用系统属性 apiserver.seed 指定 */
	public static ApiServer start() {
		try {
			ApiServer s = new ApiServer();
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			s.base = "http://127.0.0.1:" + s.http.getAddress().getPort() + "/";
			String file = System.getProperty("apiserver.seed", "stubs/server/seed.json");
			s.load(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
			s.routes();
			s.http.createContext("/", s::serve);
			s.http.start();
			System.out.println("[ApiServer] listening on " + s.base);
			return s;
		} catch (Exception e) {
			throw new RuntimeException("ApiServer start failed", e);
		}
	}

	/** "http://127.0.0.1:PORT/" */
	public String url() {
		return base;
	}

	public void stop() {
		http.stop(0);
	}

	/** 到目前为止收到的接口请求路径，如 "user/login" */
	public synchronized List<String> calls() {
		return new ArrayList<>(calls);
	}

	/** 最近一次发给该手机号的验证码 */
	public synchronized String lastCode(String mobile) {
		return sent.get(mobile);
	}

	/** 用户当前状态的副本（user_id、money、vms、accept_* …），没有则 null */
	public synchronized JSONObject user(String mobile) {
		JSONObject u = users.get(mobile);
		return u == null ? null : JSON.parseObject(u.toJSONString());
	}

	// ---------------------------------------------------------------- 种子

	private void load(String text) {
		seed = JSON.parseObject(text.replace("{base}", base), Feature.OrderedField);
		for (Object o : seed.getJSONArray("machines")) {
			JSONObject m = (JSONObject) o;
			machines.put(m.getString("inner_code"), m);
		}
		for (Object o : seed.getJSONArray("products")) {
			JSONObject m = (JSONObject) o;
			products.put(m.getString("MDSE_ID"), m);
		}
		for (Object o : seed.getJSONArray("menus")) {
			JSONObject m = (JSONObject) o;
			String date = day(m.getIntValue("day"));
			for (Object code : m.getJSONArray("machines")) {
				JSONObject entry = new JSONObject(true);
				entry.put("title", m.getString("title"));
				entry.put("stock", JSON.parseObject(m.getJSONObject("stock").toJSONString(), Feature.OrderedField));
				menus.computeIfAbsent((String) code, k -> new TreeMap<>()).put(date, entry);
			}
		}
		for (Object o : seed.getJSONArray("gift_cards")) {
			JSONObject g = (JSONObject) o;
			g.put("used_by", "");
			giftCards.put(g.getString("card_serial"), g);
		}
		for (Object o : seed.getJSONArray("users")) {
			JSONObject u = (JSONObject) o;
			JSONObject user = newUser(u.getString("username"), md5(md5(u.getString("password"))), u.getString("nickname"));
			for (String k : new String[]{"flavor", "bmonth", "bday", "age", "sex", "location"}) {
				user.put(k, u.getString(k));
			}
			user.put("money", u.getLongValue("money"));
			for (Object v : u.getJSONArray("vms")) {
				JSONObject vm = (JSONObject) v;
				addVm(user, vm.getString("inner_code"), vm.getString("vmtype"));
			}
		}
	}

	private JSONObject newUser(String mobile, String pass, String nickname) {
		JSONObject u = new JSONObject(true);
		u.put("user_id", nextUser++);
		u.put("username", mobile);
		u.put("password", pass);
		u.put("nickname", nickname == null ? "" : nickname);
		u.put("avatar", base + "img/avatar_default.png");
		for (String k : new String[]{"flavor", "bmonth", "bday", "age", "sex", "location"}) {
			u.put(k, "");
		}
		u.put("isReward", "0");
		u.put("money", 0L);
		u.put("accept_anonymous", "1");
		u.put("accept_message", "1");
		u.put("first_week", "0");
		u.put("vms", new JSONArray());
		users.put(mobile, u);
		usersById.put(u.getString("user_id"), u);
		for (Object t : seed.getJSONArray("new_user_coupons")) {
			giveCoupon(u, (JSONObject) t);
		}
		message(u, 8, "欢迎加入！新用户优惠券已放入您的账户。");
		return u;
	}

	// ---------------------------------------------------------------- HTTP

	private void routes() {
		// 账户
		route("sms/sendAuthCode", true, this::sendAuthCode);
		route("user/signup", true, this::signup);
		route("user/login", true, this::login);
		route("user/resetPasswd", true, this::resetPasswd);
		route("user/modifyToken", true, this::modifyToken);
		route("user/versionCheck", true, this::versionCheck);
		route("usercenter/info", false, this::info);
		route("user/setSwitch", false, this::setSwitch);
		route("user/feedback", false, (p, u) -> record("feedback", p, u, "content", "请填写反馈内容"));
		route("user/applyVm", false, (p, u) -> record("applyVm", p, u, "Company", "请填写公司名称"));
		// 贩售机
		route("vm/nearby", true, this::nearby);
		route("vm/search", true, this::search);
		route("user/myVm", false, this::myVm);
		route("user/addActiveVm", false, this::addActiveVm);
		route("user/addUserVm", false, this::addUserVm);
		route("user/deleteUserVm", false, this::deleteUserVm);
		// 菜单
		route("vm/menus", true, this::menus);
		route("vm/menus_v2", true, this::menus);
		route("vm/menu", true, this::menu);
		route("vm/getMenuDateFromVm", true, this::menuDates);
		route("usercenter/praise", true, this::praise);
		// 内容
		route("activity/indexRecommend", true, this::indexRecommend);
		route("activity/acList", true, (p, u) -> page(list(seed.getJSONArray("articles")), p));
		route("xianshi/newsList", true, (p, u) -> page(list(seed.getJSONArray("news")), p));
		route("user/battleFirstWeekFood", false, this::firstWeekFood);
		route("user/getNotifyNums", false, this::notifyNums);
		route("user/messageList", false, (p, u) -> page(reversed(owned(messages, u)), p));
		// 优惠券
		route("coupon/couponList", true, this::couponList);
		// 订单
		route("order/addOrder", false, this::addOrder);
		route("order/rePayOrder", false, this::rePayOrder);
		route("order/cancelOrder", false, this::cancelOrder);
		route("order/withdraw", false, this::withdraw);
		route("order/ship", false, this::ship);
		route("user/mergeCode", false, this::mergeCode);
		route("user/gift", false, this::gift);
		route("user/evaluate", false, this::evaluate);
		route("usercenter/orderList", false, this::orderList);
		route("usercenter/unpaidOrderList", false, (p, u) -> page(grouped(u, "unpaid"), p));
		route("usercenter/paiedOrderList", false, (p, u) -> page(grouped(u, "paid"), p));
		route("usercenter/canceledOrderList", false, (p, u) -> page(grouped(u, "cancelled", "timeout"), p));
		route("usercenter/refundOrderList", false, this::refundOrderList);
		route("usercenter/orderHistoryList", false, (p, u) -> page(childRows(u, null), p));
		route("usercenter/childOrderList", false, this::childOrderList);
		// 余额与发票
		route("usercenter/moneyInfo", false, (p, u) -> ok(obj("money", u.getLongValue("money"))));
		route("order/recharge", false, this::recharge);
		route("user/exchange", false, this::exchange);
		route("user/moneyBillList", false, (p, u) -> page(reversed(owned(bills, u)), p));
		route("usercenter/availableInvoice", false, this::availableInvoice);
		route("user/applyInvoice", false, this::applyInvoice);
	}

	private void route(String path, boolean isOpen, Api api) {
		routes.put(path, api);
		if (isOpen) {
			open.add(path);
		}
	}

	private void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			if (path.startsWith("interface/") && routes.containsKey(path.substring(10))) {
				path = path.substring(10);
			}
			Api api = routes.get(path);
			if (api == null) {
				servePage(ex, path);
				return;
			}
			Map<String, String> p = new HashMap<>();
			parse(ex.getRequestURI().getRawQuery(), p);
			parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
			JSONObject res;
			synchronized (this) {
				res = dispatch(path, api, p);
			}
			send(ex, 200, "application/json;charset=UTF-8", res.toJSONString().getBytes(StandardCharsets.UTF_8));
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				send(ex, 200, "application/json;charset=UTF-8",
						err(500, "服务器错误：" + e).toJSONString().getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		}
	}

	private JSONObject dispatch(String path, Api api, Map<String, String> p) {
		housekeeping();
		calls.add(path);
		JSONObject user = usersById.get(p.get("u"));
		checkSign(path, p, user);
		if (user == null && !open.contains(path)) {
			return err(401, "登录已失效，请重新登录");
		}
		return api.call(p, user);
	}

	/** 日志：签名与客户端算法（BaseUtil.getSign / getSignNo）不符时打印一行，不拒绝请求 */
	private void checkSign(String path, Map<String, String> p, JSONObject user) {
		String sign = p.get("sign");
		if (sign == null) {
			return;
		}
		if (path.startsWith("sms/") || path.equals("user/login") || path.equals("user/signup") || path.equals("user/resetPasswd")) {
			long ts = parseLong(p.get("timestamp"));
			long cc1 = ts % 1000;
			if (!sign.equals(md5(md5("" + (cc1 != 0 ? (ts + ts % 100) / cc1 : 0))))) {
				System.out.println("[ApiServer] sign mismatch on " + path);
			}
			return;
		}
		List<String> parts = new ArrayList<>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!Arrays.asList("sign", "u", "v", "timestamp").contains(e.getKey())) {
				parts.add(e.getKey() + e.getValue());
			}
		}
		String[] arr = parts.toArray(new String[0]);
		Arrays.sort(arr);
		String joined = String.join("", arr);
		for (String k : user != null ? new String[]{user.getString("password")} : new String[]{DEFAULT_KEY, ""}) {
			if (md5(k + joined + k).toUpperCase().equals(sign)) {
				return;
			}
		}
		System.out.println("[ApiServer] sign mismatch on " + path + " " + joined);
	}

	private static byte[] png(String path) throws Exception {
		BufferedImage img = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xFFFF) / 65536f, 0.35f, 0.95f);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void parse(String s, Map<String, String> p) throws Exception {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
			if (!k.isEmpty()) {
				p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		}
	}

	/** 网页与图片（GET）：种子里的 pages，任何图片路径都给一张小 PNG（不透明，颜色随路径变，图片区域看得出内容） */
	private void servePage(HttpExchange ex, String path) throws Exception {
		String lower = path.toLowerCase();
		if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif")) {
			// Any path ending in .png, .jpg, .jpeg or .gif gets a generated 64x40 single-colour
			// PNG labelled image/png, whatever the extension says. The hue comes from the low 16
			// bits of the path's hashCode, so the same path always gets the same colour.
			send(ex, 200, "image/png", png(path));
			return;
		}
		JSONArray pg = seed.getJSONObject("pages").getJSONArray(path);
		if (pg == null) {
			send(ex, 404, "text/html;charset=UTF-8", "<html><body>404</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + pg.getString(0) + "</title></head><body><h3>" + pg.getString(0) + "</h3><p>" + pg.getString(1)
				+ "</p></body></html>";
		send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- 账户

	private JSONObject sendAuthCode(Map<String, String> p, JSONObject u) {
		String mobile = p.getOrDefault("mobileno", "");
		if (!mobile.matches("1\\d{10}")) {
			return err(400, "手机号格式不正确");
		}
		// No text message is sent here. The code is kept in memory and printed to standard output,
		// and tests read it back through lastCode. A new request for the same number replaces any
		// unused code, and takeCode removes a code once it matches.
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(mobile, code);
		sent.put(mobile, code);
		System.out.println("[ApiServer] SMS to " + mobile + ": 验证码 " + code);
		return ok(null);
	}

	private boolean takeCode(Map<String, String> p) {
		String code = codes.get(p.getOrDefault("mobileno", ""));
		if (code == null || !code.equals(p.get("vcode"))) {
			return false;
		}
		codes.remove(p.get("mobileno"));
		return true;
	}

	private JSONObject signup(Map<String, String> p, JSONObject u) {
		String mobile = p.getOrDefault("mobileno", "");
		if (users.containsKey(mobile)) {
			return err(400, "该手机号已注册");
		}
		if (p.getOrDefault("password", "").isEmpty()) {
			return err(400, "请填写密码");
		}
		if (!takeCode(p)) {
			return err(400, "验证码错误");
		}
		JSONObject user = newUser(mobile, p.get("password").toLowerCase(), p.get("nickname"));
		for (String k : new String[]{"flavor", "bmonth", "bday"}) {
			user.put(k, p.getOrDefault(k, ""));
		}
		return ok(obj("user_id", user.getIntValue("user_id")));
	}

	private JSONObject login(Map<String, String> p, JSONObject u) {
		JSONObject user = users.get(p.getOrDefault("username", ""));
		if (user == null || !user.getString("password").equalsIgnoreCase(p.getOrDefault("userpass", ""))) {
			return err(400, "用户名或密码错误");
		}
		JSONObject d = obj("user_id", user.getIntValue("user_id"));
		for (String k : new String[]{"username", "nickname", "flavor", "bmonth", "bday"}) {
			d.put(k, user.getString(k));
		}
		return ok(d);
	}

	private JSONObject resetPasswd(Map<String, String> p, JSONObject u) {
		JSONObject user = users.get(p.getOrDefault("mobileno", ""));
		if (user == null) {
			return err(400, "该手机号尚未注册");
		}
		if (p.getOrDefault("password", "").isEmpty()) {
			return err(400, "请填写新密码");
		}
		if (!takeCode(p)) {
			return err(400, "验证码错误");
		}
		user.put("password", p.get("password").toLowerCase());
		return ok(null);
	}

	private JSONObject modifyToken(Map<String, String> p, JSONObject u) {
		JSONObject d = obj("type", "device");
		for (String k : new String[]{"token", "mac", "registration_id", "x", "y"}) {
			d.put(k, p.getOrDefault(k, ""));
		}
		d.put("user_id", u == null ? "" : u.getString("user_id"));
		records.removeIf(r -> "device".equals(r.getString("type")) && r.getString("mac").equals(d.getString("mac")));
		records.add(d);
		return ok(null);
	}

	private JSONObject versionCheck(Map<String, String> p, JSONObject u) {
		JSONObject v = seed.getJSONObject("version");
		if (compareVersion(p.getOrDefault("v", ""), v.getString("latest")) < 0) {
			return ok(obj("version", v.getString("latest"), "url", v.getString("url")));
		}
		return err(201, "当前已是最新版本");
	}

	private static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long c = (i < x.length ? parseLong(x[i]) : 0) - (i < y.length ? parseLong(y[i]) : 0);
			if (c != 0) {
				return c < 0 ? -1 : 1;
			}
		}
		return 0;
	}

	private JSONObject info(Map<String, String> p, JSONObject u) {
		JSONObject d = new JSONObject(true);
		for (String k : new String[]{"nickname", "avatar", "username", "flavor", "bmonth", "bday", "age", "location", "sex",
				"isReward", "accept_anonymous", "accept_message"}) {
			d.put(k, u.getString(k));
		}
		return ok(d);
	}

	private JSONObject setSwitch(Map<String, String> p, JSONObject u) {
		for (String k : new String[]{"accept_anonymous", "accept_message"}) {
			if (p.containsKey(k)) {
				if (!p.get(k).matches("[01]")) {
					return err(400, "参数错误");
				}
				u.put(k, p.get(k));
			}
		}
		return ok(null);
	}

	/** 反馈、申请贩售机：存下全部参数 */
	private JSONObject record(String type, Map<String, String> p, JSONObject u, String required, String msg) {
		if (p.getOrDefault(required, "").trim().isEmpty()) {
			return err(400, msg);
		}
		JSONObject r = new JSONObject(true);
		r.putAll(p);
		r.put("type", type);
		r.put("user_id", u.getString("user_id"));
		r.put("created", now());
		records.add(r);
		return ok(null);
	}

	// ---------------------------------------------------------------- 贩售机

	/** 机器对象：搜索形状（大写键）与“我的贩售机”形状（小写键）都有 */
	private JSONObject vmRow(JSONObject m, Map<String, String> p, JSONObject u) {
		double x = parseDouble(p.get("x")), y = parseDouble(p.get("y"));
		String dist = x == 0 && y == 0 ? "0" : String.valueOf(distance(x, y, m.getDoubleValue("x"), m.getDoubleValue("y")));
		JSONObject mine = u == null ? null : findVm(u, m.getString("inner_code"));
		String vmtype = mine == null ? "0" : mine.getString("vmtype");
		String[][] keys = {{"INNER_CODE", "inner_code"}, {"NODE_NAME", "name"}, {"NODE_ADDRESS", "address"}, {"X", "x"}, {"Y", "y"},
				{"VT_ID", "vt_id"}};
		JSONObject r = new JSONObject(true);
		for (String[] k : keys) {
			r.put(k[0], m.getString(k[1]));
		}
		r.put("DISTANCE", dist);
		r.put("status", mine == null ? "0" : "1".equals(vmtype) ? "1" : "2");
		for (String[] k : keys) {
			r.put(k[1], m.getString(k[1]));
		}
		r.put("distance", dist);
		r.put("vmtype", vmtype);
		r.put("created", mine == null ? "" : mine.getString("created"));
		return r;
	}

	private static int distance(double x1, double y1, double x2, double y2) {
		double la1 = Math.toRadians(y1), la2 = Math.toRadians(y2);
		double a = Math.pow(Math.sin((la2 - la1) / 2), 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(x2 - x1) / 2), 2);
		return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
	}

	private JSONObject vms(List<JSONObject> rows) {
		rows.sort(Comparator.comparingInt(r -> r.getIntValue("DISTANCE")));
		return ok(obj("vms", rows));
	}

	private JSONObject nearby(Map<String, String> p, JSONObject u) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject m : machines.values()) {
			JSONObject r = vmRow(m, p, u);
			if (r.getIntValue("DISTANCE") <= 20000 && p.containsKey("x")) {
				rows.add(r);
			}
		}
		return vms(rows);
	}

	private JSONObject search(Map<String, String> p, JSONObject u) {
		String key = p.getOrDefault("location", "").trim();
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject m : machines.values()) {
			if (m.getString("name").contains(key) || m.getString("address").contains(key)
					|| m.getString("inner_code").equalsIgnoreCase(key)) {
				rows.add(vmRow(m, p, u));
			}
		}
		return vms(rows);
	}

	private JSONObject findVm(JSONObject u, String code) {
		for (Object o : u.getJSONArray("vms")) {
			if (((JSONObject) o).getString("inner_code").equals(code)) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	/** 加入或更新用户的机器；vmtype "1" 为常用（只有一台），"-1" 为移除 */
	private void addVm(JSONObject u, String code, String vmtype) {
		JSONArray list = u.getJSONArray("vms");
		JSONObject vm = findVm(u, code);
		if ("-1".equals(vmtype)) {
			list.remove(vm);
			return;
		}
		if ("1".equals(vmtype)) {
			for (Object o : list) {
				((JSONObject) o).put("vmtype", "0");
			}
		}
		if (vm == null) {
			list.add(vm = obj("inner_code", code, "created", now()));
		}
		vm.put("vmtype", "1".equals(vmtype) ? "1" : "0");
	}

	private JSONObject myVm(Map<String, String> p, JSONObject u) {
		List<JSONObject> rows = new ArrayList<>();
		for (Object o : u.getJSONArray("vms")) {
			JSONObject vm = (JSONObject) o;
			JSONObject r = vmRow(machines.get(vm.getString("inner_code")), p, u);
			if ("1".equals(vm.getString("vmtype"))) {
				rows.add(0, r);
			} else {
				rows.add(rows.isEmpty() || !"1".equals(rows.get(0).getString("vmtype")) ? 0 : 1, r);
			}
		}
		if (rows.isEmpty()) {
			return err(400, "请先设置贩售机");
		}
		return ok(obj("vm", rows));
	}

	private JSONObject addActiveVm(Map<String, String> p, JSONObject u) {
		String text = p.getOrDefault("inner_codes", "").trim();
		JSONArray list = new JSONArray();
		if (text.startsWith("{")) {
			list = JSON.parseObject(text).getJSONArray("inner_codes");
		} else if (!text.isEmpty()) {
			list.add(obj("inner_code", text, "vmtype", "1"));
		}
		if (list == null || list.isEmpty()) {
			return err(400, "请选择贩售机");
		}
		for (Object o : list) {
			if (!machines.containsKey(((JSONObject) o).getString("inner_code"))) {
				return err(400, "贩售机不存在");
			}
		}
		for (Object o : list) {
			JSONObject e = (JSONObject) o;
			addVm(u, e.getString("inner_code"), e.getString("vmtype"));
		}
		return ok(null);
	}

	private JSONObject addUserVm(Map<String, String> p, JSONObject u) {
		String code = p.getOrDefault("inner_code", "");
		if (!machines.containsKey(code)) {
			return err(400, "贩售机不存在");
		}
		if (findVm(u, code) == null) {
			addVm(u, code, u.getJSONArray("vms").isEmpty() ? "1" : "0");
		}
		return ok(null);
	}

	private JSONObject deleteUserVm(Map<String, String> p, JSONObject u) {
		JSONObject vm = findVm(u, p.getOrDefault("inner_code", ""));
		if (vm == null) {
			return err(400, "该贩售机不在您的列表中");
		}
		JSONArray list = u.getJSONArray("vms");
		list.remove(vm);
		if ("1".equals(vm.getString("vmtype")) && !list.isEmpty()) {
			list.getJSONObject(list.size() - 1).put("vmtype", "1");
		}
		return ok(null);
	}

	// ---------------------------------------------------------------- 菜单

	/** 菜单项：商品字段 + 日期、主题、库存、点赞 */
	private JSONObject menuItem(String code, String date, String mdse, JSONObject u, Map<String, String> p) {
		JSONObject menu = menus.get(code).get(date);
		JSONObject r = new JSONObject(true);
		r.putAll(products.get(mdse));
		r.put("VALID_DATE", date);
		r.put("VALID_DATE1", date);
		r.put("menu_date", date);
		r.put("DAY_TITLE", menu.getString("title"));
		r.put("SURPLUS_SUM", menu.getJSONObject("stock").getString(mdse));
		int n = 0;
		for (String k : praises) {
			n += k.endsWith("#" + mdse) ? 1 : 0;
		}
		r.put("PRAISE_NUM", String.valueOf(n));
		r.put("HAS_PRAISED_NUMS", praises.contains(praiser(p, u) + "#" + mdse) ? 1 : 0);
		return r;
	}

	/** 今天及以后有菜单的日期 */
	private List<String> dates(String code) {
		TreeMap<String, JSONObject> m = menus.get(code);
		return m == null ? new ArrayList<>() : new ArrayList<>(m.tailMap(today(), true).keySet());
	}

	private JSONObject menus(Map<String, String> p, JSONObject u) {
		String code = p.getOrDefault("inner_code", "");
		List<String> want = dates(code);
		if ("1".equals(p.get("from_today"))) {
			want.retainAll(Arrays.asList(today()));
		} else if (p.containsKey("menu_date")) {
			want.retainAll(Arrays.asList(left(p.get("menu_date"), 10)));
		}
		JSONArray all = new JSONArray();
		for (String date : want) {
			JSONArray items = new JSONArray();
			for (String mdse : menus.get(code).get(date).getJSONObject("stock").keySet()) {
				items.add(menuItem(code, date, mdse, u, p));
			}
			all.add(items);
		}
		if (all.isEmpty()) {
			return err(400, "该贩售机暂未配餐");
		}
		return ok(obj("menus", all));
	}

	private JSONObject menu(Map<String, String> p, JSONObject u) {
		String code = p.getOrDefault("inner_code", ""), mdse = p.getOrDefault("mdse_id", "");
		JSONArray items = new JSONArray();
		for (String date : dates(code)) {
			if (menus.get(code).get(date).getJSONObject("stock").containsKey(mdse)) {
				items.add(menuItem(code, date, mdse, u, p));
			}
		}
		if (items.isEmpty()) {
			return err(400, "该贩售机暂无此餐品");
		}
		return ok(obj("menu", items));
	}

	private JSONObject menuDates(Map<String, String> p, JSONObject u) {
		List<String> ds = dates(p.getOrDefault("inner_code", ""));
		JSONArray list = new JSONArray();
		for (String d : ds) {
			list.add(obj("menu_date", d, "is_today", d.equals(today()) ? "yes" : "no"));
		}
		return ok(obj("menuDate", list));
	}

	private static String praiser(Map<String, String> p, JSONObject u) {
		return u != null ? u.getString("user_id") : "mac:" + p.getOrDefault("mac", "");
	}

	private JSONObject praise(Map<String, String> p, JSONObject u) {
		String mdse = p.getOrDefault("mdse_id", "");
		if (!products.containsKey(mdse)) {
			return err(400, "餐品不存在");
		}
		if (!praises.add(praiser(p, u) + "#" + mdse)) {
			return err(500, "您已经赞过了");
		}
		return ok(null);
	}

	// ---------------------------------------------------------------- 内容

	private JSONObject indexRecommend(Map<String, String> p, JSONObject u) {
		JSONArray body = new JSONArray();
		for (Object o : seed.getJSONArray("recommend")) {
			JSONObject r = JSON.parseObject(((JSONObject) o).toJSONString(), Feature.OrderedField);
			JSONObject m = machines.get(r.getString("inner_code"));
			if (m != null) {
				r.put("node_name", m.getString("name"));
				r.put("node_address", m.getString("address"));
			}
			body.add(r);
		}
		return ok(obj("head", seed.getJSONArray("banners"), "body", body));
	}

	private JSONObject firstWeekFood(Map<String, String> p, JSONObject u) {
		if ("1".equals(u.getString("first_week"))) {
			return ok(obj("result", 0));
		}
		u.put("first_week", "1");
		giveCoupon(u, seed.getJSONObject("first_week_coupon"));
		giveCoupon(u, seed.getJSONObject("first_week_coupon"));
		return ok(obj("result", 2));
	}

	private JSONObject notifyNums(Map<String, String> p, JSONObject u) {
		int coupon = 0, news = 0, order = 0, unEvaluated = 0, unpaid = 0;
		for (JSONObject c : usableCoupons(u, null)) {
			coupon += c.getIntValue("coupon_id") > parseLong(p.get("max_coupon_id")) ? 1 : 0;
		}
		for (JSONObject m : owned(messages, u)) {
			news += m.getIntValue("id") > parseLong(p.get("max_news_id")) ? 1 : 0;
		}
		for (JSONObject c : childRows(u, "4")) {
			order += c.getIntValue("order_id") > parseLong(p.get("max_order_id")) ? 1 : 0;
		}
		for (JSONObject c : childRows(u, "7")) {
			unEvaluated += c.getIntValue("order_id") > parseLong(p.get("max_comment_order_id")) ? 1 : 0;
		}
		unpaid = grouped(u, "unpaid").size();
		return ok(obj("coupon_nums", "" + coupon, "news_nums", "" + news, "order_nums", "" + order,
				"unEvaluated_nums", "" + unEvaluated, "unpaied_order_nums", "" + unpaid));
	}

	private void message(JSONObject u, int type, String content) {
		messages.add(obj("id", nextMessage++, "owner", u.getIntValue("user_id"), "type", "" + type, "content", content,
				"send_time", now()));
	}

	// ---------------------------------------------------------------- 优惠券

	private void giveCoupon(JSONObject u, JSONObject t) {
		JSONObject c = new JSONObject(true);
		c.put("coupon_id", nextCoupon++);
		c.put("owner", u.getIntValue("user_id"));
		c.put("name", t.getString("name"));
		c.put("money", t.getString("money"));
		c.put("start_time", today() + " 00:00:00");
		c.put("end_time", day(t.getIntValue("days")) + " 23:59:59");
		c.put("channel", t.getString("channel"));
		c.put("inner_code", t.getString("inner_code"));
		c.put("created", now());
		c.put("used", "0");
		coupons.add(c);
	}

	/** 未用、在有效期内、（给了机器时）该机器可用的优惠券，新的在前 */
	private List<JSONObject> usableCoupons(JSONObject u, String code) {
		List<JSONObject> list = new ArrayList<>();
		String now = now();
		for (JSONObject c : reversed(owned(coupons, u))) {
			if ("0".equals(c.getString("used")) && now.compareTo(c.getString("start_time")) >= 0
					&& now.compareTo(c.getString("end_time")) <= 0
					&& (code == null || code.isEmpty() || c.getString("inner_code").isEmpty() || c.getString("inner_code").equals(code))) {
				list.add(c);
			}
		}
		return list;
	}

	private JSONObject couponList(Map<String, String> p, JSONObject u) {
		if (u == null) {// 未登录的购物车也会来取优惠券
			return page(new ArrayList<>(), p);
		}
		return page(usableCoupons(u, p.get("inner_code")), p);
	}

	// ---------------------------------------------------------------- 订单

	private JSONObject addOrder(Map<String, String> p, JSONObject u) {
		String code = p.getOrDefault("inner_code", ""), payType = p.getOrDefault("pay_type", "");
		JSONObject m = machines.get(code);
		if (m == null) {
			return err(400, "贩售机不存在");
		}
		if (!payType.matches("[1-4]")) {
			return err(400, "请选择支付方式");
		}
		JSONArray menu;
		try {
			menu = JSON.parseObject(p.get("menu")).getJSONArray("menu");
		} catch (Exception e) {
			menu = null;
		}
		if (menu == null || menu.isEmpty()) {
			return err(400, "购物车是空的");
		}
		// 逐项检查日期和库存，按数量拆成一份一条
		List<String[]> units = new ArrayList<>();// {date, mdse}
		Map<String, Integer> need = new HashMap<>();
		for (Object o : menu) {
			JSONObject e = (JSONObject) o;
			String date = left(e.getString("menu_date").replace("today", "").replace("prebuy", ""), 10);
			String mdse = e.getString("mdse_id");
			int nums = e.getIntValue("nums");
			JSONObject day = menus.getOrDefault(code, new TreeMap<>()).get(date);
			if (day == null || !day.getJSONObject("stock").containsKey(mdse) || date.compareTo(today()) < 0) {
				return err(400, "餐品已下架，请刷新菜单");
			}
			if ("1".equals(p.get("from_today")) && !date.equals(today())) {
				return err(400, "当日购只能购买今天的餐品");
			}
			int n = need.merge(date + "#" + mdse, nums, Integer::sum);
			if (nums <= 0 || day.getJSONObject("stock").getIntValue(mdse) < n) {
				return err(400, products.get(mdse).getString("MDSE_NAME") + " 库存不足");
			}
			for (int i = 0; i < nums; i++) {
				units.add(new String[]{date, mdse});
			}
		}
		long total = 0;
		for (String[] unit : units) {
			total += unitPrice(unit[1], unit[0], payType);
		}
		JSONObject coupon = null;
		String couponId = p.getOrDefault("coupon_id", "");
		if (!couponId.isEmpty()) {
			for (JSONObject c : usableCoupons(u, code)) {
				if (c.getString("coupon_id").equals(couponId)) {
					coupon = c;
				}
			}
			if (coupon == null) {
				return err(400, "优惠券不可用");
			}
		}
		long discount = coupon == null ? 0 : Math.min(total, coupon.getLongValue("money"));
		// 余额不够时订单照样建好，留在待支付里（payResult 回答余额不足），充值后可用"立即支付"再付
		// 建主订单和子订单
		int pid = nextOrder++;
		JSONObject parent = obj("id", pid, "kind", "order", "owner", u.getIntValue("user_id"), "inner_code", code, "pay_type", payType,
				"coupon_id", coupon == null ? "" : couponId, "coupon_name", coupon == null ? "" : coupon.getString("name"),
				"pay_price", total - discount, "created", System.currentTimeMillis() / 1000, "create_time", now(),
				"life_time", LIFE_TIME, "status", "unpaid");
		JSONArray ids = new JSONArray();
		long left = discount;
		for (int i = 0; i < units.size(); i++) {
			String date = units.get(i)[0], mdse = units.get(i)[1];
			int price = unitPrice(mdse, date, payType);
			long share = i == units.size() - 1 ? left : total == 0 ? 0 : discount * price / total;
			left -= share;
			JSONObject prod = products.get(mdse);
			JSONObject c = new JSONObject(true);
			c.put("order_id", nextOrder);
			c.put("parent_id", "" + pid);
			c.put("order_status", "1");
			c.put("inner_code", code);
			c.put("node_name", m.getString("name"));
			c.put("node_address", m.getString("address"));
			c.put("mdse_id", mdse);
			for (String k : new String[]{"name", "nickname", "subgrid", "smallgrid", "staplefood"}) {
				c.put("mdse_" + k, prod.getString("MDSE_" + k.toUpperCase()));
			}
			c.put("selling_price", "" + price);
			c.put("pay_price", "" + (price - share));
			c.put("coupon_id", parent.getString("coupon_id"));
			c.put("coupon_name", parent.getString("coupon_name"));
			c.put("food_code", "");
			c.put("food_date", date);
			c.put("created", now());
			c.put("create_time", now());
			c.put("modified", now());
			c.put("pay_type", payType);
			c.put("pay_type_name", PAY_NAMES[Integer.parseInt(payType)]);
			c.put("icon", prod.getJSONArray("ICONS").getString(0));
			c.put("icon2", prod.getString("ICON2"));
			c.put("isMerged", "");
			c.put("mergedCode", "");
			c.put("isGifted", "0");
			c.put("owner", u.getIntValue("user_id"));
			c.put("evaluated", "0");
			c.put("invoiced", "0");
			children.put(nextOrder++, c);
			ids.add(c.getIntValue("order_id"));
			JSONObject stock = menus.get(code).get(date).getJSONObject("stock");
			stock.put(mdse, stock.getIntValue(mdse) - 1);
		}
		parent.put("children", ids);
		parents.put(pid, parent);
		if (coupon != null) {
			coupon.put("used", "1");
		}
		return payResult(parent);
	}

	/** 当天按支付方式取价，预订日期取预订价（没有时取支付宝价），与购物车的算法一致 */
	private int unitPrice(String mdse, String date, String payType) {
		JSONObject prod = products.get(mdse);
		if (!date.equals(today())) {
			String r = prod.getString("RESERVE_PRICE");
			return r == null || r.isEmpty() ? prod.getIntValue("APP_ZFB_PRICE") : Integer.parseInt(r);
		}
		int v = prod.getIntValue(PRICE_KEYS[Integer.parseInt(payType)]);
		return v > 0 ? v : prod.getIntValue("APP_WX_PRICE");
	}

	/** 余额支付当场扣款；其它方式保持未支付，返回给支付 SDK 的参数 */
	private JSONObject payResult(JSONObject parent) {
		String payType = parent.getString("pay_type");
		JSONObject d = obj("id", parent.getIntValue("id"));
		long amount = parent.getLongValue("pay_price");
		String id = parent.getString("id");
		if ("1".equals(payType)) {
			JSONObject u = usersById.get(parent.getString("owner"));
			if (u.getLongValue("money") < amount) {
				return err(400, "余额不足");
			}
			u.put("money", u.getLongValue("money") - amount);
			bill(u, 2, "消费", amount);
			markPaid(parent);
		} else if ("2".equals(payType)) {
			// These Alipay fields are fixed values. The sign is an MD5 hex digest of "alipay" plus
			// the order id, not an RSA signature over the fields, even though sign_type says RSA.
			// No route here answers notify_url, so an order or recharge paid this way stays unpaid
			// until housekeeping marks it timeout after LIFE_TIME seconds.
			d.put("thirdparty_order_result", obj("service", "mobile.securitypay.pay", "partner", "2088000000000000",
					"_input_charset", "utf-8", "sign_type", "RSA", "sign", md5("alipay" + id), "notify_url", base + "notify/alipay",
					"out_trade_no", id, "subject", "订单" + id, "body", "鲜食订单" + id, "payment_type", "1",
					"seller_id", "2088000000000000", "total_fee", String.format("%.2f", amount / 100.0), "it_b_pay", "15m"));
		} else if ("3".equals(payType)) {
			// The WeChat Pay fields are fixed or derived only from the order id. The sign is the
			// uppercased MD5 of "wechat" plus the id, not a digest of the other fields, so nothing
			// here confirms payment. The parent stays unpaid until cancelled or timed out.
			d.put("thirdparty_order_result", obj("appid", "wx0000000000000000", "noncestr", md5("nonce" + id),
					"package", "Sign=WXPay", "prepayid", "wx" + id, "partnerid", "1900000000", "retcode", "0", "retmsg", "ok",
					"sign", md5("wechat" + id).toUpperCase(), "timestamp", "" + System.currentTimeMillis() / 1000));
		} else {
			// For UnionPay the returned value is a pipe-joined string of a fixed prefix, the order
			// id, the amount in cents and today's date without dashes. For example, order 1001 at
			// 1500 cents gives ...|1001|1500|YYYYMMDD. It is not a transaction number issued by
			// any payment service.
			d.put("thirdparty_order_result", "898000000000000|" + id + "|" + amount + "|" + today().replace("-", ""));
		}
		return ok(d);
	}

	/** 支付成功：订单的子单变为待取餐（当天给取餐码，预订为 "-"）；充值单入账 */
	private void markPaid(JSONObject parent) {
		parent.put("status", "paid");
		for (JSONObject c : kids(parent)) {
			c.put("order_status", "4");
			c.put("food_code", c.getString("food_date").equals(today()) ? newCode() : "-");
			c.put("modified", now());
		}
	}

	private String newCode() {
		return String.format("%06d", random.nextInt(1000000));
	}

	private List<JSONObject> kids(JSONObject parent) {
		List<JSONObject> list = new ArrayList<>();
		for (Object id : parent.getJSONArray("children")) {
			list.add(children.get((Integer) id));
		}
		return list;
	}

	/** 每次请求前：超时的未支付订单失效，预订餐到了取餐日给出取餐码 */
	private void housekeeping() {
		long now = System.currentTimeMillis() / 1000;
		for (JSONObject o : parents.values()) {
			if ("unpaid".equals(o.getString("status")) && o.getLongValue("created") + o.getIntValue("life_time") < now) {
				close(o, "timeout", "7");
			}
		}
		for (JSONObject c : children.values()) {
			if ("4".equals(c.getString("order_status")) && "-".equals(c.getString("food_code")) && c.getString("food_date").equals(today())) {
				c.put("food_code", newCode());
			}
		}
	}

	/** 未支付订单取消或超时：退回库存和优惠券 */
	private void close(JSONObject parent, String status, String childStatus) {
		parent.put("status", status);
		if (!"order".equals(parent.getString("kind"))) {
			return;
		}
		for (JSONObject c : kids(parent)) {
			c.put("order_status", childStatus);
			c.put("modified", now());
			restock(c);
		}
		for (JSONObject c : coupons) {
			if (c.getString("coupon_id").equals(parent.getString("coupon_id"))) {
				c.put("used", "0");
			}
		}
	}

	private void restock(JSONObject c) {
		JSONObject day = menus.get(c.getString("inner_code")).get(c.getString("food_date"));
		if (day != null) {
			JSONObject stock = day.getJSONObject("stock");
			stock.put(c.getString("mdse_id"), stock.getIntValue(c.getString("mdse_id")) + 1);
		}
	}

	private JSONObject myParent(Map<String, String> p, JSONObject u) {
		JSONObject o = parents.get((int) parseLong(p.get("order_id")));
		return o != null && "order".equals(o.getString("kind")) && o.getString("owner").equals(u.getString("user_id")) ? o : null;
	}

	private JSONObject rePayOrder(Map<String, String> p, JSONObject u) {
		JSONObject o = myParent(p, u);
		if (o == null) {
			return err(400, "订单不存在");
		}
		if (!"unpaid".equals(o.getString("status"))) {
			return err(400, "订单已失效或已支付");
		}
		return payResult(o);
	}

	private JSONObject cancelOrder(Map<String, String> p, JSONObject u) {
		JSONObject o = myParent(p, u);
		if (o == null) {
			return err(400, "订单不存在");
		}
		if (!"unpaid".equals(o.getString("status"))) {
			return err(400, "只能取消未支付的订单");
		}
		close(o, "cancelled", "6");
		return ok(null);
	}

	/** 调用者名下的子订单；ids 逗号分隔 */
	private List<JSONObject> myChildren(String ids, JSONObject u) {
		List<JSONObject> list = new ArrayList<>();
		for (String id : ids == null ? new String[0] : ids.split(",")) {
			JSONObject c = children.get((int) parseLong(id.trim()));
			if (c == null || !c.getString("owner").equals(u.getString("user_id"))) {
				return null;
			}
			list.add(c);
		}
		return list.isEmpty() ? null : list;
	}

	private JSONObject withdraw(Map<String, String> p, JSONObject u) {
		List<JSONObject> list = myChildren(p.get("order_id"), u);
		if (list == null || list.size() != 1) {
			return err(400, "订单不存在");
		}
		JSONObject c = list.get(0);
		if (!"4".equals(c.getString("order_status")) && !"3".equals(c.getString("order_status"))) {
			return err(400, "该订单不能退订");
		}
		if (c.getString("food_date").compareTo(today()) <= 0) {
			return err(400, "非预定订单，不能退款哦");
		}
		c.put("order_status", "2");
		c.put("modified", now());
		restock(c);
		long amount = c.getLongValue("pay_price");
		u.put("money", u.getLongValue("money") + amount);
		bill(u, 3, "退款", amount);
		message(u, 5, "退款成功：" + c.getString("mdse_name") + "（" + c.getString("food_date") + "）已退订，"
				+ String.format("%.2f", amount / 100.0) + "元已退回鲜食币余额。");
		return ok(null);
	}

	/** 同一机器、同一天、待取餐的子订单 */
	private List<JSONObject> pickable(Map<String, String> p, JSONObject u, String idKey) {
		List<JSONObject> list = myChildren(p.get(idKey), u);
		if (list != null) {
			for (JSONObject c : list) {
				if (!"4".equals(c.getString("order_status")) || !c.getString("food_date").equals(left(p.getOrDefault("food_date", ""), 10))
						|| !c.getString("inner_code").equals(p.get("inner_code"))) {
					return null;
				}
			}
		}
		return list;
	}

	private JSONObject ship(Map<String, String> p, JSONObject u) {
		List<JSONObject> list = pickable(p, u, "order_ids");
		if (list == null) {
			return err(400, "订单不可取餐");
		}
		if (!left(p.get("food_date"), 10).equals(today())) {
			return err(400, "还没到取餐日期");
		}
		for (JSONObject c : list) {
			c.put("order_status", "5");
			c.put("modified", now());
		}
		return ok(null);
	}

	private JSONObject mergeCode(Map<String, String> p, JSONObject u) {
		List<JSONObject> list = pickable(p, u, "order_ids");
		if (list == null || list.size() < 2) {
			return err(400, "请选择同一贩售机、同一天的至少两份待取餐品");
		}
		String code = newCode();
		for (JSONObject c : list) {
			c.put("mergedCode", code);
			c.put("isMerged", "1");
		}
		return ok(obj("mergedCode", code));
	}

	private JSONObject gift(Map<String, String> p, JSONObject u) {
		JSONObject to = users.get(p.getOrDefault("Mobileno", ""));
		if (to == null) {
			return err(400, "对方还不是注册用户");
		}
		if (to == u) {
			return err(400, "不能赠送给自己");
		}
		if ("0".equals(p.get("Anonymous")) && "0".equals(to.getString("accept_anonymous"))) {
			return err(400, "对方不接受匿名赠送");
		}
		List<JSONObject> list = myChildren(p.get("Order_ids"), u);
		if (list == null) {
			return err(400, "订单不存在");
		}
		for (JSONObject c : list) {
			if (!"4".equals(c.getString("order_status"))) {
				return err(400, "只能赠送待取餐的餐品");
			}
		}
		for (JSONObject c : list) {
			c.put("owner", to.getIntValue("user_id"));
			c.put("isGifted", "1");
			c.put("modified", now());
		}
		message(to, 8, p.getOrDefault("Message", "您收到一份赠送的餐品"));
		return ok(null);
	}

	private JSONObject evaluate(Map<String, String> p, JSONObject u) {
		List<JSONObject> list = myChildren(p.get("order_id"), u);
		if (list == null || list.size() != 1) {
			return err(400, "订单不存在");
		}
		JSONObject c = list.get(0);
		if (!"5".equals(c.getString("order_status")) || "1".equals(c.getString("evaluated"))) {
			return err(400, "该订单不能评价");
		}
		for (String k : new String[]{"taste", "ordering_experience", "dining_experience"}) {
			if (!p.getOrDefault(k, "").matches("[1-5]")) {
				return err(400, "请为每一项打分");
			}
		}
		c.put("evaluated", "1");
		JSONObject r = new JSONObject(true);
		r.putAll(p);
		r.put("type", "evaluate");
		r.put("user_id", u.getString("user_id"));
		records.add(r);
		return ok(null);
	}

	// ---------------------------------------------------------------- 订单列表

	private static final Map<String, String> STATUS_DESC = new HashMap<>();

	static {
		String[] d = {"", "待支付", "已退订", "未补货", "待取餐", "已取餐", "已取消", "已超时"};
		for (int i = 1; i < d.length; i++) {
			STATUS_DESC.put("" + i, d[i]);
		}
	}

	/** 子订单的输出行 */
	private JSONObject row(JSONObject c) {
		JSONObject r = new JSONObject(true);
		r.putAll(c);
		r.put("order_id", c.getString("order_id"));
		r.put("order_status_desc", STATUS_DESC.get(c.getString("order_status")));
		r.put("isToday", c.getString("food_date").equals(today()) ? "yes" : "no");
		return r;
	}

	/** 调用者名下的子订单（新的在前）；flag "4" 待取餐，"7" 待评价，"2" 已退订，null 为除未支付外的全部 */
	private List<JSONObject> childRows(JSONObject u, String flag) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject c : reversed(new ArrayList<>(children.values()))) {
			String s = c.getString("order_status");
			boolean in = c.getString("owner").equals(u.getString("user_id")) && ("4".equals(flag)
					? ("4".equals(s) || "3".equals(s)) && c.getString("food_date").compareTo(today()) >= 0
					: "7".equals(flag) ? "5".equals(s) && "0".equals(c.getString("evaluated"))
					: flag != null ? flag.equals(s) : !"1".equals(s));
			if (in) {
				list.add(row(c));
			}
		}
		return list;
	}

	private JSONObject orderList(Map<String, String> p, JSONObject u) {
		String flag = p.get("flag");
		return page(childRows(u, "4".equals(flag) || "7".equals(flag) ? flag : null), p);
	}

	private JSONObject refundOrderList(Map<String, String> p, JSONObject u) {
		List<JSONObject> list = childRows(u, "2");
		list.sort((a, b) -> b.getString("modified").compareTo(a.getString("modified")));
		return page(list, p);
	}

	/** 按主订单分组的行（新的在前） */
	private List<JSONObject> grouped(JSONObject u, String... status) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject o : reversed(new ArrayList<>(parents.values()))) {
			if ("order".equals(o.getString("kind")) && o.getString("owner").equals(u.getString("user_id"))
					&& Arrays.asList(status).contains(o.getString("status"))) {
				JSONObject r = new JSONObject(true);
				r.put("parent_id", o.getString("id"));
				r.put("pay_type", o.getString("pay_type"));
				r.put("pay_type_name", PAY_NAMES[o.getIntValue("pay_type")]);
				r.put("pay_price", o.getString("pay_price"));
				r.put("create_time", o.getString("create_time"));
				r.put("created", o.getLongValue("created"));
				r.put("life_time", o.getIntValue("life_time"));
				JSONArray orders = new JSONArray();
				for (JSONObject c : kids(o)) {
					orders.add(row(c));
				}
				r.put("orders", orders);
				list.add(r);
			}
		}
		return list;
	}

	private JSONObject childOrderList(Map<String, String> p, JSONObject u) {
		JSONObject o = parents.get((int) parseLong(p.get("main_order_id")));
		if (o == null || !"order".equals(o.getString("kind"))) {
			return err(400, "订单不存在");
		}
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject c : kids(o)) {
			if (o.getString("owner").equals(u.getString("user_id")) || c.getString("owner").equals(u.getString("user_id"))) {
				list.add(row(c));
			}
		}
		if (list.isEmpty()) {
			return err(400, "订单不存在");
		}
		list.sort(Comparator.comparing((JSONObject c) -> c.getString("food_date")).thenComparing(c -> c.getIntValue("order_id")));
		return ok(obj("orders", list));
	}

	// ---------------------------------------------------------------- 余额与发票

	private void bill(JSONObject u, int flag, String desc, long money) {
		bills.add(obj("id", nextBill++, "owner", u.getIntValue("user_id"), "flag", "" + flag, "flag_desc", desc,
				"money", "" + money, "created", now()));
	}

	private JSONObject recharge(Map<String, String> p, JSONObject u) {
		String payType = p.getOrDefault("pay_type", "");
		long money = Math.round(parseDouble(p.get("money")));
		if (!payType.matches("[2-4]")) {
			return err(400, "请选择支付方式");
		}
		if (money <= 0) {
			return err(400, "请输入充值金额");
		}
		int id = nextOrder++;
		JSONObject o = obj("id", id, "kind", "recharge", "owner", u.getIntValue("user_id"), "pay_type", payType,
				"pay_price", money, "created", System.currentTimeMillis() / 1000, "create_time", now(), "life_time", LIFE_TIME,
				"status", "unpaid");
		parents.put(id, o);
		return payResult(o);
	}

	private JSONObject exchange(Map<String, String> p, JSONObject u) {
		JSONObject g = giftCards.get(p.getOrDefault("card_serial", "").trim());
		if (g == null) {
			return err(400, "卡号无效");
		}
		if (!g.getString("used_by").isEmpty()) {
			return err(400, "该卡已被使用");
		}
		long amount = g.getLongValue("amount");
		g.put("used_by", u.getString("user_id"));
		u.put("money", u.getLongValue("money") + amount);
		bill(u, 4, "礼品卡充值", amount);
		return ok(obj("message", "兑换成功，已充值" + String.format("%.2f", amount / 100.0) + "元"));
	}

	/** 已支付、未退订、未开过发票的子订单 */
	private List<JSONObject> invoiceable(JSONObject u) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject c : children.values()) {
			if (c.getString("owner").equals(u.getString("user_id")) && "0".equals(c.getString("invoiced"))
					&& Arrays.asList("3", "4", "5").contains(c.getString("order_status"))) {
				list.add(c);
			}
		}
		return list;
	}

	private JSONObject availableInvoice(Map<String, String> p, JSONObject u) {
		long money = 0;
		List<String> ids = new ArrayList<>();
		for (JSONObject c : invoiceable(u)) {
			money += c.getLongValue("pay_price");
			ids.add(c.getString("order_id"));
		}
		return ok(obj("money", money, "order_ids", String.join(",", ids)));
	}

	private JSONObject applyInvoice(Map<String, String> p, JSONObject u) {
		for (String k : new String[]{"InvoiceName", "Address", "RealName", "Mobileno"}) {
			if (p.getOrDefault(k, "").trim().isEmpty()) {
				return err(400, "请填写完整的发票信息");
			}
		}
		List<JSONObject> list = myChildren(p.get("Order_ids"), u);
		if (list == null || !invoiceable(u).containsAll(list)) {
			return err(400, "没有可开发票的订单");
		}
		for (JSONObject c : list) {
			c.put("invoiced", "1");
		}
		return record("invoice", p, u, "Order_ids", "");
	}

	// ---------------------------------------------------------------- 小工具

	private static JSONObject ok(Object data) {
		JSONObject r = obj("code", 200, "message", "操作成功");
		if (data != null) {
			r.put("data", data);
		}
		return r;
	}

	private static JSONObject err(int code, String message) {
		return obj("code", code, "message", message);
	}

	/** 分页列表：page 从 1 开始，limit 缺省 20 */
	private static JSONObject page(List<JSONObject> all, Map<String, String> p) {
		int page = Math.max(1, (int) parseLong(p.get("page")));
		int limit = (int) parseLong(p.get("limit"));
		limit = limit > 0 ? limit : 20;
		int from = (int) Math.min(all.size(), (long) (page - 1) * limit), to = (int) Math.min(all.size(), (long) from + limit);
		JSONObject r = obj("code", 200, "message", "操作成功");
		r.put("page", obj("hasNextPage", to < all.size() ? "yes" : "no", "page", page, "total", all.size()));
		r.put("datas", new ArrayList<>(all.subList(from, to)));
		return r;
	}

	private static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	private static List<JSONObject> list(JSONArray a) {
		List<JSONObject> l = new ArrayList<>();
		for (Object o : a) {
			l.add((JSONObject) o);
		}
		return l;
	}

	private static List<JSONObject> owned(List<JSONObject> all, JSONObject u) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : all) {
			if (o.getString("owner").equals(u.getString("user_id"))) {
				l.add(o);
			}
		}
		return l;
	}

	private static List<JSONObject> reversed(List<JSONObject> l) {
		List<JSONObject> r = new ArrayList<>(l);
		java.util.Collections.reverse(r);
		return r;
	}

	private static String left(String s, int n) {
		return s == null ? "" : s.length() > n ? s.substring(0, n) : s;
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static double parseDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static String today() {
		return day(0);
	}

	private static String day(int offset) {
		return LocalDate.now().plusDays(offset).toString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
