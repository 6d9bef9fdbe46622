/*
 * Part of the backend stand-in (see StandInServer): everything it has been sent, in memory, plus the
 * seed (agreements, goods, sessions, topics...) read from auction-seed.json beside it. It also moves
 * the lots by the clock (settle) and keeps the wallets (credit/debit, money rows).
 */
package auctionserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import auctionserver.StandInServer.Fail;

public final class Store {
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    /** The keys of a lot, in the order of the app's GoodsDetailM / OrderDetailM. */
    private static final List<String> GOODS_KEYS = Arrays.asList("id", "type", "status", "sessionId", "userId", "nickName", "avatar",
            "name", "subhead", "picture", "pictureDetails", "brand", "wineAge", "barrelShape", "weight", "condition", "origin", "wineType",
            "alcoholicStrength", "netContent", "textDetails", "browseNum", "currentPrice", "startingPrice", "earnestMoney", "markUp",
            "reservePrice", "startTime", "endTime", "showTime", "bidNum", "winAuctionUserId", "winAuctionPrice", "winUserNickName",
            "winUserCryptonym", "winUserAvatar", "fuWuFei", "brokerage", "winUserBrokerage", "orderNumber", "bidDeadline",
            "retainageDeadline", "retainagePayTime", "deliverDeadline", "deliverTime", "receiveDeadline", "consigneeName", "consigneeTel",
            "consigneeAddress", "expressCompany", "expressNumber", "afterSaleType", "afterSaleStatus", "cancelReason", "createTime");
    private static final List<String> WIN_KEYS = Arrays.asList("winAuctionUserId", "winAuctionPrice", "winUserNickName", "winUserCryptonym",
            "winUserAvatar", "brokerage", "winUserBrokerage", "orderNumber", "bidDeadline", "retainageDeadline", "retainagePayTime",
            "deliverDeadline", "deliverTime", "receiveDeadline", "consigneeName", "consigneeTel", "consigneeAddress", "expressCompany",
            "expressNumber", "afterSaleType", "afterSaleStatus");

    public final List<Map<String, Object>> users = new ArrayList<>();
    /** The last SMS code sent to each phone. */
    public final Map<String, String> codes = new HashMap<>();
    /** The code of the last SMS sent, to any phone. */
    public volatile String lastCode;
    public final Map<String, Object> seed;
    public final List<Map<String, Object>> goods = new ArrayList<>(), sessions = new ArrayList<>();
    /** Every bid, newest first: goodsId, userId and the BID row fields. */
    public final List<Map<String, Object>> bids = new ArrayList<>();
    /** Standing automatic bids: goodsId, userId, ceiling, anonymous. */
    public final List<Map<String, Object>> autoBids = new ArrayList<>();
    /** Deposits: goodsId, userId, money, role ("buyer" for a lot's deposit, "seller" for a fast auction's listing deposit), state. */
    public final List<Map<String, Object>> deposits = new ArrayList<>();
    public final List<Map<String, Object>> topics = new ArrayList<>(), posts = new ArrayList<>(), comments = new ArrayList<>();
    public final List<Map<String, Object>> addresses = new ArrayList<>(), moneyRows = new ArrayList<>(), messages = new ArrayList<>();
    public final List<Map<String, Object>> topUps = new ArrayList<>(), withdrawals = new ArrayList<>(), feedbacks = new ArrayList<>();
    /** After-sale requests by goodsId (with the status to go back to). */
    public final Map<String, Map<String, Object>> afterSales = new HashMap<>();
    /** Follows and likes, as "userId|type|id" (type: focus 1 goods / 2 topic; like 1 topic / 2 post / 3 comment). */
    public final Set<String> focuses = new LinkedHashSet<>(), likes = new LinkedHashSet<>();
    /** Uploaded files by name, served back under /pm/files/. */
    public final Map<String, byte[]> files = new HashMap<>();
    private String base;
    private long lastId = 1000;

