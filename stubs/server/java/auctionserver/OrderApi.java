/*
 * Part of the backend stand-in (see StandInServer): selling, won-lot orders, after-sale and delivery addresses.
 */
package auctionserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import auctionserver.StandInServer.Fail;
import auctionserver.StandInServer.Req;

final class OrderApi {
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final List<String> WINE_KEYS = Arrays.asList("name", "subhead", "brand", "wineAge", "barrelShape", "weight", "condition",
            "origin", "wineType", "alcoholicStrength", "netContent", "textDetails", "picture", "pictureDetails");
    private static final List<String> SELLER_KEYS = Arrays.asList("id", "type", "name", "subhead", "picture", "status", "currentPrice", "startingPrice",
            "reservePrice", "earnestMoney", "fuWuFei", "startTime", "endTime", "cancelReason", "winAuctionPrice", "bidNum", "createTime");
    private static final List<String> BUYER_KEYS = Arrays.asList("id", "type", "orderNumber", "name", "subhead", "picture", "status", "winAuctionPrice",
            "winUserBrokerage", "currentPrice", "afterSaleType", "afterSaleStatus", "retainageDeadline", "endTime");

    private OrderApi() {
    }

    static void register(StandInServer server) {
        Store store = server.store;

        // A new lot of the user's, 待审核 (0) until the platform reviews it (Store.review in tests).
        Store.route(server, "api/toAuction", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            int type = req.getInt("type", 0);
            if (type != 1 && type != 2) throw new Fail("送拍类型有误");
            req.need("picture", "请上传酒封面图");
            req.need("textDetails", "请输入酒款说明！");
            if (type == 2) {
                req.need("reservePrice", "请输入保留价！");
                req.need("name", "请输入主标题！");
                req.need("brand", "请输入品牌！");
                if (Store.dec(req.need("startingPrice", "请输入起拍价！")).signum() <= 0) throw new Fail("起拍价须大于0");
            }
            BigDecimal start = Store.dec(req.get("startingPrice")), reserve = Store.dec(req.get("reservePrice"));
            if (start.signum() < 0 || reserve.signum() < 0) throw new Fail("价格有误");
            Map<String, Object> g = store.newGoods(store.newId(), type, (String) user.get("id"));
            for (String key : WINE_KEYS) g.put(key, req.get(key));
            g.put("nickName", user.get("nickName"));
            g.put("avatar", user.get("avatar"));
            g.put("startingPrice", Store.money(start));
            g.put("currentPrice", Store.money(start));
            g.put("reservePrice", Store.money(reserve));
            BigDecimal base = start.max(reserve);
            g.put("earnestMoney", Store.money(base.multiply(BigDecimal.valueOf(0.1)).max(BigDecimal.valueOf(100)).setScale(0, java.math.RoundingMode.UP)));
            g.put("markUp", Store.money(base.compareTo(BigDecimal.valueOf(1000)) < 0 ? 10 : base.compareTo(BigDecimal.valueOf(10000)) < 0 ? 50 : 100));
            g.put("fuWuFei", Store.money(type == 1 ? store.seedMap("fees").get("fuWuFei") : 0));
            store.goods.add(g);
            return null;
        });

        Store.route(server, "api/cancel", req -> {
            Map<String, Object> g = store.needGoods(req.get("goodsId"));
            if (!Arrays.asList(0, 3, 5).contains(Store.status(g))) throw new Fail("当前状态不可取消拍卖");
            g.put("status", 6);
            g.put("cancelReason", req.need("cancelReason", "请选择申请原因"));
            return null;
        });

        Store.route(server, "api/deliverToPlatform", req -> {
            Map<String, Object> g = store.needGoods(req.get("goodsId"));
            if (Store.status(g) != 3) throw new Fail("当前状态不可发货");
            g.put("expressCompany", req.need("expressCompany", "请输入快递公司"));
            g.put("expressNumber", req.need("expressNumber", "请输入快递单号"));
            g.put("deliverTime", Store.now());
            g.put("status", 4);
            return null;
        });

