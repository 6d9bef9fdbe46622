/*
 * Part of the backend stand-in (see StandInServer): lots, sessions, follows, deposits, bids, banners, brands and search.
 */
package auctionserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import auctionserver.StandInServer.Fail;
import auctionserver.StandInServer.Req;

final class GoodsApi {
    /** "17" in the list filters: every status after the bidding. */
    static final Set<Integer> ENDED = new LinkedHashSet<>(Arrays.asList(10, 11, 12, 13, 14, 15, 16, 17, 18, 19));
    private static final Set<Integer> SHOWN = new LinkedHashSet<>(Arrays.asList(9, 8));
    private static final List<String> ROW_KEYS = Arrays.asList("id", "type", "sessionId", "name", "subhead", "picture", "brand", "status",
            "startTime", "endTime", "startingPrice", "currentPrice", "reservePrice", "earnestMoney", "markUp", "browseNum", "bidNum", "winAuctionPrice");

    private GoodsApi() {
    }

    static void register(StandInServer server) {
        Store store = server.store;

        // Timed auctions (goods type 1) by status; type "3" lists the sessions instead (status 17 = finished ones).
        Store.route(server, "api/listGoods", req -> {
            if ("3".equals(req.get("type"))) return Store.page(sessions(store, req.get("status")), req);
            String status = req.get("status");
            Set<Integer> wanted = status.isEmpty() ? SHOWN : "17".equals(status) ? ENDED : Store.statuses(status);
            return Store.page(rows(store, lots(store, req, 1, wanted, false), req.get("userId")), req);
        });

        Store.route(server, "api/listSessionGoods", req -> {
            String sessionId = req.need("sessionId", "请选择场次");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> g : store.goods) if (sessionId.equals(g.get("sessionId"))) list.add(g);
            return Store.page(rows(store, list, req.get("userId")), req);
        });

        Store.route(server, "api/listGoodsWithFocus2", req -> list(store, req, 1));
        Store.route(server, "api/listFastAuctionWithFocus", req -> list(store, req, 2));

        Store.route(server, "api/getGoodsDetail", req -> detail(store, store.needGoods(req.get("goodsId")), req.get("userId")));

        Store.route(server, "api/addBrowseNum", req -> {
            Map<String, Object> g = store.needGoods(req.get("goodsId"));
            g.put("browseNum", (int) Store.num(g.get("browseNum")) + 1);
            return null;
        });