    Store() {
        try (Reader reader = new InputStreamReader(Store.class.getResourceAsStream("/auction-seed.json"), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(reader, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
        } catch (Exception e) {
            throw new IllegalStateException("auction-seed.json", e);
        }
        loadSeed();
        settle();
    }

    /** Registers an endpoint that first brings the store up to date (picture addresses, the clock). */
    static void route(StandInServer server, String path, StandInServer.Handler handler) {
        server.route(path, req -> {
            server.store.begin(server.baseUrl());
            return handler.handle(req);
        });
    }

    /** Called at the start of each request: the seed's pictures get this server's address once, then the lots move by the clock. */
    public void begin(String baseUrl) {
        if (base == null) {
            base = baseUrl;
            for (Object node : Arrays.asList(seed, goods, sessions, bids, topics, posts, comments, messages)) absolutize(node);
        }
        settle();
    }

    /** The absolute address of a served file name. */
    public String fileUrl(String name) {
        return (base == null ? "/pm/" : base) + "files/" + name;
    }

    @SuppressWarnings("unchecked")
    private void absolutize(Object node) {
        if (node instanceof List) {
            for (Object o : (List<Object>) node) absolutize(o);
        } else if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                if (e.getValue() instanceof String && Arrays.asList("picture", "avatar", "pictureDetails", "winUserAvatar", "url").contains(e.getKey())) {
                    List<String> parts = new ArrayList<>();
                    for (String p : ((String) e.getValue()).split(",")) parts.add(p.startsWith("files/") ? fileUrl(p.substring(6)) : p);
                    e.setValue(String.join(",", parts));
                } else {
                    absolutize(e.getValue());
                }
            }
        }
    }

    // ---- seed ----

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> seedList(String key) {
        Object list = seed.get(key);
        return list == null ? new ArrayList<>() : (List<Map<String, Object>>) list;
    }

    private void loadSeed() {
        long now = System.currentTimeMillis();
        for (Map<String, Object> s : seedList("sessions")) {
            Map<String, Object> session = new LinkedHashMap<>();
            session.put("id", id(s.get("id")));
            session.put("name", s.get("name"));
            session.put("picture", s.get("picture"));
            session.put("startTime", date(now + (long) (num(s.get("startMinutes")) * MINUTE)));
            session.put("endTime", date(now + (long) (num(s.get("endMinutes")) * MINUTE)));
            sessions.add(session);
        }
        for (Map<String, Object> s : seedList("goods")) {
            Map<String, Object> g = newGoods(id(s.get("id")), (int) num(s.get("type")), id(s.get("userId")));
            for (String key : GOODS_KEYS) if (s.containsKey(key) && !key.equals("id") && !key.equals("type")) g.put(key, s.get(key) instanceof Double ? id(s.get(key)) : s.get(key));
            for (String key : Arrays.asList("startingPrice", "reservePrice", "earnestMoney", "markUp", "fuWuFei")) g.put(key, money(g.get(key)));
            g.put("currentPrice", g.get("startingPrice"));
            g.put("browseNum", (int) num(s.get("browseNum")));
            if (!s.containsKey("nickName")) {
                g.put("nickName", "示例商城");
                g.put("avatar", "files/avatar-platform.png");
            }
            Map<String, Object> session = find(sessions, id(s.get("sessionId")));
            if (session == null) session = new HashMap<>();
            g.put("startTime", s.containsKey("startMinutes") ? date(now + (long) (num(s.get("startMinutes")) * MINUTE)) : session.get("startTime"));
            g.put("endTime", s.containsKey("endMinutes") ? date(now + (long) (num(s.get("endMinutes")) * MINUTE)) : session.get("endTime"));
            g.put("showTime", date(millis(g.get("startTime")) - DAY));
            g.put("createTime", date(millis(g.get("startTime")) - 2 * DAY));
            g.put("status", 8);
            goods.add(g);
        }
        for (Map<String, Object> s : seedList("bids")) { // oldest first in the seed
            Map<String, Object> g = find(goods, id(s.get("goodsId")));
            Map<String, Object> bid = bidRow(g, id(s.get("userId")), (String) s.get("nickName"), (String) s.get("avatar"),
                    Boolean.TRUE.equals(s.get("anonymous")), false, dec(s.get("price")));
            bid.put("createTime", date(now + (long) (num(s.get("minutes")) * MINUTE)));
        }
        for (String[] kind : new String[][] {{"topics", "t"}, {"posts", "p"}, {"comments", "c"}}) {
            List<Map<String, Object>> target = kind[1].equals("t") ? topics : kind[1].equals("p") ? posts : comments;
            for (Map<String, Object> s : seedList(kind[0])) {
                Map<String, Object> r = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : s.entrySet()) {
                    if (e.getKey().equals("minutes")) continue;
                    r.put(e.getKey(), e.getValue() instanceof Double ? (Object) (int) num(e.getValue()) : e.getValue());
                }
                r.put("id", id(s.get("id")));
                r.putIfAbsent("userId", "");
                r.putIfAbsent("likeNum", 0);
                r.putIfAbsent("commentNum", 0);
                r.put("createTime", date(now + (long) (num(s.get("minutes")) * MINUTE)));
                target.add(r);
            }
        }
        for (Map<String, Object> c : comments) {
            Map<String, Object> owner = contentOf((int) num(c.get("type")), id(c.get("dynamicOrTopicId")));
            if (owner != null) owner.put("commentNum", (int) num(owner.get("commentNum")) + 1);
        }
        topics.sort((a, b) -> ((String) b.get("createTime")).compareTo((String) a.get("createTime")));
        posts.sort((a, b) -> ((String) b.get("createTime")).compareTo((String) a.get("createTime")));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> seedMap(String key) {
        return (Map<String, Object>) seed.get(key);
    }