        Store.route(server, "api/deliverToBuyer", req -> {
            Map<String, Object> g = store.needGoods(req.get("goodsId"));
            if (Store.status(g) != 11) throw new Fail("当前状态不可发货");
            store.ship((String) g.get("id"), req.need("expressCompany", "请输入快递公司"), req.need("expressNumber", "请输入快递单号"));
            return null;
        });

        // The fast-auction seller's listing deposit: 5 → 7 (待分配), given back when the lot ends or sells.
        Store.route(server, "api/fastAuctionPay", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            Map<String, Object> g = own(store, req, user);
            if (Store.status(g) != 5) throw new Fail("当前状态无需缴纳保证金");
            Store.checkPaymentCode(user, req.get("paymentCode"));
            store.addDeposit(g, user, "seller");
            g.put("status", 7);
            return null;
        });

        // 寄拍 relisted: the service fee (if any) is paid from the seller's balance with their payment password, then 待分配 (7).
        Store.route(server, "api/againAuction", req -> {
            Map<String, Object> g = store.needGoods(req.get("goodsId"));
            relistable(g);
            BigDecimal fee = Store.dec(g.get("fuWuFei"));
            if (fee.signum() > 0) {
                Map<String, Object> seller = store.needUser((String) g.get("userId"));
                Store.checkPaymentCode(seller, req.get("paymentCode"));
                store.debit(seller, fee, 3);
            }
            store.resetRun(g);
            g.put("status", 7);
            return null;
        });

        // 快拍 relisted: back to 待支付 (5), the listing deposit is paid again.
        Store.route(server, "api/fastAgainAuction", req -> {
            Map<String, Object> g = store.needGoods(req.get("goodsId"));
            relistable(g);
            store.resetRun(g);
            g.put("status", 5);
            return null;
        });

        // An unsold consignment sent back to its seller: the fee is paid, 平台待寄回 (17).
        Store.route(server, "api/payFuWuFei", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            Map<String, Object> g = own(store, req, user);
            int status = Store.status(g);
            if (status != 14 && status != 15) throw new Fail("当前状态不可申请寄回");
            String name = req.need("consigneeName", "请选择收货地址"), tel = req.need("consigneeTel", "请选择收货地址");
            String address = req.need("consigneeAddress", "请选择收货地址");
            if (Store.dec(g.get("fuWuFei")).signum() > 0) Store.checkPaymentCode(user, req.get("paymentCode"));
            store.debit(user, Store.dec(g.get("fuWuFei")), 3);
            g.put("consigneeName", name);
            g.put("consigneeTel", tel);
            g.put("consigneeAddress", address);
            g.put("status", 17);
            return null;
        });

        Store.route(server, "api/listUsertoAuction", req -> {
            String userId = req.get("userId"), type = req.get("type");
            Set<Integer> wanted = Store.statuses(req.get("status"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int i = store.goods.size() - 1; i >= 0; i--) {
                Map<String, Object> g = store.goods.get(i);
                if (userId.isEmpty() || !userId.equals(g.get("userId")) || !type.equals(Store.id(g.get("type")))) continue;
                if (wanted.isEmpty() || wanted.contains(Store.status(g))) rows.add(pick(g, SELLER_KEYS));
            }
            return Store.page(rows, req);
        });

        Store.route(server, "api/listMyAuction", req -> {
            String userId = req.get("userId");
            Set<Integer> wanted = Store.statuses(req.get("status"));
            List<Map<String, Object>> won = new ArrayList<>();
            for (Map<String, Object> g : store.goods) {
                if (!userId.isEmpty() && userId.equals(g.get("winAuctionUserId")) && (wanted.isEmpty() || wanted.contains(Store.status(g)))) won.add(g);
            }
            won.sort((a, b) -> Long.compare(Store.millis(b.get("endTime")), Store.millis(a.get("endTime"))));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> g : won) rows.add(pick(g, BUYER_KEYS));
            return Store.page(rows, req);
        });

        // ORDER_DETAIL: the whole lot (one goods = one order).
        Store.route(server, "api/getOrderDetail", req -> {
            Map<String, Object> g = store.needGoods(req.get("goodsId"));
            Map<String, Object> d = GoodsApi.detail(store, g, "");
            String winner = (String) g.get("winAuctionUserId");
            d.put("payEarnestMoney", winner != null && store.deposit((String) g.get("id"), winner, "buyer") != null ? "1" : "0");
            return d;
        });

        // The winner pays price + commission from the balance; the deposit is given back into it first.
        Store.route(server, "api/payOrder", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            Map<String, Object> g = store.needGoods(req.get("goodsId"));
            if (Store.status(g) != 10) throw new Fail("当前订单状态不可支付");
            if (!user.get("id").equals(g.get("winAuctionUserId"))) throw new Fail("只有中拍者可以支付该订单");
            String name = req.need("consigneeName", "请选择收货地址"), tel = req.need("consigneeTel", "请选择收货地址");
            String address = req.need("consigneeAddress", "请选择收货地址");
            BigDecimal total = Store.dec(g.get("winAuctionPrice")).add(Store.dec(g.get("winUserBrokerage")));
            Map<String, Object> d = store.deposit((String) g.get("id"), (String) user.get("id"), "buyer");
            boolean held = d != null && "paid".equals(d.get("state"));
            BigDecimal available = Store.dec(user.get("balance")).add(held ? Store.dec(d.get("money")) : BigDecimal.ZERO);
            if (available.compareTo(total) < 0) throw new Fail("余额不足，请先充值");
            Store.checkPaymentCode(user, req.get("paymentCode"));
            if (held) {
                d.put("state", "refunded");
                store.credit((String) user.get("id"), Store.dec(d.get("money")), 6);
            }
            store.debit(user, total, 3);
            g.put("consigneeName", name);
            g.put("consigneeTel", tel);
            g.put("consigneeAddress", address);
            g.put("retainagePayTime", Store.now());
            g.put("deliverDeadline", Store.date(System.currentTimeMillis() + 72 * 3600_000L));
            g.put("status", 11);
            store.systemMessage((String) g.get("userId"), g, (int) Store.num(g.get("type")) == 2 ? 5 : 0, "买家已付款",
                    "您的拍品「" + g.get("name") + "」买家已付款，请尽快发货。");
            return null;
        });

        Store.route(server, "api/giveUpPay", req -> {
            store.giveUp(store.needGoods(req.get("goodsId")));
            return null;
        });

        Store.route(server, "api/receive", req -> {
            store.receive(store.needGoods(req.get("goodsId")));
            return null;
        });

        Store.route(server, "api/afterSale", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            Map<String, Object> g = store.needGoods(req.get("goodsId"));
            if (!user.get("id").equals(g.get("winAuctionUserId"))) throw new Fail("只有买家可以申请售后");
            int status = Store.status(g);
            if (status != 11 && status != 12 && status != 13) throw new Fail("当前订单状态不可申请售后");
            String type = req.need("type", "请选择退单方式");
            if (!type.equals("1") && !type.equals("2")) throw new Fail("请选择退单方式");
            String reason = req.need("reaon", "请选择申请原因"), text = req.need("textExplain", "请详细填写申请理由");
            BigDecimal paid = Store.dec(g.get("winAuctionPrice")).add(Store.dec(g.get("winUserBrokerage")));
            BigDecimal money = req.get("money").isEmpty() ? Store.dec(g.get("winAuctionPrice")) : Store.dec(req.get("money"));
            if (money.signum() <= 0 || money.compareTo(paid) > 0) throw new Fail("退款金额有误");
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("goodsId", g.get("id"));
            a.put("orderNumber", g.get("orderNumber"));
            a.put("picture", g.get("picture"));
            a.put("name", g.get("name"));
            a.put("money", Store.money(money));
            a.put("type", type);
            a.put("reaon", reason);
            a.put("textExplain", text);
            a.put("pictureExplain", req.get("pictureExplain"));
            a.put("createTime", Store.now());
            a.put("statusBefore", status);
            store.afterSales.put((String) g.get("id"), a);
            g.put("status", 16);
            g.put("afterSaleType", Integer.parseInt(type));
            g.put("afterSaleStatus", "0");
            return null;
        });

        Store.route(server, "api/getAfterSaleDetail", req -> {
            Map<String, Object> a = store.afterSales.get(req.get("goodsId"));
            if (a == null) throw new Fail("暂无售后信息");
            Map<String, Object> d = new LinkedHashMap<>(a);
            d.remove("statusBefore");
            return d;
        });

        Store.route(server, "api/cancelAfterSale", req -> {
            Map<String, Object> g = store.needGoods(req.get("goodsId"));
            Map<String, Object> a = store.afterSales.get(g.get("id"));
            if (Store.status(g) != 16 || a == null || !"0".equals(g.get("afterSaleStatus"))) throw new Fail("售后已处理，无法撤销");
            g.put("status", a.get("statusBefore"));
            g.put("afterSaleType", null);
            g.put("afterSaleStatus", null);
            store.afterSales.remove(g.get("id"));
            return null;
        });

        // ---- addresses ----

        Store.route(server, "api/selectPmConsigneeList", req -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> a : store.addresses) if (!req.get("userId").isEmpty() && req.get("userId").equals(a.get("userId"))) list.add(a);
            return list;
        });

        Store.route(server, "api/insertPmConsignee", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("id", store.newId());
            a.put("userId", user.get("id"));
            a.put("consigneeName", req.need("consigneeName", "请输入收货人姓名"));
            a.put("consigneeTel", tel(req.need("consigneeTel", "请输入收货人手机号")));
            a.put("district", req.need("district", "请选择所在地区"));
            a.put("consigneeAddress", req.need("consigneeAddress", "请输入详细地址"));
            a.put("status", "1".equals(req.get("status")) ? "1" : "0");
            store.addresses.add(a);
            if ("1".equals(a.get("status"))) onlyDefault(store, a);
            return null;
        });

        Store.route(server, "api/updatePmConsignee", req -> {
            Map<String, Object> a = address(store, req.get("id"));
            for (String key : Arrays.asList("consigneeName", "district", "consigneeAddress")) if (!req.get(key).isEmpty()) a.put(key, req.get(key));
            if (!req.get("consigneeTel").isEmpty()) a.put("consigneeTel", tel(req.get("consigneeTel")));
            if (!req.get("status").isEmpty()) a.put("status", "1".equals(req.get("status")) ? "1" : "0");
            if ("1".equals(a.get("status"))) onlyDefault(store, a);
            return null;
        });

        Store.route(server, "api/defaultConsignee", req -> {
            Map<String, Object> a = address(store, req.get("consigneeId"));
            a.put("status", "1".equals(req.get("status")) ? "1" : "0");
            if ("1".equals(a.get("status"))) onlyDefault(store, a);
            return null;
        });

        Store.route(server, "api/deletePmConsigneeById", req -> {
            store.addresses.remove(address(store, req.get("consigneeId")));
            return null;
        });
    }

    private static Map<String, Object> pick(Map<String, Object> g, List<String> keys) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String key : keys) row.put(key, g.get(key));
        return row;
    }

    /** The request's lot, which must be the user's own. */
    private static Map<String, Object> own(Store store, Req req, Map<String, Object> user) {
        Map<String, Object> g = store.needGoods(req.get("goodsId"));
        if (!user.get("id").equals(g.get("userId"))) throw new Fail("这不是您的拍品");
        return g;
    }

    private static void relistable(Map<String, Object> g) {
        int status = Store.status(g);
        if (status != 14 && status != 15) throw new Fail("当前状态不可再次上拍");
    }

    private static String tel(String tel) {
        if (!PHONE.matcher(tel.trim()).matches()) throw new Fail("请输入正确的手机号");
        return tel.trim();
    }

    private static Map<String, Object> address(Store store, String id) {
        Map<String, Object> a = Store.find(store.addresses, id);
        if (a == null) throw new Fail("地址不存在");
        return a;
    }

    /** Keeps at most one default address per user. */
    private static void onlyDefault(Store store, Map<String, Object> keep) {
        for (Map<String, Object> a : store.addresses) if (a != keep && keep.get("userId").equals(a.get("userId"))) a.put("status", "0");
    }
}
