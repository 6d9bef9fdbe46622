/*
 * Part of the backend stand-in (see StandInServer): accounts, SMS codes, log-in and agreements.
 */
package auctionserver;

import java.security.SecureRandom;
import java.util.Map;
import java.util.regex.Pattern;

import auctionserver.StandInServer.Fail;

final class UserApi {
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final SecureRandom RANDOM = new SecureRandom();

    private UserApi() {
    }

    static void register(StandInServer server) {
        Store store = server.store;

        // There is no SMS gateway here: the code is kept and printed as the SMS it would be, never answered.
        Store.route(server, "api/sendVerificationCode", req -> {
            String phone = phone(req);
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            store.codes.put(phone, code);
            store.lastCode = code;
            System.out.println("SMS to " + phone + ": 验证码 " + code);
            return null;
        });

        Store.route(server, "api/register", req -> {
            String phone = phone(req);
            String password = req.need("password", "请输入密码");
            if (password.length() < 6) throw new Fail("请设置6-20位登录密码");
            if (store.userByPhone(phone) != null) throw new Fail("该手机号已注册");
            store.checkCode(phone, req.get("code"));
            store.addUser(phone, password);
            return null;
        });

        Store.route(server, "api/passwordLogin", req -> {
            Map<String, Object> user = store.userByPhone(phone(req));
            if (user == null) throw new Fail("该手机号未注册");
            if (!user.get("password").equals(req.get("password"))) throw new Fail("账号或密码错误");
            return Store.shown(user);
        });

        // The SMS code sent to the phone is the proof.
        Store.route(server, "api/verificationCodeLogin", req -> {
            String phone = phone(req);
            Map<String, Object> user = store.userByPhone(phone);
            if (user == null) throw new Fail("该手机号未注册");
            store.checkCode(phone, req.get("code"));
            return Store.shown(user);
        });

        Store.route(server, "api/selectPmUserById", req -> Store.shown(store.needUser(req.get("userId"))));

        Store.route(server, "api/selectPmProtocolById", req -> store.seedMap("protocols").get(req.get("id")));
    }

    private static String phone(StandInServer.Req req) {
        String phone = req.need("phoneNumber", "请输入手机号").trim();
        if (!PHONE.matcher(phone).matches()) throw new Fail("手机号格式不正确");
        return phone;
    }
}
