/*
 * Part of the backend stand-in (see StandInServer): everything it has been sent, in memory, plus the
 * seed (agreements, goods, sessions, topics...) read from auction-seed.json beside it.
 */
package auctionserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {
    public final List<Map<String, Object>> users = new ArrayList<>();
    /** The last SMS code sent to each phone. */
    public final Map<String, String> codes = new HashMap<>();
    public final Map<String, Object> seed;
    private long lastId = 1000;

    Store() {
        try (Reader reader = new InputStreamReader(Store.class.getResourceAsStream("/auction-seed.json"), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(reader, new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
        } catch (Exception e) {
            throw new IllegalStateException("auction-seed.json", e);
        }
    }

    public synchronized String newId() {
        return String.valueOf(++lastId);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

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
            if (id.equals(user.get("id"))) return user;
        }
        return null;
    }

    /** The user a request names by its userId; a Fail when there is none. */
    public Map<String, Object> needUser(String id) {
        Map<String, Object> user = user(id);
        if (user == null) throw new StandInServer.Fail("请先登录");
        return user;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> seedMap(String key) {
        return (Map<String, Object>) seed.get(key);
    }
}
