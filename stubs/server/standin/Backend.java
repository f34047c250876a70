// Stand-in for the app's own backend (../shared/BACKEND.md): the account server behind danmaku.example/api,
// danmaku-api.example (daily check-in), api-host.example/api (bullets, durations, uploads), app.example/api
// (versions) and payments.example/prima (orders). It keeps users, passwords as received (MD5 hex), tokens,
// SMS codes, clones and share codes, check-ins by date, points, orders, versions and bullets in memory, and
// computes every answer from the request and that state.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Backend {
    static final int SMALLEST_CODE = 100000;          // codes travel as JSON numbers: no leading zero
    static final Duration CODE_LIFETIME = Duration.ofMinutes(5);
    static final int CHECKIN_POINTS = 10000;        // what the app tells of a check-in (ProfileFragment: 积分+10000)
    static final int POINTS_DAYS = 30;
    static final String UPLOAD_HOST = "assets.example";

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter EXPIRE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    private static final Pattern PHONE = Pattern.compile("\\+861\\d{10}");

    static final class User {
        int id;
        String uuid, username, nickname, icon = "", introduce = "", birthday = "", phone = "", password;
        LocalDate registered;
        final TreeSet<LocalDate> checkins = new TreeSet<>();
        int cota, integral, volume = 50, mouseSensitivity = 50;
        Instant cotaExpire;
        long duration;
        String qqOpenid, wxOpenid;
        JsonObject clone;
    }

    private static final class Code {
        final String code; final Instant issued;
        Code(String code, Instant issued) { this.code = code; this.issued = issued; }
    }

    private final Path files;
    private final SecureRandom random = new SecureRandom();
    private final ZoneId zone = ZoneId.systemDefault();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, Integer> shareCodes = new HashMap<>();
    private final Map<String, JsonObject> versions = new HashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();
    private final List<JsonObject> bullets = new ArrayList<>();
    private final List<JsonObject> pointLogs = new ArrayList<>();
    private final List<JsonObject> logoutLogs = new ArrayList<>();
    private int nextUserId = 10001, nextCloneId = 1, nextBulletId = 1, nextVersionId = 1;

    Backend(Path files) {
        this.files = files;
        // The app's own version (AndroidManifest: versionCode 5, versionName 3.8.5), so the start asks nothing.
        JsonObject v = new JsonObject();
        v.addProperty("from_type", "1");
        v.addProperty("version_code", "5");
        v.addProperty("version_name", "3.8.5");
        v.addProperty("download_url", "https://downloads.example/starter/android/%E5%8F%A0%E5%8F%A0%E7%A4%BE.apk");
        v.addProperty("update_intro", "");
        v.addProperty("is_force_update", false);
        storeVersion(v);
    }

    // ---- what tests read and set (JDK types only: see StandInServer) ----

    synchronized String lastCode(String phone) { return lastCodes.get(plus86(phone)); }

    synchronized Map<String, String> user(String phone) {
        User u = byPhone(plus86(phone));
        if (u == null) return null;
        Map<String, String> m = new LinkedHashMap<>();
        JsonObject info = info(u);
        for (String k : info.keySet()) if (!info.get(k).isJsonNull()) m.put(k, info.get(k).getAsString());
        if (u.password != null) m.put("password", u.password);
        if (u.qqOpenid != null) m.put("qq_openid", u.qqOpenid);
        if (u.wxOpenid != null) m.put("wx_openid", u.wxOpenid);
        m.put("tokens", String.valueOf(tokens.values().stream().filter(id -> id == u.id).count()));
        return m;
    }

    synchronized void setLatestVersion(String code, String name, String url, String intro, boolean force) {
        JsonObject v = new JsonObject();
        v.addProperty("from_type", "1");
        v.addProperty("version_code", code);
        v.addProperty("version_name", name);
        v.addProperty("download_url", url);
        v.addProperty("update_intro", intro == null ? "" : intro);
        v.addProperty("is_force_update", force);
        storeVersion(v);
    }

    // ---- routing ----

    /** Answers the call when its path is one of the backend's; false when it is not. */
    synchronized boolean handle(Call c) throws IOException {
        String p = c.path.replaceFirst("^/(api|prima)(?=/)", "");
        p = p.replaceAll("^/+|/+$", "");
        if (!c.method.equals("POST") && !(c.method.equals("GET") && (p.equals("auth/info") || p.equals("bullet/get_bullets")))) {
            return false;
        }
        switch (p) {
            case "auth/send_verification_code": sendCode(c); break;
            case "auth/login_reg_by_phone": loginByPhone(c); break;
            case "auth/login": login(c); break;
            case "auth/register": register(c); break;
            case "auth/change_password": changePassword(c); break;
            case "auth/info": withUser(c, u -> ok(c, "获取成功", field("info", info(u)))); break;
            case "auth/set_password": withUser(c, u -> setPassword(c, u)); break;
            case "auth/update_user_info": withUser(c, u -> updateUserInfo(c, u)); break;
            case "auth/bind_phone_number": withUser(c, u -> bindPhone(c, u)); break;
            case "auth/del_user": withUser(c, u -> deleteUser(c, u)); break;
            case "auth/add_logout_log": withUser(c, u -> logout(c, u)); break;
            case "auth/add_point_log": withUser(c, u -> pointLog(c, u)); break;
            case "auth/get_user_aiclone": withUser(c, u -> ok(c, u.clone == null ? "暂无分身" : "获取成功", field("data", u.clone))); break;
            case "auth/upsert_user_aiclone": withUser(c, u -> upsertClone(c, u)); break;
            case "auth/get_aiclone_by_share_code": cloneByShareCode(c); break;
            case "auth/add_cumulative_duration": withUser(c, u -> addDuration(c, u)); break;
            case "dialogue/upload_image": upload(c, "file", "photo"); break;
            case "dialogue/app_upload_files": upload(c, null, "url"); break;
            case "wxchat/wechat_login": wechatLogin(c); break;
            case "qqchat/app_qq_login": qqLogin(c); break;
            case "wxchat/app_bind_wechat": withUser(c, u -> bindWechat(c, u)); break;
            case "qqchat/app_bind_qq": withUser(c, u -> bindQq(c, u)); break;
            case "trans/checkins_month": withUser(c, u -> checkinsMonth(c, u)); break;
            case "trans/daily_check_in": withUser(c, u -> checkIn(c, u)); break;
            case "app_create_trans_order": withUser(c, u -> createOrder(c, u)); break;
            case "sundry/latest_version": latestVersion(c); break;
            case "sundry/add_version": addVersion(c); break;
            case "bullet/add_bullet": addBullet(c); break;
            case "bullet/get_bullets": getBullets(c); break;
            default: return false;
        }
        return true;
    }

    private interface UserCall { void run(User u) throws IOException; }

    private void withUser(Call c, UserCall action) throws IOException {
        String token = c.token();
        Integer id = token == null ? null : tokens.get(token);
        User u = id == null ? null : users.get(id);
        if (u == null) {
            c.envelope(401, 401, "未登录或登录已过期", null);
            return;
        }
        action.run(u);
    }

    private static JsonObject field(String name, JsonObject value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    private static void ok(Call c, String message, JsonObject extra) throws IOException { c.envelope(200, 200, message, extra); }

    private static void fail(Call c, int code, String message) throws IOException { c.envelope(200, code, message, null); }

    // ---- SMS codes ----

    private static String plus86(String phone) {
        if (phone == null) return null;
        String p = phone.trim().replaceAll("[\\s-]", "");
        return p.startsWith("+86") ? p : "+86" + p;
    }

    private void sendCode(Call c) throws IOException {
        String phone = plus86(Call.str(c.json(), "phone_number"));
        if (phone == null || !PHONE.matcher(phone).matches()) { fail(c, 400, "手机号格式错误"); return; }
        String code = String.valueOf(SMALLEST_CODE + random.nextInt(900000));
        codes.put(phone, new Code(code, Instant.now()));
        lastCodes.put(phone, code);
        StandInServer.log("短信验证码 " + phone + ": " + code);
        ok(c, "验证码已发送", null);
    }

    /** Null when the code is right (and it is then used up), else the message to answer with. */
    private String useCode(String phone, String code) {
        Code issued = codes.get(phone);
        if (issued == null) return "请先获取验证码";
        if (code == null || !code.trim().equals(issued.code)) return "验证码错误";
        if (Instant.now().isAfter(issued.issued.plus(CODE_LIFETIME))) return "验证码已过期";
        codes.remove(phone);
        return null;
    }

    // ---- accounts ----

    private User byPhone(String phone) {
        if (phone == null) return null;
        for (User u : users.values()) if (phone.equals(u.phone)) return u;
        return null;
    }

    private User newUser(String username, String nickname) {
        User u = new User();
        u.id = nextUserId++;
        u.uuid = UUID.randomUUID().toString();
        u.username = username;
        u.nickname = nickname;
        u.registered = LocalDate.now(zone);
        users.put(u.id, u);
        return u;
    }

    private User newPhoneUser(String phone) {
        String digits = phone.substring(3);
        return newUser(digits, "用户" + digits.substring(digits.length() - 4));
    }

    private String issueToken(User u) {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), u.id);
        return sb.toString();
    }

    private void loginByPhone(Call c) throws IOException {
        JsonObject req = c.json();
        String phone = plus86(Call.str(req, "phone_number"));
        if (phone == null || !PHONE.matcher(phone).matches()) { c.envelope(400, 400, "手机号格式错误", null); return; }
        String wrong = useCode(phone, Call.str(req, "code"));
        if (wrong != null) { c.envelope(400, 400, wrong, null); return; }
        User u = byPhone(phone);
        if (u == null) { u = newPhoneUser(phone); u.phone = phone; }
        JsonObject data = new JsonObject();
        data.addProperty("token", issueToken(u));
        data.addProperty("userId", u.id);
        data.addProperty("userName", u.username);
        data.addProperty("phone", u.phone);
        data.addProperty("touristName", u.nickname);
        ok(c, "登录成功", field("data", data));
    }

    private void login(Call c) throws IOException {
        JsonObject req = c.json();
        String name = Call.str(req, "username"), password = Call.str(req, "password");
        if (name == null || name.isBlank() || password == null || password.isBlank()) { fail(c, 400, "用户名或密码不能为空"); return; }
        User found = null;
        for (User u : users.values()) {
            if (name.trim().equals(u.username) || plus86(name).equals(u.phone)) { found = u; break; }
        }
        if (found == null) { fail(c, 400, "用户不存在"); return; }
        if (found.password == null) { fail(c, 400, "该账号未设置密码，请使用验证码登录"); return; }
        if (!found.password.equalsIgnoreCase(password.trim())) { fail(c, 400, "用户名或密码错误"); return; }
        JsonObject extra = new JsonObject();
        extra.addProperty("token", issueToken(found));
        ok(c, "登录成功", extra);
    }

    private void register(Call c) throws IOException {
        JsonObject req = c.json();
        String phone = plus86(Call.str(req, "phone_number")), password = Call.str(req, "password");
        if (phone == null || !PHONE.matcher(phone).matches()) { fail(c, 400, "手机号格式错误"); return; }
        if (password == null || password.isBlank()) { fail(c, 400, "密码不能为空"); return; }
        if (byPhone(phone) != null) { fail(c, 400, "该手机号已注册"); return; }
        String wrong = useCode(phone, Call.str(req, "code"));
        if (wrong != null) { fail(c, 400, wrong); return; }
        User u = newPhoneUser(phone);
        u.phone = phone;
        u.password = password.trim().toLowerCase(Locale.ROOT);
        ok(c, "注册成功", null);
    }

    private void changePassword(Call c) throws IOException {
        JsonObject req = c.json();
        String phone = plus86(Call.str(req, "phone_number")), password = Call.str(req, "new_password");
        User u = byPhone(phone);
        if (u == null) { fail(c, 404, "该手机号未注册"); return; }
        if (password == null || password.isBlank()) { fail(c, 400, "新密码不能为空"); return; }
        String wrong = useCode(phone, Call.str(req, "code"));
        if (wrong != null) { fail(c, 400, wrong); return; }
        u.password = password.trim().toLowerCase(Locale.ROOT);
        JsonObject data = new JsonObject();
        data.addProperty("username", u.username);
        ok(c, "密码修改成功", field("data", data));
    }

    private void setPassword(Call c, User u) throws IOException {
        String password = Call.str(c.json(), "password");
        if (password == null || password.isBlank()) { fail(c, 400, "密码不能为空"); return; }
        u.password = password.trim().toLowerCase(Locale.ROOT);
        ok(c, "密码设置成功", null);
    }

    private void updateUserInfo(Call c, User u) throws IOException {
        JsonObject req = c.json();
        String nickname = Call.str(req, "nickname");
        if (nickname == null || nickname.isBlank()) { fail(c, 400, "昵称不能为空"); return; }
        u.nickname = nickname.trim();
        String icon = Call.str(req, "icon"), introduce = Call.str(req, "introduce");
        if (icon != null) u.icon = icon;
        if (introduce != null) u.introduce = introduce;
        ok(c, "修改成功", null);
    }

    private void deleteUser(Call c, User u) throws IOException {
        users.remove(u.id);
        tokens.values().removeIf(id -> id == u.id);
        shareCodes.values().removeIf(id -> id == u.id);
        ok(c, "账号已注销", null);
    }

    private void logout(Call c, User u) throws IOException {
        JsonObject entry = new JsonObject();
        entry.addProperty("user_id", u.id);
        entry.addProperty("time", LocalDateTime.now(zone).format(STAMP));
        entry.addProperty("platform", c.ex.getRequestHeaders().getFirst("X-Platform"));
        logoutLogs.add(entry);
        tokens.remove(c.token());
        ok(c, "退出成功", null);
    }

    JsonObject info(User u) {
        LocalDate today = LocalDate.now(zone);
        YearMonth month = YearMonth.from(today);
        JsonObject i = new JsonObject();
        i.addProperty("uuid", u.uuid);
        i.addProperty("username", u.username);
        i.addProperty("nickname", u.nickname);
        i.addProperty("icon", u.icon);
        i.addProperty("introduce", u.introduce);
        i.addProperty("birthday", u.birthday);
        i.addProperty("registration_time", u.registered.format(DAY));
        i.addProperty("checkin_number", u.checkins.size());
        i.addProperty("checkin_last_month", u.checkins.stream().filter(d -> YearMonth.from(d).equals(month.minusMonths(1))).count());
        i.addProperty("checkin_month", u.checkins.stream().filter(d -> YearMonth.from(d).equals(month)).count());
        i.addProperty("checkin_today", u.checkins.contains(today));
        i.addProperty("volume", u.volume);
        i.addProperty("mouse_sensitivity", u.mouseSensitivity);
        i.addProperty("cumulative_duration", u.duration);
        i.addProperty("integral", u.integral);
        i.addProperty("cota", String.valueOf(u.cota));
        i.addProperty("cota_expire_time", u.cotaExpire == null ? null : EXPIRE.format(u.cotaExpire.atZone(ZoneId.of("GMT"))));
        i.addProperty("is_setpwd", u.password == null ? 0 : 1);
        i.addProperty("phone_number", u.phone);
        i.addProperty("is_bind_qq", u.qqOpenid == null ? 0 : 1);
        i.addProperty("qq_bound", u.qqOpenid != null);
        i.addProperty("is_bind_wx", u.wxOpenid == null ? 0 : 1);
        i.addProperty("wechat_bound", u.wxOpenid != null);
        return i;
    }

    // ---- phone binding, QQ and WeChat ----

    /**
     * Binds the phone to the token's user. When the phone already has an account, that account takes over
     * this user's QQ/WeChat link and the token, unless it already has a link of the same kind.
     * Null when bound, else the message.
     */
    private String bind(User u, String phone, String token) {
        if (!u.phone.isEmpty()) return u.phone.equals(phone) ? null : "该账号已绑定手机号";
        User owner = byPhone(phone);
        if (owner == null) { u.phone = phone; return null; }
        if ((u.qqOpenid != null && owner.qqOpenid != null) || (u.wxOpenid != null && owner.wxOpenid != null)) {
            return "该手机号已绑定其他账号";
        }
        if (u.qqOpenid != null) owner.qqOpenid = u.qqOpenid;
        if (u.wxOpenid != null) owner.wxOpenid = u.wxOpenid;
        users.remove(u.id);
        tokens.replaceAll((t, id) -> id == u.id ? owner.id : id);
        if (token != null) tokens.put(token, owner.id);
        return null;
    }

    private void bindPhone(Call c, User u) throws IOException {
        JsonObject req = c.json();
        String phone = plus86(Call.str(req, "phone_number"));
        if (phone == null || !PHONE.matcher(phone).matches()) { c.envelope(400, 400, "手机号格式错误", null); return; }
        String wrong = useCode(phone, Call.str(req, "code"));
        if (wrong != null) { c.envelope(500, 500, wrong, null); return; }
        String refused = bind(u, phone, c.token());
        if (refused != null) { c.envelope(400, 400, refused, null); return; }
        ok(c, "绑定成功", null);
    }

    private static String tail(String s) { return s.length() <= 4 ? s : s.substring(s.length() - 4); }

    private User byOpenid(boolean qq, String openid) {
        for (User u : users.values()) if (openid.equals(qq ? u.qqOpenid : u.wxOpenid)) return u;
        return null;
    }

    private static JsonObject member(User u, String openid, String prefix) {
        JsonObject m = new JsonObject();
        m.addProperty("id", u.id);
        m.addProperty("user_id", u.id);
        m.addProperty("nickname", prefix + tail(openid));
        m.addProperty("avatar", "");
        m.addProperty("created_at", u.registered.format(DAY));
        m.addProperty("last_login", LocalDateTime.now().format(STAMP));
        return m;
    }

    /** A WeChat code stands for one WeChat user of that app: the stand-in takes its openid from both. */
    private static String wxOpenid(String appid, String code) {
        return "wx" + UUID.nameUUIDFromBytes((appid + ":" + code).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 24);
    }

    private void wechatLogin(Call c) throws IOException {
        JsonObject req = c.json();
        String appid = Call.str(req, "appid"), code = Call.str(req, "code");
        if (appid == null || appid.isBlank() || code == null || code.isBlank()) { fail(c, 400, "appid或code缺失"); return; }
        // WeChat hands the app a fresh one-time code on every sign-in but resolves that user to
        // the same openid each time. Here the openid is derived from the code, so a second sign-in
        // by the same person gets a new openid, byOpenid finds no one, and a second account is
        // created.
        String openid = wxOpenid(appid, code);
        User u = byOpenid(false, openid);
        if (u == null) { u = newUser("wx_" + openid.substring(2, 12), "微信用户" + tail(openid)); u.wxOpenid = openid; }
        String token = issueToken(u);
        String phone = Call.str(req, "phone_number"), mobileCode = Call.str(req, "mobile_code");
        if (u.phone.isEmpty() && phone != null && mobileCode != null) {
            phone = plus86(phone);
            String wrong = useCode(phone, mobileCode);
            if (wrong == null) wrong = bind(u, phone, token);
            if (wrong != null) { fail(c, 400, wrong); return; }
            u = users.get(tokens.get(token));
        }
        JsonObject data = new JsonObject();
        data.addProperty("need_bind_phone", u.phone.isEmpty() ? 1 : 0);
        data.addProperty("token", token);
        data.add("wx_member", member(u, openid, "微信用户"));
        ok(c, "登录成功", field("data", data));
    }

    private void qqLogin(Call c) throws IOException {
        JsonObject req = c.json();
        String accessToken = Call.str(req, "access_token"), openid = Call.str(req, "openid");
        if (accessToken == null || accessToken.isBlank() || openid == null || openid.isBlank()) { fail(c, 400, "access_token或openid缺失"); return; }
        User u = byOpenid(true, openid);
        if (u == null) { u = newUser("qq_" + openid.substring(0, Math.min(10, openid.length())), "QQ用户" + tail(openid)); u.qqOpenid = openid; }
        JsonObject data = new JsonObject();
        data.addProperty("need_bind_phone", u.phone.isEmpty() ? 1 : 0);
        data.addProperty("token", issueToken(u));
        data.addProperty("qq_access_token", accessToken);
        data.add("qq_member", member(u, openid, "QQ用户"));
        ok(c, "登录成功", field("data", data));
    }

    private void bindWechat(Call c, User u) throws IOException {
        JsonObject req = c.json();
        String appid = Call.str(req, "appid"), code = Call.str(req, "code");
        if (appid == null || code == null) { fail(c, 400, "appid或code缺失"); return; }
        String openid = wxOpenid(appid, code);
        User other = byOpenid(false, openid);
        if (other != null && other != u) { fail(c, 400, "该微信已绑定其他账号"); return; }
        u.wxOpenid = openid;
        ok(c, "绑定成功", null);
    }

    private void bindQq(Call c, User u) throws IOException {
        JsonObject req = c.json();
        String openid = Call.str(req, "openid"), accessToken = Call.str(req, "access_token");
        if (openid == null || openid.isBlank() || accessToken == null || accessToken.isBlank()) { fail(c, 400, "openid或access_token缺失"); return; }
        User other = byOpenid(true, openid);
        if (other != null && other != u) { fail(c, 400, "该QQ已绑定其他账号"); return; }
        u.qqOpenid = openid;
        JsonObject data = new JsonObject();
        data.add("qq_member", member(u, openid, "QQ用户"));
        ok(c, "绑定成功", field("data", data));
    }

    // ---- check-ins, points, durations ----

    private void checkinsMonth(Call c, User u) throws IOException {
        JsonObject req = c.json();
        YearMonth month;
        try {
            month = YearMonth.of(Integer.parseInt(Call.str(req, "year")), Integer.parseInt(Call.str(req, "month")));
        } catch (RuntimeException e) {
            fail(c, 400, "年份或月份错误");
            return;
        }
        JsonArray days = new JsonArray();
        for (int d = 1; d <= month.lengthOfMonth(); d++) {
            JsonObject day = new JsonObject();
            day.addProperty("date", month.atDay(d).format(DAY));
            day.addProperty("is_checked", u.checkins.contains(month.atDay(d)));
            days.add(day);
        }
        JsonObject extra = new JsonObject();
        extra.add("data", days);
        ok(c, "获取成功", extra);
    }

    private void checkIn(Call c, User u) throws IOException {
        LocalDate today = LocalDate.now(zone);
        if (!u.checkins.add(today)) { fail(c, 400, "今日已签到"); return; }
        u.cota += CHECKIN_POINTS;
        u.integral += CHECKIN_POINTS;
        u.cotaExpire = Instant.now().plus(Duration.ofDays(POINTS_DAYS));
        ok(c, "签到成功，积分+" + CHECKIN_POINTS, null);
    }

    private void pointLog(Call c, User u) throws IOException {
        JsonObject req = c.json();
        if (Call.str(req, "type_no") == null) { fail(c, 400, "type_no缺失"); return; }
        req.addProperty("user_id", u.id);
        req.addProperty("time", LocalDateTime.now(zone).format(STAMP));
        pointLogs.add(req);
        ok(c, "记录成功", null);
    }

    private void addDuration(Call c, User u) throws IOException {
        long seconds;
        try {
            seconds = Long.parseLong(Call.str(c.json(), "second_number"));
        } catch (RuntimeException e) {
            fail(c, 400, "second_number错误");
            return;
        }
        if (seconds < 0) { fail(c, 400, "second_number错误"); return; }
        u.duration += seconds;
        ok(c, "记录成功", null);
    }

    // ---- AI clone ----

    private String newShareCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
            code = sb.toString();
        } while (shareCodes.containsKey(code));
        return code;
    }

    private void upsertClone(Call c, User u) throws IOException {
        JsonObject req = c.json();
        String name = Call.str(req, "clone_name"), intro = Call.str(req, "intro");
        if (name == null || name.isBlank()) { fail(c, 400, "分身名称不能为空"); return; }
        JsonObject clone = u.clone;
        if (clone == null) {
            clone = new JsonObject();
            clone.addProperty("id", nextCloneId++);
            clone.addProperty("user_id", String.valueOf(u.id));
            clone.addProperty("share_code", newShareCode());
            clone.addProperty("created_at", LocalDateTime.now(zone).format(STAMP));
            shareCodes.put(clone.get("share_code").getAsString(), u.id);
            u.clone = clone;
        }
        clone.addProperty("username", u.username);
        clone.addProperty("clone_name", name.trim());
        clone.addProperty("intro", intro == null ? "" : intro);
        if (Call.str(req, "clone_avatar") != null) clone.addProperty("clone_avatar", Call.str(req, "clone_avatar"));
        if (Call.str(req, "sex") != null) clone.addProperty("sex", Call.str(req, "sex"));
        ok(c, "保存成功", null);
    }

    private void cloneByShareCode(Call c) throws IOException {
        String code = Call.str(c.json(), "share_code");
        Integer owner = code == null ? null : shareCodes.get(code.trim().toUpperCase(Locale.ROOT));
        User u = owner == null ? null : users.get(owner);
        if (u == null || u.clone == null) { fail(c, 404, "分享码无效"); return; }
        ok(c, "获取成功", field("data", u.clone));
    }

    // ---- uploads ----

    private void upload(Call c, String partName, String urlField) throws IOException {
        Map<String, Call.Part> parts = c.parts();
        Call.Part file = partName != null ? parts.get(partName) : null;
        if (file == null) for (Call.Part p : parts.values()) if (p.filename != null) { file = p; break; }
        if (file == null || file.data.length == 0) { fail(c, 400, "未收到文件"); return; }
        Call.Part upName = parts.get("up_filename");
        String name = upName != null && !upName.text().isBlank() ? upName.text().trim() : file.filename;
        name = name == null ? "" : name.replaceAll(".*[/\\\\]", "").replaceAll("[\\x00-\\x1f]", "");
        if (name.isBlank() || name.equals(".") || name.equals("..")) name = "upload.bin";
        String dir = "uploads/" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Path target = files.resolve(UPLOAD_HOST).resolve(dir).resolve(name);
        try {
            Files.createDirectories(target.getParent());
            Files.write(target, file.data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JsonObject data = new JsonObject();
        data.addProperty(urlField, "https://" + UPLOAD_HOST + "/" + dir + "/"
                + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
        ok(c, "上传成功", field("data", data));
    }

    // ---- payments ----

    private void createOrder(Call c, User u) throws IOException {
        JsonObject req = c.json();
        String postscript = Call.str(req, "postscript"), packId = Call.str(req, "pack_id");
        if (packId == null || !packId.matches("\\d+") || Integer.parseInt(packId) <= 0) { fail(c, 400, "套餐ID错误"); return; }
        Matcher amount = Pattern.compile("(\\d+(?:\\.\\d+)?)").matcher(postscript == null ? "" : postscript);
        if (!amount.find()) { fail(c, 400, "订单金额缺失"); return; }
        String tradeNo = LocalDateTime.now(zone).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + String.format("%06d", random.nextInt(1000000));
        JsonObject biz = new JsonObject();
        biz.addProperty("out_trade_no", tradeNo);
        biz.addProperty("total_amount", amount.group(1));
        biz.addProperty("subject", postscript.trim());
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        String orderString = "app_id=standin&method=alipay.trade.app.pay&charset=utf-8&version=1.0"
                + "&timestamp=" + URLEncoder.encode(LocalDateTime.now(zone).format(STAMP), StandardCharsets.UTF_8)
                + "&biz_content=" + URLEncoder.encode(biz.toString(), StandardCharsets.UTF_8);
        JsonObject order = biz.deepCopy();
        order.addProperty("user_id", u.id);
        order.addProperty("pack_id", Integer.parseInt(packId));
        order.addProperty("status", "WAIT_BUYER_PAY");
        orders.add(order);
        JsonObject extra = new JsonObject();
        extra.addProperty("data", orderString);
        ok(c, "订单创建成功", extra);
    }

    // ---- versions ----

    private void storeVersion(JsonObject v) {
        JsonObject old = versions.get(v.get("from_type").getAsString());
        String now = LocalDateTime.now(zone).format(STAMP);
        v.addProperty("id", nextVersionId++);
        v.addProperty("created_at", old != null ? old.get("created_at").getAsString() : now);
        v.addProperty("updated_at", now);
        versions.put(v.get("from_type").getAsString(), v);
    }

    private void latestVersion(Call c) throws IOException {
        String fromType = Call.str(c.json(), "from_type");
        JsonObject v = versions.get(fromType == null ? "1" : fromType);
        if (v == null) { fail(c, 404, "暂无版本信息"); return; }
        ok(c, "获取成功", field("data", v));
    }

    private void addVersion(Call c) throws IOException {
        JsonObject req = c.json();
        String code = Call.str(req, "version_code"), name = Call.str(req, "version_name"), url = Call.str(req, "download_url");
        if (code == null || !code.trim().matches("\\d+") || name == null || name.isBlank() || url == null || url.isBlank()) {
            fail(c, 400, "版本号、版本名称和下载地址不能为空");
            return;
        }
        String force = Call.str(req, "is_force_update");
        JsonObject v = new JsonObject();
        v.addProperty("from_type", Call.str(req, "from_type") == null ? "1" : Call.str(req, "from_type"));
        v.addProperty("version_code", code.trim());
        v.addProperty("version_name", name.trim());
        v.addProperty("download_url", url.trim());
        v.addProperty("update_intro", Call.str(req, "update_intro") == null ? "" : Call.str(req, "update_intro"));
        v.addProperty("is_force_update", "1".equals(force) || "true".equalsIgnoreCase(force));
        storeVersion(v);
        ok(c, "版本已更新", null);
    }

    // ---- bullets ----

    private void addBullet(Call c) throws IOException {
        JsonObject req = c.json();
        String message = Call.str(req, "message");
        if (message == null || message.isBlank()) { fail(c, 400, "弹幕内容不能为空"); return; }
        JsonObject b = new JsonObject();
        b.addProperty("id", nextBulletId++);
        b.addProperty("anchor", Call.str(req, "anchor") == null ? "" : Call.str(req, "anchor"));
        b.addProperty("game_name", Call.str(req, "game_name") == null ? "" : Call.str(req, "game_name"));
        b.addProperty("message", message);
        b.addProperty("create_time", LocalDateTime.now(zone).format(STAMP));
        b.addProperty("like_count", 0);
        b.addProperty("username", "");
        bullets.add(b);
        ok(c, "弹幕已保存", null);
    }

    private void getBullets(Call c) throws IOException {
        JsonArray all = new JsonArray();
        bullets.forEach(all::add);
        c.reply(200, "text/plain; charset=utf-8", all.toString().getBytes(StandardCharsets.UTF_8));
    }
}