    /** A seed list (banners, brands...) as it is, for answering. */
    public Object seedValue(String key) {
        return seed.get(key);
    }

    // ---- values ----

    public synchronized String newId() {
        return String.valueOf(++lastId);
    }

    public static String now() {
        return date(System.currentTimeMillis());
    }

    public static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** A "yyyy-MM-dd HH:mm:ss" date in millis; none → far future. */
    public static long millis(Object date) {
        if (date == null || date.toString().isEmpty()) return Long.MAX_VALUE;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date.toString()).getTime();
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }

    /** A number from a stored or sent value (Double, Integer or numeric text); 0 when none. */
    public static BigDecimal dec(Object value) {
        if (value instanceof Number) return BigDecimal.valueOf(((Number) value).doubleValue());
        if (value == null || value.toString().trim().isEmpty()) return BigDecimal.ZERO;
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static double num(Object value) {
        return dec(value).doubleValue();
    }

    /** Money as the app shows it: a numeric string with two decimals. */
    public static String money(Object value) {
        return (value instanceof BigDecimal ? (BigDecimal) value : dec(value)).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** An id as text ("101", not "101.0"); null stays null. */
    public static String id(Object value) {
        if (value == null) return null;
        if (value instanceof Number) return BigDecimal.valueOf(((Number) value).doubleValue()).stripTrailingZeros().toPlainString();
        return value.toString();
    }

    public static Map<String, Object> find(List<Map<String, Object>> list, String id) {
        if (id == null) return null;
        for (Map<String, Object> r : list) if (id.equals(r.get("id"))) return r;
        return null;
    }

    /** One page of a list: {"rows":[...],"total":n}; pageNum is 1-based. */
    public static Map<String, Object> page(List<?> rows, StandInServer.Req req) {
        int num = Math.max(1, req.getInt("pageNum", 1)), size = Math.max(1, req.getInt("pageSize", 10));
        long from = (long) (num - 1) * size;
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("rows", from >= rows.size() ? new ArrayList<>() : new ArrayList<>(rows.subList((int) from, (int) Math.min(rows.size(), from + size))));
        page.put("total", rows.size());
        return page;
    }

    /** The statuses of a comma-separated filter ("13,14"); empty when none was sent. */
    public static Set<Integer> statuses(String text) {
        Set<Integer> set = new LinkedHashSet<>();
        for (String s : text.split(",")) if (!s.trim().isEmpty()) set.add((int) num(s.trim()));
        return set;
    }

    // ---- users ----

    /** A new account with the defaults a registration gets. */
    public Map<String, Object> addUser(String phone, String password) {
        Map<String, Object> user = new LinkedHashMap<>();
        String id = newId();
        user.put("id", id);
        user.put("phoneNumber", phone);
        user.put("password", password);
        user.put("paymentCode", "");
        user.put("balance", "0.00");
        user.put("nickName", "酒友" + id);
        user.put("avatar", "");
        user.put("signature", null);
        user.put("focusNum", "0");
        user.put("issueNum", "0");
        users.add(user);
        return user;
    }

    public Map<String, Object> userByPhone(String phone) {
        for (Map<String, Object> user : users) {
            if (phone.equals(user.get("phoneNumber"))) return user;
        }
        return null;
    }

    public Map<String, Object> user(String id) {
        for (Map<String, Object> user : users) {
            if (id != null && id.equals(user.get("id"))) return user;
        }
        return null;
    }

    /** The user as the app is sent it: neither the login password nor the payment password, only whether one is set. */
    public static Map<String, Object> shown(Map<String, Object> user) {
        Map<String, Object> copy = new LinkedHashMap<>(user);
        copy.remove("password");
        Object pay = user.get("paymentCode");
        copy.put("paymentCode", pay == null || "".equals(pay) ? "" : "******");
        return copy;
    }

    /** The SMS code last sent to the phone must be the one given; it is used up once it matches. */
    public void checkCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(codes.get(phone))) throw new Fail("验证码不正确！");
        codes.remove(phone);
    }

    /** A payment from the user's money needs their payment password. */
    public static void checkPaymentCode(Map<String, Object> user, String code) {
        if (code.isEmpty() || !code.equals(user.get("paymentCode"))) throw new Fail("密码错误，请重新输入！");
    }

    /** The user a request names by its userId; a Fail when there is none. */
    public Map<String, Object> needUser(String id) {
        Map<String, Object> user = user(id);
        if (user == null) throw new Fail("请先登录");
        return user;
    }

    /** Refreshes a user's focusNum (follows) and issueNum (posts + topics). */
    public void recount(String userId) {
        Map<String, Object> user = user(userId);
        if (user == null) return;
        int focus = 0, issue = 0;
        for (String f : focuses) if (f.startsWith(userId + "|")) focus++;
        for (Map<String, Object> r : topics) if (userId.equals(r.get("userId"))) issue++;
        for (Map<String, Object> r : posts) if (userId.equals(r.get("userId"))) issue++;
        user.put("focusNum", String.valueOf(focus));
        user.put("issueNum", String.valueOf(issue));
    }

    /** A row with its author's current nickName/avatar (seed authors keep their own). */
    public Map<String, Object> withAuthor(Map<String, Object> row) {
        Map<String, Object> user = user((String) row.get("userId"));
        if (user != null) {
            row.put("nickName", user.get("nickName"));
            row.put("avatar", user.get("avatar"));
        }
        return row;
    }

    // ---- money ----

    /** Tests: puts a balance on a user (no money row; the app itself can never do this). */
    public synchronized void setBalance(String userId, String amount) {
        needUser(userId).put("balance", money(amount));
    }

    /** Adds to a user's balance with a money row (type 1-8, see listUserMoneyHistory). Unknown users (seed bidders) are skipped. */
    public void credit(String userId, BigDecimal amount, int type) {
        Map<String, Object> user = user(userId);
        if (user == null || amount.signum() <= 0) return;
        user.put("balance", money(dec(user.get("balance")).add(amount)));
        moneyRow(userId, type, amount);
        systemMessage(userId, null, 7, "余额变动", "您的账户余额增加了" + money(amount) + "元（" + moneyName(type) + "）。");
    }

    /** Takes from a user's balance with a money row; "余额不足" when it is not there. */
    public void debit(Map<String, Object> user, BigDecimal amount, int type) {
        if (amount.signum() <= 0) return;
        BigDecimal balance = dec(user.get("balance"));
        if (balance.compareTo(amount) < 0) throw new Fail("余额不足，请先充值");
        user.put("balance", money(balance.subtract(amount)));
        moneyRow((String) user.get("id"), type, amount);
    }

    private void moneyRow(String userId, int type, BigDecimal amount) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", newId());
        row.put("userId", userId);
        row.put("type", type);
        row.put("money", money(amount));
        row.put("createTime", now());
        moneyRows.add(0, row);
    }

    private static String moneyName(int type) {
        return new String[] {"", "充值", "提现", "付款", "到账", "提现失败", "保证金退回", "交易失败退回", "售后退款"}[type];
    }

    // ---- messages ----

    /** Adds a message for a user (type 1 system, 2 comment, 3 like); the caller fills the rest. */
    public Map<String, Object> message(String userId, int type) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", newId());
        m.put("userId", userId);
        m.put("type", type);
        m.put("title", null);
        m.put("intro", "");
        m.put("content", "");
        m.put("isRead", "0");
        m.put("createTime", now());
        m.put("type2", 0);
        m.put("type3", 0);
        m.put("goodsId", null);
        m.put("dynamicOrTopicId", null);
        m.put("nickName", null);
        m.put("avatar", null);
        m.put("duiXiang", null);
        messages.add(0, m);
        return m;
    }

    /** A system message about a lot (type3: 0 goods, 1 寄拍 to ship, 2 快拍 to pay, 3 快拍 scheduled, 4 to pay, 5 快拍 to ship, 6 to receive, 7 balance). */
    public void systemMessage(String userId, Map<String, Object> g, int type3, String title, String content) {
        if (user(userId) == null) return;
        Map<String, Object> m = message(userId, 1);
        m.put("title", title);
        m.put("intro", content);
        m.put("content", content);
        m.put("type3", type3);
        if (g != null) {
            m.put("goodsId", g.get("id"));
            Map<String, Object> card = new LinkedHashMap<>();
            for (String key : Arrays.asList("name", "subhead", "picture")) card.put(key, g.get(key));
            card.put("content", g.get("textDetails"));
            m.put("duiXiang", card);
        }
    }

    // ---- lots ----

    /** A lot with every key of the detail; status 0 (待审核) until the platform reviews it. */
    public Map<String, Object> newGoods(String id, int type, String userId) {
        Map<String, Object> g = new LinkedHashMap<>();
        for (String key : GOODS_KEYS) g.put(key, null);
        g.put("id", id);
        g.put("type", type);
        g.put("status", 0);
        g.put("userId", userId == null ? "" : userId);
        g.put("browseNum", 0);
        g.put("bidNum", 0);
        g.put("fuWuFei", "0.00");
        g.put("createTime", now());
        return g;
    }

    public Map<String, Object> needGoods(String id) {
        Map<String, Object> g = find(goods, id);
        if (g == null) throw new Fail("拍品不存在");
        return g;
    }

    public static int status(Map<String, Object> g) {
        return (int) num(g.get("status"));
    }

    /** The commission (percent) for a lot's type: goods type 1 (寄拍) uses rate "2", type 2 (快拍) rate "1". */
    public BigDecimal rate(Map<String, Object> g) {
        return dec(seedMap("proportions").get((int) num(g.get("type")) == 1 ? "2" : "1"));
    }

    public List<Map<String, Object>> bidsOf(String goodsId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> b : bids) if (goodsId.equals(b.get("goodsId"))) list.add(b);
        return list;
    }

    public Map<String, Object> topBid(String goodsId) {
        for (Map<String, Object> b : bids) if (goodsId.equals(b.get("goodsId"))) return b;
        return null;
    }

    /** The user's paid (or used) deposit on a lot, or null. */
    public Map<String, Object> deposit(String goodsId, String userId, String role) {
        for (Map<String, Object> d : deposits) {
            if (goodsId.equals(d.get("goodsId")) && userId.equals(d.get("userId")) && role.equals(d.get("role"))) return d;
        }
        return null;
    }

    public void addDeposit(Map<String, Object> g, Map<String, Object> user, String role) {
        BigDecimal amount = dec(g.get("earnestMoney"));
        debit(user, amount, 3);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("goodsId", g.get("id"));
        d.put("userId", user.get("id"));
        d.put("money", money(amount));
        d.put("role", role);
        d.put("state", "paid");
        d.put("createTime", now());
        deposits.add(d);
    }

    /** Gives back the paid buyer deposits of a lot, except the winner's. */
    public void refundDeposits(String goodsId, String exceptUserId) {
        for (Map<String, Object> d : new ArrayList<>(deposits)) {
            if (goodsId.equals(d.get("goodsId")) && "buyer".equals(d.get("role")) && "paid".equals(d.get("state"))
                    && !d.get("userId").equals(exceptUserId)) {
                d.put("state", "refunded");
                credit((String) d.get("userId"), dec(d.get("money")), 6);
            }
        }
    }

    /** Gives back a fast auction's listing deposit to its seller. */
    public void refundSellerDeposit(Map<String, Object> g) {
        Map<String, Object> d = deposit((String) g.get("id"), (String) g.get("userId"), "seller");
        if (d != null && "paid".equals(d.get("state"))) {
            d.put("state", "refunded");
            credit((String) d.get("userId"), dec(d.get("money")), 6);
        }
    }

    private static String cryptonym(String userId, String goodsId) {
        return String.format("匿名买家%04d", Math.abs((userId + "/" + goodsId).hashCode()) % 10000);
    }

    private Map<String, Object> bidRow(Map<String, Object> g, String userId, String nickName, String avatar, boolean anonymous, boolean auto, BigDecimal price) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("id", newId());
        b.put("goodsId", g.get("id"));
        b.put("userId", userId);
        b.put("nickName", nickName);
        b.put("avatar", avatar);
        b.put("cryptonym", anonymous ? cryptonym(userId, (String) g.get("id")) : "");
        b.put("isAuto", auto ? 1 : 0);
        b.put("bidPrice", money(price));
        b.put("createTime", now());
        bids.add(0, b);
        g.put("currentPrice", money(price));
        g.put("bidNum", (int) num(g.get("bidNum")) + 1);
        return b;
    }

    /** An accepted bid: the price rises, the bid heads the history; the outbid user is told. */
    public void placeBid(Map<String, Object> g, Map<String, Object> user, BigDecimal price, boolean anonymous, boolean auto) {
        Map<String, Object> before = topBid((String) g.get("id"));
        bidRow(g, (String) user.get("id"), (String) user.get("nickName"), (String) user.get("avatar"), anonymous, auto, price);
        if (before != null && !before.get("userId").equals(user.get("id"))) {
            systemMessage((String) before.get("userId"), g, 0, "出价被超越", "您在「" + g.get("name") + "」的出价已被超越，当前价￥" + money(price) + "。");
        }
    }

    /** The lowest price the next bid may have. */
    public BigDecimal nextPrice(Map<String, Object> g) {
        if (topBid((String) g.get("id")) == null) return dec(g.get("startingPrice"));
        return dec(g.get("currentPrice")).add(dec(g.get("markUp")));
    }

    /** Lets the standing automatic bids answer, one step (markUp) at a time, up to their ceilings. */
    public void runAutoBids(Map<String, Object> g) {
        String goodsId = (String) g.get("id");
        for (int guard = 0; guard < 1000 && status(g) == 9; guard++) {
            Map<String, Object> top = topBid(goodsId);
            BigDecimal next = nextPrice(g);
            Map<String, Object> chosen = null;
            for (Map<String, Object> a : autoBids) {
                if (goodsId.equals(a.get("goodsId")) && (top == null || !a.get("userId").equals(top.get("userId")))
                        && dec(a.get("ceiling")).compareTo(next) >= 0 && user((String) a.get("userId")) != null) {
                    chosen = a;
                    break;
                }
            }
            if (chosen == null) return;
            placeBid(g, user((String) chosen.get("userId")), next, Boolean.TRUE.equals(chosen.get("anonymous")), true);
        }
    }

    /**
     * Moves every lot by the clock: 8 → 9 at startTime; 9 → 10 (winner) or 15 (流拍) at endTime; 10 → 14 when the
     * retainage deadline passes unpaid; 12 → 13 when the receive deadline passes. Called at the start of each request.
     */
    public synchronized void settle() {
        long now = System.currentTimeMillis();
        for (Map<String, Object> g : new ArrayList<>(goods)) {
            if (status(g) == 8 && millis(g.get("startTime")) <= now) {
                g.put("status", 9);
                runAutoBids(g);
            }
            if (status(g) == 9 && millis(g.get("endTime")) <= now) end(g);
            if (status(g) == 10 && millis(g.get("retainageDeadline")) <= now) giveUp(g);
            if (status(g) == 12 && millis(g.get("receiveDeadline")) <= now) receive(g);
        }
    }

    private void end(Map<String, Object> g) {
        String goodsId = (String) g.get("id");
        Map<String, Object> top = topBid(goodsId);
        BigDecimal price = dec(g.get("currentPrice")), reserve = dec(g.get("reservePrice"));
        if (top != null && (reserve.signum() <= 0 || price.compareTo(reserve) >= 0)) {
            String winner = (String) top.get("userId");
            BigDecimal brokerage = price.multiply(rate(g)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            g.put("status", 10);
            g.put("winAuctionUserId", winner);
            g.put("winAuctionPrice", money(price));
            g.put("winUserNickName", top.get("nickName"));
            g.put("winUserCryptonym", "".equals(top.get("cryptonym")) ? null : top.get("cryptonym"));
            g.put("winUserAvatar", top.get("avatar"));
            g.put("brokerage", money(brokerage));
            g.put("winUserBrokerage", money(brokerage));
            g.put("orderNumber", "PM" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis(g.get("endTime")))) + goodsId);
            g.put("bidDeadline", g.get("endTime"));
            g.put("retainageDeadline", date(millis(g.get("endTime")) + 72 * HOUR));
            refundDeposits(goodsId, winner);
            systemMessage(winner, g, 4, "恭喜中拍", "您竞拍的「" + g.get("name") + "」已中拍，成交价￥" + money(price) + "，请在72小时内支付尾款。");
            systemMessage((String) g.get("userId"), g, 0, "拍品已成交", "您的拍品「" + g.get("name") + "」已成交，成交价￥" + money(price) + "，等待买家付款。");
        } else {
            g.put("status", 15);
            refundDeposits(goodsId, null);
            refundSellerDeposit(g);
            systemMessage((String) g.get("userId"), g, 0, "拍品流拍", "您的拍品「" + g.get("name") + "」" + (top == null ? "无人出价" : "未达到保留价") + "，已流拍。");
        }
    }

    /** The winner does not pay: 10 → 14 (交易失败), the winner's deposit is forfeited, the seller's listing deposit comes back. */
    public void giveUp(Map<String, Object> g) {
        if (status(g) != 10) throw new Fail("当前订单状态不可放弃支付");
        g.put("status", 14);
        Map<String, Object> d = deposit((String) g.get("id"), (String) g.get("winAuctionUserId"), "buyer");
        if (d != null && "paid".equals(d.get("state"))) d.put("state", "forfeited");
        refundSellerDeposit(g);
        systemMessage((String) g.get("winAuctionUserId"), g, 0, "已放弃支付", "您已放弃支付「" + g.get("name") + "」的尾款，保证金不予退还。");
        systemMessage((String) g.get("userId"), g, 0, "交易失败", "买家未支付「" + g.get("name") + "」的尾款，交易失败，您可以再次上拍。");
    }

    /** The buyer (12 → 13, the seller is paid) or the seller of an unsold consignment (18 → 19) confirms receipt. */
    public void receive(Map<String, Object> g) {
        int status = status(g);
        if (status == 12) {
            g.put("status", 13);
            credit((String) g.get("userId"), dec(g.get("winAuctionPrice")).subtract(dec(g.get("brokerage"))), 4);
            refundSellerDeposit(g);
        } else if (status == 18) {
            g.put("status", 19);
        } else {
            throw new Fail("当前订单状态不可确认收货");
        }
    }

    /** Ships a lot: to the winner (11 → 12, with an auto-receive deadline) or an unsold consignment back to its seller (17 → 18). */
    public synchronized void ship(String goodsId, String company, String number) {
        Map<String, Object> g = needGoods(goodsId);
        int status = status(g);
        if (status != 11 && status != 17) throw new Fail("当前订单状态不可发货");
        g.put("expressCompany", company);
        g.put("expressNumber", number);
        g.put("deliverTime", now());
        g.put("receiveDeadline", date(System.currentTimeMillis() + 7 * DAY));
        g.put("status", status == 11 ? 12 : 18);
        if (status == 11) systemMessage((String) g.get("winAuctionUserId"), g, 6, "商品已发货", "您竞拍的「" + g.get("name") + "」已发货（" + company + " " + number + "），请注意查收。");
        else systemMessage((String) g.get("userId"), g, 0, "拍品已寄回", "您的拍品「" + g.get("name") + "」已寄回（" + company + " " + number + "），请注意查收。");
    }

    /** Clears a lot's last run (bids, deposits, winner) before it is auctioned again. */
    public void resetRun(Map<String, Object> g) {
        String goodsId = (String) g.get("id");
        bids.removeIf(b -> goodsId.equals(b.get("goodsId")));
        autoBids.removeIf(a -> goodsId.equals(a.get("goodsId")));
        deposits.removeIf(d -> goodsId.equals(d.get("goodsId")) && !"paid".equals(d.get("state")));
        afterSales.remove(goodsId);
        for (String key : WIN_KEYS) g.put(key, null);
        for (String key : Arrays.asList("sessionId", "startTime", "endTime", "showTime", "cancelReason")) g.put(key, null);
        g.put("currentPrice", g.get("startingPrice"));
        g.put("bidNum", 0);
    }

    // ---- the platform's side, for tests (no app endpoint does these); they lock the store as a request does ----

    /** Tests: ends a running or upcoming lot now (endTime in the past) and settles it. */
    public synchronized void endLot(String goodsId) {
        Map<String, Object> g = needGoods(goodsId);
        long now = System.currentTimeMillis();
        if (millis(g.get("startTime")) > now - 2000) g.put("startTime", date(now - 2000));
        g.put("endTime", date(now - 1000));
        settle();
    }

    /** Tests: the platform reviews a submitted lot (0 → 3 寄拍 to ship / 5 快拍 to pay, or 2 with a reason). */
    public synchronized void review(String goodsId, boolean accept, String reason) {
        Map<String, Object> g = needGoods(goodsId);
        if (status(g) != 0) throw new Fail("拍品不在待审核状态");
        boolean consignment = (int) num(g.get("type")) == 1;
        if (!accept) {
            g.put("status", 2);
            g.put("cancelReason", reason);
            systemMessage((String) g.get("userId"), g, 0, "审核未通过", "您的拍品「" + g.get("name") + "」审核未通过：" + reason);
        } else if (consignment) {
            g.put("status", 3);
            systemMessage((String) g.get("userId"), g, 1, "审核通过", "您的寄拍「" + g.get("name") + "」已通过审核，请寄出商品。");
        } else {
            g.put("status", 5);
            systemMessage((String) g.get("userId"), g, 2, "审核通过", "您的快拍「" + g.get("name") + "」已通过审核，请缴纳保证金" + g.get("earnestMoney") + "元。");
        }
    }

    /** Tests: the platform received a consignment (4 → 7 待分配). */
    public synchronized void platformReceived(String goodsId) {
        Map<String, Object> g = needGoods(goodsId);
        if (status(g) != 4) throw new Fail("拍品不在平台待收货状态");
        g.put("status", 7);
    }

    /** Tests: the platform schedules a lot (from 0/3/4/5/7) to run from now+startMinutes to now+endMinutes (→ 8, or 9 at once). */
    public synchronized void schedule(String goodsId, int startMinutes, int endMinutes) {
        Map<String, Object> g = needGoods(goodsId);
        if (!Arrays.asList(0, 3, 4, 5, 7).contains(status(g))) throw new Fail("拍品当前状态不可排期");
        long now = System.currentTimeMillis();
        g.put("startTime", date(now + startMinutes * MINUTE));
        g.put("endTime", date(now + endMinutes * MINUTE));
        g.put("showTime", now());
        g.put("status", 8);
        systemMessage((String) g.get("userId"), g, (int) num(g.get("type")) == 2 ? 3 : 0, "拍品已排期", "您的拍品「" + g.get("name") + "」将于" + g.get("startTime") + "开拍。");
        settle();
    }

    /** Tests: the platform decides an after-sale request (approve: the money is refunded, type 8; reject: back to the status before). */
    public synchronized void resolveAfterSale(String goodsId, boolean approve) {
        Map<String, Object> g = needGoods(goodsId);
        Map<String, Object> a = afterSales.get(goodsId);
        if (status(g) != 16 || a == null) throw new Fail("没有进行中的售后");
        if (approve) {
            g.put("afterSaleStatus", "1");
            credit((String) g.get("winAuctionUserId"), dec(a.get("money")), 8);
        } else {
            g.put("status", a.get("statusBefore"));
            g.put("afterSaleStatus", "2");
        }
    }

    /** Text content (topic type 1, post type 2) by id. */
    public Map<String, Object> contentOf(int type, String id) {
        return find(type == 1 ? topics : posts, id);
    }
}
