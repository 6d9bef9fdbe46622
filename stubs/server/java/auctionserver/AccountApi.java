/*
 * Part of the backend stand-in (see StandInServer): wallet, account settings, feedback and messages.
 */
package auctionserver;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import auctionserver.StandInServer.Fail;

final class AccountApi {
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountApi() {
    }

    static void register(StandInServer server) {
        Store store = server.store;

        // A recharge order that stays unpaid here: Alipay gets an order string, WeChat the PayReq fields, a bank
        // transfer a pending voucher. Nothing here ever reports the payment, so the balance is never credited.
        Store.route(server, "api/topUp", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            BigDecimal money = Store.dec(req.need("money", "请输入充值金额"));
            if (money.signum() <= 0) throw new Fail("充值金额须大于0");
            String method = req.get("payMethod");
            if (!method.equals("1") && !method.equals("2") && !method.equals("3")) throw new Fail("请选择支付方式");
            if (method.equals("3")) req.need("picture", "请上传转账凭证");
            Store.checkPaymentCode(user, req.get("paymentCode"));
            Map<String, Object> order = new LinkedHashMap<>();
            order.put("id", store.newId());
            order.put("userId", user.get("id"));
            order.put("money", Store.money(money));
            order.put("payMethod", method);
            order.put("picture", req.get("picture"));
            order.put("outTradeNo", "TU" + System.currentTimeMillis() + order.get("id"));
            order.put("status", method.equals("3") ? "待审核" : "待支付");
            order.put("createTime", Store.now());
            store.topUps.add(order);
            if (method.equals("1")) {
                String biz = "{\"out_trade_no\":\"" + order.get("outTradeNo") + "\",\"total_amount\":\"" + order.get("money")
                        + "\",\"subject\":\"账户充值\",\"product_code\":\"QUICK_MSECURITY_PAY\"}";
                String orderString = "app_id=2021000000000000&biz_content=" + enc(biz) + "&charset=utf-8&method=alipay.trade.app.pay"
                        + "&sign_type=RSA2&timestamp=" + enc(Store.now()) + "&version=1.0&sign=" + enc("stand-in-unsigned");
                return new StandInServer.Extra(null).put("orderString", orderString);
            }
            if (method.equals("2")) {
                Map<String, Object> pay = new LinkedHashMap<>();
                pay.put("appid", "wx0000000000000000");
                pay.put("partnerid", "1900000000");
                pay.put("prepayid", "wx" + order.get("outTradeNo"));
                pay.put("noncestr", Long.toHexString(RANDOM.nextLong()));
                pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                pay.put("package", "Sign=WXPay");
                pay.put("sign", "stand-in-unsigned");
                return new StandInServer.Extra(null).put("orderString", pay);
            }
            return null;
        });