        // A toggle: follow when not followed, else unfollow (type 1 goods, 2 topic).
        Store.route(server, "api/focus", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            String type = req.get("type"), id = req.need("focusedId", "缺少关注对象");
            if ("1".equals(type)) store.needGoods(id);
            else if ("2".equals(type)) {
                if (Store.find(store.topics, id) == null) throw new Fail("话题不存在");
            } else throw new Fail("关注类型有误");
            String key = user.get("id") + "|" + type + "|" + id;
            if (!store.focuses.remove(key)) store.focuses.add(key);
            store.recount((String) user.get("id"));
            return null;
        });

        Store.route(server, "api/listUserFocus", req -> {
            String userId = req.get("userId"), type = req.get("type");
            List<Map<String, Object>> list = new ArrayList<>();
            List<String> keys = new ArrayList<>(store.focuses);
            for (int i = keys.size() - 1; i >= 0; i--) { // newest follow first
                String[] f = keys.get(i).split("\\|");
                if (!f[0].equals(userId) || !f[1].equals(type)) continue;
                if ("1".equals(type)) {
                    Map<String, Object> g = Store.find(store.goods, f[2]);
                    if (g != null) list.add(row(store, g, userId));
                } else {
                    Map<String, Object> t = Store.find(store.topics, f[2]);
                    if (t != null) list.add(CommunityApi.contentRow(store, t, 1, userId));
                }
            }
            return Store.page(list, req);
        });

        Store.route(server, "api/auctionPayEarnestMoney", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            Map<String, Object> g = store.needGoods(req.get("goodsId"));
            int status = Store.status(g);
            if (status != 8 && status != 9) throw new Fail("该拍品当前不可缴纳保证金");
            if (user.get("id").equals(g.get("userId"))) throw new Fail("不能竞拍自己的拍品");
            if (store.deposit((String) g.get("id"), (String) user.get("id"), "buyer") != null) throw new Fail("您已缴纳过该拍品的保证金");
            Store.checkPaymentCode(user, req.get("paymentCode"));
            store.addDeposit(g, user, "buyer");
            return null;
        });

        Store.route(server, "api/bid", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            Map<String, Object> g = store.needGoods(req.get("goodsId"));
            check(store, g, user);
            BigDecimal price = Store.dec(req.need("price", "请输入出价金额"));
            BigDecimal min = store.nextPrice(g);
            if (price.compareTo(min) < 0) throw new Fail("出价金额不能少于" + Store.money(min));
            store.placeBid(g, user, price, "1".equals(req.get("type")), false);
            store.runAutoBids(g);
            return null;
        });

        // A standing bid: whenever someone else leads, bid currentPrice + markUp for this user, up to the ceiling.
        Store.route(server, "api/autoBid", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            Map<String, Object> g = store.needGoods(req.get("goodsId"));
            check(store, g, user);
            BigDecimal ceiling = Store.dec(req.need("autoBidHighestPrice", "请输入最高出价"));
            if (ceiling.compareTo(store.nextPrice(g)) < 0) throw new Fail("最高出价不能少于" + Store.money(store.nextPrice(g)));
            store.autoBids.removeIf(a -> g.get("id").equals(a.get("goodsId")) && user.get("id").equals(a.get("userId")));
            Map<String, Object> auto = new LinkedHashMap<>();
            auto.put("goodsId", g.get("id"));
            auto.put("userId", user.get("id"));
            auto.put("ceiling", Store.money(ceiling));
            auto.put("anonymous", "1".equals(req.get("isNiMing")));
            auto.put("createTime", Store.now());
            store.autoBids.add(auto);
            store.runAutoBids(g);
            return null;
        });

        // Newest first; an anonymous bid shows its cryptonym only.
        Store.route(server, "api/listBidHistory", req -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> b : store.bidsOf(req.need("goodsId", "缺少拍品"))) {
                Map<String, Object> row = new LinkedHashMap<>();
                boolean anonymous = !"".equals(b.get("cryptonym"));
                row.put("id", b.get("id"));
                row.put("nickName", anonymous ? b.get("cryptonym") : b.get("nickName"));
                row.put("avatar", anonymous ? "" : b.get("avatar"));
                row.put("cryptonym", b.get("cryptonym"));
                row.put("isAuto", b.get("isAuto"));
                row.put("bidPrice", b.get("bidPrice"));
                row.put("createTime", b.get("createTime"));
                list.add(row);
            }
            return Store.page(list, req);
        });

        Store.route(server, "api/getProportionByType", req -> {
            Object rate = store.seedMap("proportions").get(req.get("type"));
            if (rate == null) throw new Fail("未知的拍卖类型");
            return rate;
        });

        Store.route(server, "api/selectPmCarouselList", req -> {
            Object banners = store.seedMap("banners").get(req.get("type"));
            return banners == null ? new ArrayList<>() : banners;
        });
        Store.route(server, "api/listBrand", req -> store.seedValue("brands"));

        // Lots (type "1" timed, "2" fast; anything else both) and topics matching the keyword, paged alike.
        Store.route(server, "api/homeSearch", req -> {
            String name = req.get("name").trim(), type = req.get("type");
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> g : store.goods) {
                if (Store.status(g) < 8 || (!type.isEmpty() && !type.equals(Store.id(g.get("type"))))) continue;
                if (contains(name, g.get("name"), g.get("subhead"), g.get("brand"))) found.add(g);
            }
            found.sort(ORDER);
            List<Map<String, Object>> topics = new ArrayList<>();
            for (Map<String, Object> t : store.topics) {
                if (contains(name, t.get("title"), t.get("content"))) topics.add(CommunityApi.contentRow(store, t, 1, req.get("userId")));
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("goodsList", Store.page(rows(store, found, req.get("userId")), req).get("rows"));
            data.put("topicList", Store.page(topics, req).get("rows"));
            return data;
        });
    }

    /** The bidding gates shared by bid and autoBid. */
    private static void check(Store store, Map<String, Object> g, Map<String, Object> user) {
        int status = Store.status(g);
        if (status == 8) throw new Fail("拍卖尚未开始");
        if (status != 9) throw new Fail("拍卖已结束");
        if (user.get("id").equals(g.get("userId"))) throw new Fail("不能竞拍自己的拍品");
        if (store.deposit((String) g.get("id"), (String) user.get("id"), "buyer") == null) throw new Fail("请先缴纳保证金");
    }

    /** listGoodsWithFocus2 (goodsType 1) and listFastAuctionWithFocus (goodsType 2): type "2" = the lots I bid on. */
    private static Object list(Store store, Req req, int goodsType) {
        boolean mine = "2".equals(req.get("type"));
        String status = req.get("status");
        Set<Integer> wanted;
        if ("17".equals(status)) wanted = ENDED;
        else if (status.isEmpty()) wanted = mine ? new LinkedHashSet<>(Arrays.asList(8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19)) : SHOWN;
        else if ("9".equals(status) && !mine && goodsType == 1) wanted = SHOWN; // the timed list also shows the upcoming lots
        else wanted = Store.statuses(status);
        return Store.page(rows(store, lots(store, req, goodsType, wanted, mine), req.get("userId")), req);
    }

    /** Default order: running (ending soonest first), then upcoming (starting soonest), then ended (latest first). */
    static final Comparator<Map<String, Object>> ORDER = (a, b) -> {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 0) return Long.compare(Store.millis(a.get("endTime")), Store.millis(b.get("endTime")));
        if (ra == 1) return Long.compare(Store.millis(a.get("startTime")), Store.millis(b.get("startTime")));
        return Long.compare(Store.millis(b.get("endTime")), Store.millis(a.get("endTime")));
    };

    private static int rank(Map<String, Object> g) {
        int status = Store.status(g);
        return status == 9 ? 0 : status == 8 ? 1 : 2;
    }

    /** Lots of a goods type in the wanted statuses, filtered by name/brand (and my bids), sorted as asked. */
    private static List<Map<String, Object>> lots(Store store, Req req, int goodsType, Set<Integer> wanted, boolean mine) {
        String userId = req.get("userId"), name = req.get("name").trim();
        Set<String> brands = new LinkedHashSet<>();
        for (String b : req.get("brand").split(",")) if (!b.trim().isEmpty()) brands.add(b.trim());
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> g : store.goods) {
            if ((int) Store.num(g.get("type")) != goodsType || !wanted.contains(Store.status(g))) continue;
            if (!brands.isEmpty() && !brands.contains(String.valueOf(g.get("brand")))) continue;
            if (!contains(name, g.get("name"), g.get("subhead"), g.get("brand"))) continue;
            if (mine && userNewestBid(store, g, userId) == null) continue;
            list.add(g);
        }
        list.sort(ORDER);
        if ("true".equals(req.get("newBid"))) {
            list.sort(Comparator.comparingLong((Map<String, Object> g) -> {
                Map<String, Object> top = store.topBid((String) g.get("id"));
                return top == null ? Long.MIN_VALUE : Store.millis(top.get("createTime"));
            }).reversed());
        } else if (!req.get("orderByPrice").isEmpty()) {
            Comparator<Map<String, Object>> c = Comparator.comparing(g -> Store.dec(g.get("currentPrice")));
            list.sort("true".equals(req.get("orderByPrice")) ? c.reversed() : c);
        } else if (!req.get("orderByBrowseNum").isEmpty()) {
            Comparator<Map<String, Object>> c = Comparator.comparingDouble(g -> Store.num(g.get("browseNum")));
            list.sort("true".equals(req.get("orderByBrowseNum")) ? c.reversed() : c);
        }
        return list;
    }

    static boolean contains(String keyword, Object... texts) {
        if (keyword.isEmpty()) return true;
        for (Object t : texts) if (t != null && t.toString().contains(keyword)) return true;
        return false;
    }

    /** Sessions (场次) with their status by the clock: 8 upcoming, 9 running, 17 finished (newest first). */
    private static List<Map<String, Object>> sessions(Store store, String status) {
        long now = System.currentTimeMillis();
        Set<Integer> wanted = Store.statuses(status);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> s : store.sessions) {
            int st = Store.millis(s.get("endTime")) <= now ? 17 : Store.millis(s.get("startTime")) <= now ? 9 : 8;
            if (!wanted.isEmpty() && !wanted.contains(st)) continue;
            Map<String, Object> row = new LinkedHashMap<>(s);
            row.put("status", st);
            int count = 0;
            for (Map<String, Object> g : store.goods) if (s.get("id").equals(g.get("sessionId"))) count++;
            row.put("goodsNum", count);
            list.add(row);
        }
        list.sort((a, b) -> ((String) b.get("endTime")).compareTo((String) a.get("endTime")));
        return list;
    }

    static List<Map<String, Object>> rows(Store store, List<Map<String, Object>> lots, String userId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> g : lots) rows.add(row(store, g, userId));
        return rows;
    }

    /** GOODS_ROW: a lot as the lists show it, with this user's isFocus / userNewestBid / bidStatus. */
    static Map<String, Object> row(Store store, Map<String, Object> g, String userId) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String key : ROW_KEYS) row.put(key, g.get(key));
        row.put("isFocus", focused(store, userId, 1, g.get("id")) ? "1" : "0");
        row.put("userNewestBid", userNewestBid(store, g, userId));
        row.put("bidStatus", bidStatus(store, g, userId));
        return row;
    }

    /** GOODS_DETAIL: the whole lot with this user's isFocus / payEarnestMoney / userNewestBid. */
    static Map<String, Object> detail(Store store, Map<String, Object> g, String userId) {
        Map<String, Object> d = new LinkedHashMap<>(g);
        Map<String, Object> seller = store.user((String) g.get("userId"));
        if (seller != null) {
            d.put("nickName", seller.get("nickName"));
            d.put("avatar", seller.get("avatar"));
        }
        d.put("isFocus", focused(store, userId, 1, g.get("id")) ? 1 : 0);
        d.put("payEarnestMoney", userId.isEmpty() || store.deposit((String) g.get("id"), userId, "buyer") == null ? 0 : 1);
        d.put("userNewestBid", userNewestBid(store, g, userId));
        return d;
    }

    static boolean focused(Store store, String userId, int type, Object id) {
        return !userId.isEmpty() && store.focuses.contains(userId + "|" + type + "|" + id);
    }

    /** This user's latest bid on the lot, or null. */
    static String userNewestBid(Store store, Map<String, Object> g, String userId) {
        if (userId.isEmpty()) return null;
        for (Map<String, Object> b : store.bidsOf((String) g.get("id"))) if (userId.equals(b.get("userId"))) return (String) b.get("bidPrice");
        return null;
    }

    /** For a lot this user bid on: "出价最高"/"已被超越" while it runs, "已中拍"/"未中拍" after; null otherwise. */
    static String bidStatus(Store store, Map<String, Object> g, String userId) {
        if (userNewestBid(store, g, userId) == null) return null;
        int status = Store.status(g);
        if (status == 8 || status == 9) return userId.equals(store.topBid((String) g.get("id")).get("userId")) ? "出价最高" : "已被超越";
        return userId.equals(g.get("winAuctionUserId")) ? "已中拍" : "未中拍";
    }
}
