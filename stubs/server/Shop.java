/*
 * The state and the endpoints of the replacement of the app's server (see StubServer), written for
 * this project: goods, accounts and SMS codes, each user's orders, comments, favourites, reading
 * sessions and tasks, a ledger of cash and coins that every award, exchange and withdrawal writes,
 * devices' guide flags and the reported events. Seeded from seed.json; kept in memory.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Shop {
    static final int NOT_LOGGED_IN = 1001;
    static final int BAD_PARAM = 2;
    static final int BAD_CODE = 2001;
    static final int BAD_PHONE = 2002;
    static final int ACCOUNT_HAS_PHONE = 2037;
    static final int PHONE_TAKEN = 2038;
    static final int NO_BALANCE = 3001;
    static final int LIMIT = 3002;
    static final int NOT_ALLOWED = 4003;
    static final int NOT_FOUND = 4004;

    interface Handler {
        JsonObject handle(StubServer.Req r);
    }

    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static final class Order {
        int id;
        String orderId;
        String sn;
        String name;
        String thumb;
        double price;
        int count;
        double rebate;
        int hasComment;
        int canComment;
        String created;
        String content = "";
        String commented = "";
        List<String> images = new ArrayList<>();
    }

    static final class ReadSession {
        String token;
        int allowed;
        int paid;
        boolean closed;
    }

    static final class User {
        String id;
        String yid;
        String name;
        String phone = "";
        String openId = "";
        String avatar;
        double cash;
        double frozen;
        long coins;
        boolean noviceWithdrawn;
        final List<JsonObject> ledger = new ArrayList<>();
        final List<Order> orders = new ArrayList<>();
        // goods_sn -> 1 liked / 0 not liked, the latest rating last
        final LinkedHashMap<String, Integer> ratings = new LinkedHashMap<>();
        final Map<String, Integer> events = new HashMap<>();
        final Set<String> tasksDone = new HashSet<>();
        final Map<String, ReadSession> reads = new HashMap<>();
        // flow_extract_type -> the last session of that flow
        final Map<String, ReadSession> lastRead = new HashMap<>();
        String day = "";
        final Map<String, Integer> dayEvents = new HashMap<>();
        final Set<String> dayTasksDone = new HashSet<>();
        int favoritesPaidToday;
        int readsToday;
        boolean cashExchangedToday;
    }

    static final class Device {
        boolean guideFirst;
        boolean guideFinish;
        boolean hadLogin;
    }

    private final JsonObject seed;
    private final List<JsonObject> goods = new ArrayList<>();
    private final Map<String, JsonObject> goodsBySn = new HashMap<>();
    private final long startSeconds = System.currentTimeMillis() / 1000;
    private final Map<String, User> usersById = new LinkedHashMap<>();
    private final Map<String, User> usersByYid = new HashMap<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<JsonElement> reports = new ArrayList<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private int nextUserId = 100001;
    private int nextOrderId = 1;
    private int nextEntryId = 1;
    private int nextUploadId = 1;

    Shop(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("goods")) {
            goods.add(e.getAsJsonObject());
            goodsBySn.put(str(e.getAsJsonObject(), "_id"), e.getAsJsonObject());
        }
        routes.put("/goods/carousel/list", this::carousel);
        routes.put("/goods/lite_mall_flow_extract", this::flowExtract);
        routes.put("/goods/list", this::goodsList);
        routes.put("/user/sms_validate_code", this::sendSms);
        routes.put("/goods/upload_image", this::uploadImage);
        routes.put("/user/login/sms_submit", this::smsLogin);
        routes.put("/user/login/auto_submit", this::autoLogin);
        routes.put("/user/info", this::userInfo);
        routes.put("/goods/info", this::goodsInfo);
        routes.put("/goods/favorite", this::favorite);
        routes.put("/order/list", this::orderList);
        routes.put("/order/comment", this::comment);
        routes.put("/goods/favorite_award_info", this::favoriteAwardInfo);
        routes.put("/task/list", this::taskList);
        routes.put("/base/device/info", this::deviceInfo);
        routes.put("/base/device/modify_info", this::modifyDevice);
        routes.put("/goods/pdd_url_info", this::shopUrl);
        routes.put("/charge/balance_detail", this::balanceDetail);
        routes.put("/base/conf", this::conf);
        routes.put("/extract/cash_copy", this::cashCopy);
        routes.put("/extract/cash_exchange", this::cashExchange);
        routes.put("/extract/coin_exchange", this::coinExchange);
        routes.put("/extract/cash_denomination", this::denominations);
        routes.put("/user/third_part_login", this::thirdPartLogin);
        routes.put("/user/bind", this::bind);
        routes.put("/extract/extract_cash", this::extractCash);
        routes.put("/user/favorite_goods", this::favoriteGoods);
        routes.put("/user/comment_list", this::commentList);
        routes.put("/goods/prefecture/goods_list", this::prefectureGoods);
    }

    /** The answer of an API endpoint, or null when there is no such endpoint. */
    synchronized JsonObject answer(String path, StubServer.Req r) {
        Handler handler = routes.get(path);
        if (handler == null) {
            return null;
        }
        try {
            return handler.handle(r);
        } catch (Refusal e) {
            return obj("code", e.code, "msg", e.getMessage(), "data", new JsonObject());
        }
    }

    /** store/report.gif: keeps the reported events. */
    synchronized JsonObject report(StubServer.Req r) {
        JsonElement events = r.jsonBody != null ? r.jsonBody : new JsonPrimitive(new String(r.raw, StandardCharsets.UTF_8));
        reports.add(events);
        return ok("ok", obj("count", reports.size()));
    }

    synchronized String reports() {
        return reports.toString();
    }

    /** The reading sessions of the user with this phone, each as "token:open" or "token:closed". */
    synchronized String readSessions(String phone) {
        StringBuilder sessions = new StringBuilder();
        for (User u : usersById.values()) {
            if (phone.equals(u.phone)) {
                for (ReadSession s : u.reads.values()) {
                    sessions.append(s.token).append(s.closed ? ":closed " : ":open ");
                }
            }
        }
        return sessions.toString();
    }

    synchronized byte[] uploadedImage(String path) {
        return uploads.get(path);
    }

    synchronized String smsCode(String phone) {
        String[] sms = smsCodes.get(phone);
        return sms == null ? null : sms[0];
    }

    // ---- goods

    private JsonObject carousel(StubServer.Req r) {
        return ok("ok", obj("trace_id", traceId(), "carousel_list", seed.get("carousel")));
    }

    private JsonObject goodsList(StubServer.Req r) {
        int page = r.getInt("page", 1);
        JsonObject data = homeTexts();
        data.add("goodsList", goodsArray(page(goods, page, seed.get("page_size").getAsInt())));
        if (page <= 1) {
            data.add("nagvitions", seed.get("navigations"));
        }
        return ok("ok", data);
    }

    private JsonObject prefectureGoods(StubServer.Req r) {
        String prefecture = r.body("prefecture_id");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : goods) {
            if (prefecture == null || g.getAsJsonArray("prefectures").contains(new JsonPrimitive(prefecture))) {
                list.add(g);
            }
        }
        int contentType = r.getInt("content_type", 1);
        if (contentType == 2) {
            list.sort(Comparator.comparingDouble(g -> g.get("min_group_price").getAsDouble()));
        } else if (contentType == 3) {
            list.sort(Comparator.comparingInt((JsonObject g) -> g.get("sold_quantity").getAsInt()).reversed());
        }
        JsonObject data = homeTexts();
        data.add("goods_list", goodsArray(page(list, r.getInt("page", 1), r.getInt("count", seed.get("page_size").getAsInt()))));
        return ok("ok", data);
    }

    private JsonObject goodsInfo(StubServer.Req r) {
        JsonObject g = needGoods(r);
        String sn = str(g, "_id");
        User u = user(r);
        Integer rating = u == null ? null : u.ratings.get(sn);
        boolean canEarn = u == null || rating == null && favoritesLeft(u) > 0;
        JsonArray gallery = g.getAsJsonArray("gallery");
        JsonObject favorite = obj("has_favorite", rating == null ? 2 : rating,
                "favorite", obj("reward_coin", String.valueOf(canEarn ? g.get("favorite_reward_coin").getAsInt() : 0)),
                "not_favorite", obj("reward_coin", String.valueOf(canEarn ? g.get("not_favorite_reward_coin").getAsInt() : 0)));
        JsonObject info = obj("goods_gallery_urls", gallery,
                "detail", "<p>" + str(g, "brief") + "</p><img src=\"" + gallery.get(0).getAsString() + "\" width=\"100%\"/>",
                "counter_price", g.get("counter_price"), "min_normal_price", g.get("min_normal_price"),
                "min_group_price", g.get("min_group_price"), "name", g.get("name"), "brief", g.get("brief"),
                "rebate_count", g.get("rebate_count"), "favorite", favorite);
        JsonArray specs = new JsonArray();
        List<List<String[]>> combos = new ArrayList<>();
        combos.add(new ArrayList<>());
        for (JsonElement e : g.getAsJsonArray("specs")) {
            String name = str(e.getAsJsonObject(), "name");
            JsonArray values = new JsonArray();
            List<List<String[]>> next = new ArrayList<>();
            for (JsonElement v : e.getAsJsonObject().getAsJsonArray("values")) {
                values.add(obj("goods_id", sn, "spec_key", name, "spec_value", v.getAsString()));
                for (List<String[]> combo : combos) {
                    List<String[]> longer = new ArrayList<>(combo);
                    longer.add(new String[]{name, v.getAsString()});
                    next.add(longer);
                }
            }
            combos = next;
            specs.add(obj("name", name, "valueList", values));
        }
        JsonArray products = new JsonArray();
        for (int i = 0; i < combos.size(); i++) {
            JsonArray specifications = new JsonArray();
            for (String[] spec : combos.get(i)) {
                specifications.add(obj("spec_key", spec[0], "spec_value", spec[1]));
            }
            products.add(obj("_id", sn + "-" + (i + 1), "goods_id", sn, "retail_price", g.get("min_group_price"),
                    "retail_coin", g.get("retail_coin"), "postage", 0, "quantity", g.get("stock"),
                    "pic_url", gallery.get(0), "origin_price", g.get("counter_price"), "specifications", specifications));
        }
        return ok("ok", obj("info", info, "specificationList", specs, "productList", products));
    }

    private JsonObject favorite(StubServer.Req r) {
        User u = needUser(r);
        JsonObject g = needGoods(r);
        String sn = str(g, "_id");
        int want = r.getInt("is_favorite", 1) == 1 ? 1 : 0;
        Integer before = u.ratings.get(sn);
        if (before != null && before == want) {
            throw new Refusal(NOT_ALLOWED, "请勿重复评价");
        }
        u.ratings.remove(sn);
        u.ratings.put(sn, want);
        int amount = 0;
        List<JsonObject> awards = new ArrayList<>();
        if (before == null) {
            if (favoritesLeft(u) > 0) {
                amount = g.get(want == 1 ? "favorite_reward_coin" : "not_favorite_reward_coin").getAsInt();
                u.favoritesPaidToday++;
                credit(u, "coin", amount, "评价商品奖励");
            }
            awards = fire(u, "favorite");
        }
        JsonObject fav = seed.getAsJsonObject("favorite");
        int total = fav.get("daily_quota").getAsInt();
        return ok(want == 1 ? "已喜欢" : "已评价", obj("amount", amount, "success", 1,
                "favorite_count", u.favoritesPaidToday, "remain_count", favoritesLeft(u), "total_count", total,
                "desc", fill(str(fav, "desc"), "remain", favoritesLeft(u)), "task_award_info_list", awards));
    }

    private JsonObject favoriteGoods(StubServer.Req r) {
        User u = needUser(r);
        List<JsonObject> liked = new ArrayList<>();
        for (Map.Entry<String, Integer> e : u.ratings.entrySet()) {
            if (e.getValue() == 1) {
                liked.add(goodsBySn.get(e.getKey()));
            }
        }
        Collections.reverse(liked);
        JsonArray list = new JsonArray();
        long now = System.currentTimeMillis() / 1000;
        for (JsonObject g : page(liked, r.getInt("page", 1), r.getInt("count", 20))) {
            long left = Math.max(0, couponEnd(g) - now);
            list.add(obj("_id", g.get("_id"), "goods_image_url", g.getAsJsonArray("gallery").get(0), "name", g.get("name"),
                    "min_group_price", g.get("min_group_price"), "remaining_time", left,
                    "coupon_discount", g.get("coupon_discount"), "rebate_count", g.get("rebate_count"),
                    "price", String.format("%.2f", g.get("min_group_price").getAsDouble()),
                    "remaining_time_desc", left > 0 ? "优惠券剩余" : "优惠已结束"));
        }
        return ok("ok", obj("trace_id", traceId(), "goods_list", list));
    }

    private JsonObject favoriteAwardInfo(StubServer.Req r) {
        User u = needUser(r);
        JsonObject fav = seed.getAsJsonObject("favorite");
        int total = fav.get("daily_quota").getAsInt();
        JsonArray rewards = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("tasks")) {
            JsonObject t = e.getAsJsonObject();
            if ("daily".equals(str(t, "kind")) && "favorite".equals(str(t, "event"))) {
                rewards.add(obj("count", String.valueOf(t.get("target").getAsInt()), "coin_amount", String.valueOf(intOr(t, "coin_amount"))));
            }
        }
        return ok("ok", obj("action_url", fav.get("action_url"), "remain_count", favoritesLeft(u),
                "desc", fill(str(fav, "desc"), "remain", favoritesLeft(u)),
                "appraise_desc", fill(str(fav, "appraise_desc"), "total", total),
                "total_count", total, "favorite_count", u.favoritesPaidToday, "reward_list", rewards));
    }

    private JsonObject shopUrl(StubServer.Req r) {
        JsonObject g = needGoods(r);
        User u = user(r);
        String suffix = "?uid=" + (u == null ? "" : u.id) + "&trace_id=" + (r.body("rec_trace_id") == null ? "" : r.body("rec_trace_id"));
        JsonObject shop = seed.getAsJsonObject("shop");
        return ok("ok", obj("we_app_web_view_short_url", fill(str(shop, "we_app_url"), "sn", str(g, "_id")) + suffix,
                "mobile_short_url", fill(str(shop, "mobile_url"), "sn", str(g, "_id")) + suffix));
    }

    /** Reading reward: an entry opens a session of stages, each reading report of a full stage pays coins. */
    private JsonObject flowExtract(StubServer.Req r) {
        User u = needUser(r);
        JsonObject read = seed.getAsJsonObject("read");
        int stageSeconds = read.get("stage_seconds").getAsInt();
        int daily = read.get("daily_count").getAsInt();
        String behavior = r.body("behavior");
        String token = r.body("token") == null ? "" : r.body("token");
        String flow = r.body("flow_extract_type") == null ? "" : r.body("flow_extract_type");
        int circleTimes = -1;
        int coins = 0;
        JsonObject reward = null;
        if ("entry".equals(behavior)) {
            ReadSession s = new ReadSession();
            s.token = token;
            s.allowed = Math.max(0, Math.min(read.get("stages").getAsInt(), daily - u.readsToday));
            u.reads.put(token, s);
            u.lastRead.put(flow, s);
            circleTimes = s.allowed;
        } else if ("reading".equals(behavior) || "end".equals(behavior)) {
            // a report without a token belongs to the last session of its flow; another session's token never does
            ReadSession s = token.isEmpty() ? u.lastRead.get(flow) : u.reads.get(token);
            if (s == null || s.closed) {
                throw new Refusal(NOT_ALLOWED, "浏览已结束");
            }
            if ("end".equals(behavior)) {
                s.closed = true;
            } else if (r.getInt("reading_time", 0) >= stageSeconds && s.paid < s.allowed && u.readsToday < daily) {
                s.paid++;
                u.readsToday++;
                coins = read.get("coin_per_stage").getAsInt();
                credit(u, "coin", coins, "浏览商品奖励");
                fire(u, "read");
                if (s.paid == s.allowed) {
                    reward = obj("reward_flash", coins * s.paid, "reward_info", "本轮浏览完成，共得" + coins * s.paid + "金币",
                            "next_reward_info", "今日还可浏览" + (daily - u.readsToday) + "次");
                }
            }
        } else {
            throw new Refusal(BAD_PARAM, "behavior错误");
        }
        JsonObject data = obj("circle_times", circleTimes, "extract_flash_coin", coins, "need_read_time", stageSeconds,
                "read_count", u.readsToday, "total_count", daily, "total_time", stageSeconds);
        if (reward != null) {
            data.add("read_count_reward", reward);
        }
        return ok("ok", data);
    }

    private JsonObject uploadImage(StubServer.Req r) {
        needUser(r);
        byte[] image = r.files.get("image_file");
        if (image == null || image.length == 0) {
            throw new Refusal(BAD_PARAM, "请选择图片");
        }
        String path = "/upload/" + nextUploadId++ + ".jpg";
        uploads.put(path, image);
        return ok("上传成功", obj("image_url", "http://" + StubServer.IMAGE_HOST + path, "trace_id", traceId()));
    }

    // ---- orders and comments

    private JsonObject orderList(StubServer.Req r) {
        User u = needUser(r);
        JsonArray list = new JsonArray();
        for (Order o : page(newestFirst(u.orders), r.getInt("page", 1), r.getInt("count", 20))) {
            list.add(orderJson(o));
        }
        return ok("ok", obj("order_list", list));
    }

    private JsonObject comment(StubServer.Req r) {
        User u = needUser(r);
        Order order = null;
        for (Order o : u.orders) {
            if (o.orderId.equals(r.body("order_id"))) {
                order = o;
            }
        }
        if (order == null) {
            throw new Refusal(NOT_FOUND, "订单不存在");
        }
        if (order.hasComment == 1) {
            throw new Refusal(NOT_ALLOWED, "该订单已评价");
        }
        if (order.canComment != 1) {
            throw new Refusal(NOT_ALLOWED, "订单尚未收货，暂不能评价");
        }
        String content = r.body("content");
        if (content == null || content.trim().length() < 10) {
            throw new Refusal(BAD_PARAM, "评论内容不能少于10个字");
        }
        List<String> images = images(r.json.get("images"));
        if (images.isEmpty()) {
            throw new Refusal(BAD_PARAM, "评论至少附加1张图片");
        }
        order.hasComment = 1;
        order.canComment = 0;
        order.content = content;
        order.images = images;
        order.commented = now();
        credit(u, "cash", order.rebate, "评价返现");
        return ok("评价成功", obj("rebate_count", order.rebate, "task_award_info_list", fire(u, "comment")));
    }

    private JsonObject commentList(StubServer.Req r) {
        User u = needUser(r);
        int commented = r.getInt("has_commented", 0) == 1 ? 1 : 0;
        List<Order> picked = new ArrayList<>();
        for (Order o : newestFirst(u.orders)) {
            if (o.hasComment == commented) {
                picked.add(o);
            }
        }
        JsonArray list = new JsonArray();
        for (Order o : page(picked, r.getInt("page", 1), r.getInt("count", 20))) {
            JsonObject item = orderJson(o);
            item.addProperty("avatar_image", u.avatar);
            item.addProperty("nick_name", u.name);
            item.addProperty("trace_id", traceId());
            item.addProperty("dt", commented == 1 ? o.commented : o.created);
            item.addProperty("content", o.content);
            item.addProperty("comment_status_desc", commented == 1
                    ? String.format("已返现¥%.2f", o.rebate) : String.format("评价可赚¥%.2f", o.rebate));
            item.add("img_list", array(o.images));
            list.add(item);
        }
        return ok("ok", obj("comment_list", list));
    }

    // ---- accounts

    private JsonObject sendSms(StubServer.Req r) {
        String phone = needPhone(r);
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, new String[]{code, String.valueOf(System.currentTimeMillis() + 5 * 60 * 1000)});
        System.out.println("[stub-server] SMS code for " + phone + ": " + code);
        return ok("验证码已发送", new JsonObject());
    }

    private JsonObject smsLogin(StubServer.Req r) {
        String phone = needPhone(r);
        checkSms(phone, r.body("sms_validate_code"));
        User u = userWithPhone(phone);
        if (u == null) {
            u = newUser(str(seed.getAsJsonObject("new_user"), "name_prefix") + phone.substring(phone.length() - 4));
            u.phone = phone;
        }
        List<JsonObject> awards = login(u, r);
        return ok("登录成功", obj("yid", u.yid, "user_name", u.name, "user_id", u.id, "task_award_info_list", awards));
    }

    private User userWithPhone(String phone) {
        for (User each : usersById.values()) {
            if (phone.equals(each.phone)) {
                return each;
            }
        }
        return null;
    }

    private JsonObject thirdPartLogin(StubServer.Req r) {
        if (!"wechat".equals(r.body("login_type"))) {
            throw new Refusal(BAD_PARAM, "不支持的登录方式");
        }
        String code = r.body("code");
        if (code == null || code.isEmpty()) {
            throw new Refusal(BAD_PARAM, "缺少code");
        }
        String openId = "wx" + UUID.nameUUIDFromBytes(code.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        User u = null;
        for (User each : usersById.values()) {
            if (openId.equals(each.openId)) {
                u = each;
            }
        }
        if (u == null) {
            u = newUser(str(seed.getAsJsonObject("new_user"), "wechat_name_prefix") + openId.substring(openId.length() - 4));
            u.openId = openId;
        }
        List<JsonObject> awards = login(u, r);
        return ok("登录成功", obj("wechat_open_id", u.openId, "access_token", hex(16), "yid", u.yid,
                "user_name", u.name, "user_id", u.id, "task_award_info_list", awards));
    }

    private JsonObject autoLogin(StubServer.Req r) {
        User u = usersByYid.get(r.get("yid"));
        if (u == null) {
            throw new Refusal(NOT_LOGGED_IN, "登录已失效，请重新登录");
        }
        login(u, r);
        return ok("登录成功", obj("yid", u.yid, "user_name", u.name, "user_id", u.id));
    }

    private JsonObject userInfo(StubServer.Req r) {
        User u = needUser(r);
        rollDay(u);
        JsonObject info = obj("_id", u.id, "user_name", u.name, "nick_name", u.name, "avatar_image", u.avatar,
                "cash_balance", u.cash, "coin_balance", u.coins, "phone_number", u.phone, "phone_bound", !u.phone.isEmpty(),
                "wechat_open_id", u.openId, "has_password", false, "extract_cash_upper_limit", u.cash,
                "novice_extract_status", u.noviceWithdrawn ? "1" : "0");
        return ok("ok", obj("cash_exchange_info", cashExchangeInfo(), "cash_exchange", u.cashExchangedToday,
                "extract_cash_type", "wechat", "user_info", info));
    }

    private JsonObject bind(StubServer.Req r) {
        User u = needUser(r);
        if (!"phone".equals(r.body("bind_type"))) {
            throw new Refusal(BAD_PARAM, "不支持的绑定方式");
        }
        if (!u.phone.isEmpty()) {
            throw new Refusal(ACCOUNT_HAS_PHONE, "该账户已绑定手机号");
        }
        String phone = needPhone(r);
        checkSms(phone, r.body("sms_validate_code"));
        if (userWithPhone(phone) != null) {
            throw new Refusal(PHONE_TAKEN, "该手机号已与其他账号绑定");
        }
        u.phone = phone;
        return ok("绑定成功", new JsonObject());
    }

    private JsonObject deviceInfo(StubServer.Req r) {
        Device d = needDevice(r);
        return ok("ok", obj("guide_first", d.guideFirst, "guide_finish", d.guideFinish, "has_user_login", d.hadLogin));
    }

    private JsonObject modifyDevice(StubServer.Req r) {
        Device d = needDevice(r);
        if (r.getInt("guide_first", 0) == 1) {
            d.guideFirst = true;
        }
        if (r.getInt("guide_finish", 0) == 1) {
            d.guideFinish = true;
            User u = user(r);
            if (u != null) {
                fire(u, "guide");
            }
        }
        return ok("ok", obj("guide_first", d.guideFirst, "guide_finish", d.guideFinish, "has_user_login", d.hadLogin));
    }

    private JsonObject conf(StubServer.Req r) {
        JsonObject data = seed.getAsJsonObject("conf").deepCopy();
        JsonObject exchange = seed.getAsJsonObject("exchange");
        data.add("extract", obj("coin_to_cash_rate", exchange.get("coin_to_cash_rate"),
                "coin_exchange_low_amount", exchange.get("coin_exchange_low_amount")));
        return ok("ok", data);
    }

    private JsonObject taskList(StubServer.Req r) {
        User u = user(r);
        if (u != null) {
            rollDay(u);
        }
        int quota = seed.getAsJsonObject("favorite").get("daily_quota").getAsInt();
        JsonArray groups = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("task_groups")) {
            JsonObject group = e.getAsJsonObject().deepCopy();
            if ("progress_bar".equals(str(group, "show_type"))) {
                group.addProperty("favor_count", (u == null ? 0 : u.favoritesPaidToday) + "/" + quota);
            } else {
                JsonArray tasks = new JsonArray();
                for (JsonElement te : seed.getAsJsonArray("tasks")) {
                    JsonObject t = te.getAsJsonObject();
                    if (!str(t, "kind").equals(str(group, "kind"))) {
                        continue;
                    }
                    boolean daily = "daily".equals(str(t, "kind"));
                    String key = str(t, "key");
                    int target = t.get("target").getAsInt();
                    int count = u == null ? 0 : (daily ? u.dayEvents : u.events).getOrDefault(str(t, "event"), 0);
                    boolean done = u != null && (daily ? u.dayTasksDone : u.tasksDone).contains(key);
                    tasks.add(obj("title", t.get("title"), "title_en", key, "description", t.get("description"),
                            "coin_amount", intOr(t, "coin_amount") > 0 ? String.valueOf(intOr(t, "coin_amount")) : "",
                            "cash_amount", t.has("cash_amount") ? money(t.get("cash_amount").getAsDouble()) : "",
                            "button_text", t.get("button_text"), "redirect_type", t.get("redirect_type"),
                            "redirect_target", t.get("redirect_target"), "task_type", daily ? 2 : 1, "online", true,
                            "task_status", done ? 1 : 0, "percent_status", Math.min(count, target) + "/" + target));
                }
                group.remove("kind");
                group.add("task_list", tasks);
            }
            groups.add(group);
        }
        return ok("ok", obj("task", groups));
    }

    // ---- money

    private JsonObject balanceDetail(StubServer.Req r) {
        User u = needUser(r);
        String type = "coin".equals(r.body("type")) ? "coin" : "cash";
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject entry : u.ledger) {
            if (type.equals(str(entry, "type"))) {
                entries.add(entry);
            }
        }
        Collections.reverse(entries);
        JsonArray list = new JsonArray();
        for (JsonObject entry : page(entries, r.getInt("page", 1), r.getInt("count", 20))) {
            double amount = entry.get("value").getAsDouble();
            String text = "coin".equals(type) ? String.valueOf((long) amount) : String.format("%.2f", Math.abs(amount));
            if ("cash".equals(type)) {
                text = (amount < 0 ? "-" : "") + text;
            }
            list.add(obj("_id", entry.get("_id"), "desc", entry.get("desc"), "operate_time", entry.get("operate_time"),
                    "amount", "<font color='" + (amount < 0 ? "#38414e" : "#f94e48") + "'>" + (amount > 0 ? "+" : "") + text + "</font>"));
        }
        return ok("ok", obj("balance_detail_list", list));
    }

    private JsonObject cashCopy(StubServer.Req r) {
        User u = needUser(r);
        JsonObject wallet = seed.getAsJsonObject("wallet");
        JsonObject exchange = seed.getAsJsonObject("exchange");
        int rate = exchange.get("coin_to_cash_rate").getAsInt();
        long cents = u.coins * 100 / rate;
        long coins = cents * rate / 100;
        return ok("ok", obj("can_exchange_coin", coins, "cash_exchange_info", cashExchangeInfo(),
                "coin_exchange_info", fill(str(wallet, "coin_exchange_info"), "coins", coins, "cash", String.format("%.2f", cents / 100.0)),
                "coin_exchange_rule", fill(str(wallet, "coin_exchange_rule"), "low", exchange.get("coin_exchange_low_amount").getAsInt(), "rate", rate),
                "coin_to_cash_rate", fill(str(wallet, "coin_to_cash_rate"), "rate", rate)));
    }

    private JsonObject coinExchange(StubServer.Req r) {
        User u = needUser(r);
        JsonObject exchange = seed.getAsJsonObject("exchange");
        int rate = exchange.get("coin_to_cash_rate").getAsInt();
        int low = exchange.get("coin_exchange_low_amount").getAsInt();
        long amount = r.getInt("coin_amount", 0);
        if (amount <= 0) {
            throw new Refusal(BAD_PARAM, "兑换金币数错误");
        }
        if (amount > u.coins) {
            throw new Refusal(NO_BALANCE, "金币余额不足");
        }
        long cents = amount * 100 / rate;
        if (amount < low || cents == 0) {
            throw new Refusal(LIMIT, "金币满" + low + "才能兑换");
        }
        long used = cents * rate / 100;
        credit(u, "coin", -used, "金币兑换现金");
        credit(u, "cash", cents / 100.0, "金币兑换现金");
        return ok("兑换成功", obj("coin_amount", used, "cash_amount", cents / 100.0));
    }

    private JsonObject cashExchange(StubServer.Req r) {
        User u = needUser(r);
        rollDay(u);
        JsonObject exchange = seed.getAsJsonObject("exchange");
        double cash = exchange.get("cash_exchange_cash").getAsDouble();
        long coins = exchange.get("cash_exchange_coins").getAsLong();
        if (u.cashExchangedToday) {
            throw new Refusal(LIMIT, "兑换次数已达到今日上限");
        }
        if (u.cash < cash) {
            throw new Refusal(NO_BALANCE, "现金余额不足");
        }
        u.cashExchangedToday = true;
        credit(u, "cash", -cash, "现金兑换金币");
        credit(u, "coin", coins, "现金兑换金币");
        return ok("兑换成功", obj("coin_amount", coins, "cash_amount", cash));
    }

    private JsonObject denominations(StubServer.Req r) {
        User u = user(r);
        JsonObject withdraw = seed.getAsJsonObject("withdraw");
        JsonArray items = new JsonArray();
        for (JsonElement e : withdraw.getAsJsonArray("denominations")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            String reject = "";
            if (u == null) {
                reject = "请先登录";
            } else if ("novice".equals(str(item, "type")) && u.noviceWithdrawn) {
                reject = "新手提现仅限1次";
            } else if (u.cash < item.get("denomination").getAsDouble()) {
                reject = "余额不足";
            }
            item.addProperty("status", reject.isEmpty() ? "open" : "close");
            item.addProperty("reject_desc", reject);
            item.addProperty("exclude_channel", "");
            items.add(item);
        }
        JsonArray outer = new JsonArray();
        outer.add(items);
        boolean frozen = u != null && u.frozen > 0;
        return ok("ok", obj("extract_cashs", outer, "notice", withdraw.get("notice"),
                "freeze_amount", frozen ? String.format("提现中：<font color='#f94e48'>%.2f元</font>", u.frozen) : "",
                "freeze_desc", frozen ? str(withdraw, "freeze_desc") : ""));
    }

    private JsonObject extractCash(StubServer.Req r) {
        User u = needUser(r);
        int amount = r.getInt("amount", 0);
        String type = r.body("type");
        JsonObject withdraw = seed.getAsJsonObject("withdraw");
        JsonObject picked = null;
        for (JsonElement e : withdraw.getAsJsonArray("denominations")) {
            JsonObject d = e.getAsJsonObject();
            if ((int) d.get("denomination").getAsDouble() == amount && (type == null || type.equals(str(d, "type")))) {
                picked = d;
            }
        }
        if (amount <= 0 || picked == null) {
            throw new Refusal(BAD_PARAM, "提现金额错误");
        }
        boolean novice = "novice".equals(str(picked, "type"));
        if (novice && u.noviceWithdrawn) {
            throw new Refusal(LIMIT, "新手提现仅限1次");
        }
        if (amount > u.cash) {
            throw new Refusal(NO_BALANCE, "余额不足");
        }
        if (novice) {
            u.noviceWithdrawn = true;
        }
        credit(u, "cash", -amount, "提现");
        u.frozen += amount;
        return ok("提现申请已提交", obj("content_img_url", withdraw.get("content_img_url"), "sub_content", withdraw.get("sub_content")));
    }

    // ---- state helpers

    private User newUser(String name) {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.yid = hex(16);
        u.name = name;
        u.avatar = str(seed.getAsJsonObject("new_user"), "avatar_image");
        for (JsonElement e : seed.getAsJsonArray("orders")) {
            JsonObject template = e.getAsJsonObject();
            JsonObject g = goodsBySn.get(str(template, "goods_sn"));
            Order o = new Order();
            o.id = nextOrderId++;
            o.orderId = "LM" + LocalDate.now().toString().replace("-", "") + String.format("%06d", o.id);
            o.sn = str(g, "_id");
            o.name = str(g, "name");
            o.thumb = g.getAsJsonArray("gallery").get(0).getAsString();
            o.price = g.get("min_group_price").getAsDouble();
            o.count = template.get("count").getAsInt();
            o.rebate = round2(g.get("rebate_count").getAsDouble() * o.count);
            o.canComment = template.get("can_comment").getAsInt();
            o.created = now();
            u.orders.add(o);
        }
        usersById.put(u.id, u);
        usersByYid.put(u.yid, u);
        return u;
    }

    /** Records the login on the device and fires the login tasks (and the guide task where the device finished the guide). */
    private List<JsonObject> login(User u, StubServer.Req r) {
        String deviceId = r.get("device_id");
        Device d = deviceId == null || deviceId.isEmpty() ? null : device(deviceId);
        if (d != null) {
            d.hadLogin = true;
        }
        List<JsonObject> awards = fire(u, "login");
        if (d != null && d.guideFinish) {
            awards.addAll(fire(u, "guide"));
        }
        return awards;
    }

    /** Counts an event and pays every task it completes; answers the awards as the app's CoinAward list. */
    private List<JsonObject> fire(User u, String event) {
        rollDay(u);
        u.events.merge(event, 1, Integer::sum);
        u.dayEvents.merge(event, 1, Integer::sum);
        List<JsonObject> awards = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("tasks")) {
            JsonObject t = e.getAsJsonObject();
            if (!event.equals(str(t, "event"))) {
                continue;
            }
            boolean daily = "daily".equals(str(t, "kind"));
            Set<String> done = daily ? u.dayTasksDone : u.tasksDone;
            int count = (daily ? u.dayEvents : u.events).get(event);
            if (done.contains(str(t, "key")) || count < t.get("target").getAsInt()) {
                continue;
            }
            done.add(str(t, "key"));
            int coins = intOr(t, "coin_amount");
            double cash = t.has("cash_amount") ? t.get("cash_amount").getAsDouble() : 0;
            if (coins > 0) {
                credit(u, "coin", coins, str(t, "title"));
            }
            if (cash > 0) {
                credit(u, "cash", cash, str(t, "title"));
            }
            awards.add(obj("type", t.get("award_type"), "des", t.get("award_desc"), "img", "", "coin_amount", coins));
        }
        return awards;
    }

    private void credit(User u, String type, double amount, String desc) {
        if ("coin".equals(type)) {
            u.coins += (long) amount;
        } else {
            u.cash = round2(u.cash + amount);
        }
        u.ledger.add(obj("_id", String.valueOf(nextEntryId++), "type", type, "value", amount, "desc", desc, "operate_time", now()));
    }

    private void rollDay(User u) {
        String today = LocalDate.now().toString();
        if (!today.equals(u.day)) {
            u.day = today;
            u.dayEvents.clear();
            u.dayTasksDone.clear();
            u.favoritesPaidToday = 0;
            u.readsToday = 0;
            u.cashExchangedToday = false;
        }
    }

    private int favoritesLeft(User u) {
        rollDay(u);
        return Math.max(0, seed.getAsJsonObject("favorite").get("daily_quota").getAsInt() - u.favoritesPaidToday);
    }

    /** The user named by the body's yid or user_id, else by the query's (every request carries both). */
    private User user(StubServer.Req r) {
        for (String source : new String[]{"body", "query"}) {
            String yid = "body".equals(source) ? r.body("yid") : r.query.get("yid");
            String id = "body".equals(source) ? r.body("user_id") : r.query.get("user_id");
            if (yid != null && usersByYid.containsKey(yid)) {
                return usersByYid.get(yid);
            }
            if (id != null && usersById.containsKey(id)) {
                return usersById.get(id);
            }
        }
        return null;
    }

    private User needUser(StubServer.Req r) {
        User u = user(r);
        if (u == null) {
            throw new Refusal(NOT_LOGGED_IN, "请先登录");
        }
        rollDay(u);
        return u;
    }

    private JsonObject needGoods(StubServer.Req r) {
        JsonObject g = goodsBySn.get(r.body("goods_sn"));
        if (g == null) {
            throw new Refusal(NOT_FOUND, "商品不存在");
        }
        return g;
    }

    private String needPhone(StubServer.Req r) {
        String phone = r.body("phone_number");
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new Refusal(BAD_PHONE, "请输入正确的手机号");
        }
        return phone;
    }

    private void checkSms(String phone, String code) {
        String[] sms = smsCodes.get(phone);
        if (sms == null || Long.parseLong(sms[1]) < System.currentTimeMillis() || !sms[0].equals(code)) {
            throw new Refusal(BAD_CODE, "验证码错误或已过期");
        }
        smsCodes.remove(phone);
    }

    private Device needDevice(StubServer.Req r) {
        String id = r.get("device_id");
        if (id == null || id.isEmpty()) {
            throw new Refusal(BAD_PARAM, "缺少device_id");
        }
        return device(id);
    }

    private Device device(String id) {
        Device d = devices.get(id);
        if (d == null) {
            d = new Device();
            devices.put(id, d);
        }
        return d;
    }

    private String cashExchangeInfo() {
        JsonObject exchange = seed.getAsJsonObject("exchange");
        return fill(str(seed.getAsJsonObject("wallet"), "cash_exchange_info"),
                "cash", money(exchange.get("cash_exchange_cash").getAsDouble()), "coins", exchange.get("cash_exchange_coins").getAsLong());
    }

    private JsonObject homeTexts() {
        JsonObject data = seed.getAsJsonObject("home").deepCopy();
        data.addProperty("trace_id", traceId());
        return data;
    }

    private long couponEnd(JsonObject g) {
        return startSeconds + g.get("coupon_hours").getAsLong() * 3600;
    }

    private JsonArray goodsArray(List<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject g : list) {
            JsonObject item = new JsonObject();
            for (String key : new String[]{"_id", "name", "counter_price", "min_group_price", "min_normal_price", "retail_coin",
                    "promotion_rate", "is_hot", "coupon_min_order_amount", "coupon_discount", "sold_quantity",
                    "coupon_remain_quantity", "rebate_count"}) {
                item.add(key, g.get(key));
            }
            item.add("goods_image_url", g.getAsJsonArray("gallery").get(0));
            item.addProperty("coupon_end_time", g.get("coupon_hours").getAsInt() > 0 ? couponEnd(g) : 0);
            out.add(item);
        }
        return out;
    }

    private static JsonObject orderJson(Order o) {
        return obj("_id", o.id, "order_id", o.orderId, "goods_name", o.name, "goods_thumbnail_url", o.thumb,
                "price", o.price, "count", o.count, "rebate_count", o.rebate, "has_comment", o.hasComment,
                "can_comment", o.canComment, "order_amount", round2(o.price * o.count));
    }

    private static List<Order> newestFirst(List<Order> orders) {
        List<Order> list = new ArrayList<>(orders);
        Collections.reverse(list);
        return list;
    }

    /** The image URLs of a comment: a JSON array, or the text of one as the app sends it. */
    private static List<String> images(JsonElement e) {
        List<String> list = new ArrayList<>();
        if (e == null || e.isJsonNull()) {
            return list;
        }
        if (e.isJsonPrimitive()) {
            try {
                e = new JsonParser().parse(e.getAsString());
            } catch (RuntimeException notJson) {
                for (String part : e.getAsString().replaceAll("[\\[\\]\"]", "").split(",")) {
                    if (!part.trim().isEmpty()) {
                        list.add(part.trim());
                    }
                }
                return list;
            }
        }
        if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                if (!item.getAsString().isEmpty()) {
                    list.add(item.getAsString());
                }
            }
        } else if (e.isJsonPrimitive() && !e.getAsString().isEmpty()) {
            list.add(e.getAsString());
        }
        return list;
    }

    private static <T> List<T> page(List<T> all, int page, int count) {
        int from = (Math.max(page, 1) - 1) * Math.max(count, 1);
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(count, 1))));
    }

    private String traceId() {
        return hex(8);
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private String now() {
        return timeFormat.format(new Date());
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** An amount of yuan as text: 1 for 1.0, 0.35 for 0.35. */
    private static String money(double v) {
        return java.math.BigDecimal.valueOf(round2(v)).stripTrailingZeros().toPlainString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int intOr(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    /** The template with each {name} replaced by the value after it. */
    private static String fill(String template, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            template = template.replace("{" + pairs[i] + "}", String.valueOf(pairs[i + 1]));
        }
        return template;
    }

    private static JsonObject ok(String msg, JsonObject data) {
        return obj("code", 1, "msg", msg, "data", data);
    }

    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], element(pairs[i + 1]));
        }
        return o;
    }

    private static JsonArray array(List<?> list) {
        JsonArray a = new JsonArray();
        for (Object item : list) {
            a.add(element(item));
        }
        return a;
    }

    private static JsonElement element(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        } else if (v instanceof List) {
            return array((List<?>) v);
        }
        return new JsonPrimitive(String.valueOf(v));
    }
}