        Store.route(server, "api/withdraw", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            BigDecimal money = Store.dec(req.need("money", "请输入提现金额"));
            if (money.signum() <= 0) throw new Fail("提现金额须大于0");
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("id", store.newId());
            w.put("userId", user.get("id"));
            w.put("money", Store.money(money));
            w.put("method", req.get("method"));
            if ("1".equals(req.get("method"))) {
                w.put("alipayName", req.need("alipayName", "请输入支付宝姓名"));
                w.put("alipayNumber", req.need("alipayNumber", "请输入支付宝账号"));
            } else if ("2".equals(req.get("method"))) {
                w.put("bankName", req.need("bankName", "请输入开户行名称"));
                w.put("accountName", req.need("accountName", "请输入开户姓名"));
                w.put("cardNumber", req.need("cardNumber", "请输入银行卡号"));
            } else {
                throw new Fail("请选择提现方式");
            }
            if (Store.dec(user.get("balance")).compareTo(money) < 0) throw new Fail("余额不足，提现金额不能超过账户余额");
            Store.checkPaymentCode(user, req.get("paymentCode"));
            store.debit(user, money, 2);
            w.put("status", "处理中");
            w.put("createTime", Store.now());
            store.withdrawals.add(w);
            return null;
        });

        // The user's money rows of one month ("yyyy-MM"; none = all), newest first.
        Store.route(server, "api/listUserMoneyHistory", req -> {
            String userId = req.get("userId"), month = req.get("date");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> m : store.moneyRows) {
                if (userId.isEmpty() || !userId.equals(m.get("userId")) || !((String) m.get("createTime")).startsWith(month)) continue;
                Map<String, Object> row = new LinkedHashMap<>(m);
                row.remove("userId");
                rows.add(row);
            }
            return Store.page(rows, req);
        });

        Store.route(server, "api/selectPmBankById", req -> store.seedMap("bank"));

        Store.route(server, "api/changePaymentCode", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            String code = req.get("paymentCode");
            if (!code.matches("\\d{6}")) throw new Fail("支付密码须为6位数字");
            // A set password changes only with the SMS code sent to the account's own phone.
            if (!"".equals(user.get("paymentCode"))) store.checkCode((String) user.get("phoneNumber"), req.get("code"));
            user.put("paymentCode", code);
            return null;
        });

        Store.route(server, "api/changePassword", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            String password = req.need("password", "请输入新密码");
            if (password.length() < 6 || password.length() > 20) throw new Fail("请设置6-20位登录密码");
            if (!user.get("password").equals(req.get("oldPassword"))) throw new Fail("请输入正确的原密码");
            user.put("password", password);
            return null;
        });

        // Only the fields sent change (the phone change sends phoneNumber with the SMS code sent to it).
        Store.route(server, "api/updatePmUser", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            if (req.fields.containsKey("nickName")) {
                if (req.get("nickName").trim().isEmpty()) throw new Fail("昵称不能为空");
                user.put("nickName", req.get("nickName").trim());
            }
            if (req.fields.containsKey("avatar")) user.put("avatar", req.get("avatar"));
            if (req.fields.containsKey("signature")) user.put("signature", req.get("signature").isEmpty() ? null : req.get("signature"));
            if (req.fields.containsKey("phoneNumber")) {
                String phone = req.get("phoneNumber").trim();
                if (!PHONE.matcher(phone).matches()) throw new Fail("手机号格式不正确");
                Map<String, Object> other = store.userByPhone(phone);
                if (other != null && other != user) throw new Fail("该手机号已被绑定");
                store.checkCode(phone, req.get("code"));
                user.put("phoneNumber", phone);
            }
            return null;
        });

        // The account goes away: the phone can no longer log in (it may register again).
        Store.route(server, "api/deleteUser", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            store.users.remove(user);
            store.addresses.removeIf(a -> user.get("id").equals(a.get("userId")));
            store.focuses.removeIf(f -> f.startsWith(user.get("id") + "|"));
            return null;
        });

        Store.route(server, "api/feedback", req -> {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("id", store.newId());
            f.put("userId", req.get("userId"));
            f.put("content", req.need("content", "请输入投诉内容"));
            f.put("createTime", Store.now());
            store.feedbacks.add(f);
            return null;
        });

        Store.route(server, "api/listKeFu", req -> store.seedValue("kefu"));

        // ---- messages (type 1 system, 2 comments on my content, 3 likes), newest first ----

        Store.route(server, "api/listUserMessage", req -> {
            String userId = req.get("userId"), type = req.get("type");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> m : store.messages) {
                if (!userId.isEmpty() && userId.equals(m.get("userId")) && type.equals(Store.id(m.get("type")))) rows.add(m);
            }
            return Store.page(rows, req);
        });

        Store.route(server, "api/readMessage", req -> {
            Map<String, Object> m = Store.find(store.messages, req.get("messageId"));
            if (m == null || !m.get("userId").equals(req.get("userId"))) throw new Fail("消息不存在");
            m.put("isRead", "1");
            return null;
        });
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
