/*
 * Part of the backend stand-in (see StandInServer): topics, posts, comments, likes and the uploaded files.
 */
package auctionserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import auctionserver.StandInServer.Fail;

final class CommunityApi {
    private CommunityApi() {
    }

    static void register(StandInServer server) {
        Store store = server.store;

        Store.route(server, "api/listTopic", req -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> t : store.topics) {
                if (req.get("classifyId").isEmpty() || req.get("classifyId").equals(t.get("classifyId"))) list.add(contentRow(store, t, 1, req.get("userId")));
            }
            return Store.page(list, req);
        });

        Store.route(server, "api/getTopicDeatil", req -> contentRow(store, need(store, 1, req.get("topicId")), 1, req.get("userId")));

        Store.route(server, "api/listDynamic", req -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> p : store.posts) list.add(contentRow(store, p, 2, req.get("userId")));
            return Store.page(list, req);
        });

        Store.route(server, "api/getDynamicDetail", req -> contentRow(store, need(store, 2, req.get("dynamicId")), 2, req.get("userId")));

        // Top-level comments (newest first), each with all its replies (oldest first) in secondLeve.
        Store.route(server, "api/listComment", req -> {
            String userId = req.get("userId"), targetId = req.get("dynamicOrTopicId"), type = req.get("type");
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = store.comments.size() - 1; i >= 0; i--) {
                Map<String, Object> c = store.comments.get(i);
                if (!targetId.equals(c.get("dynamicOrTopicId")) || !type.equals(Store.id(c.get("type"))) || !"1".equals(Store.id(c.get("level")))) continue;
                Map<String, Object> row = commentRow(store, c, userId);
                List<Map<String, Object>> replies = new ArrayList<>();
                for (Map<String, Object> r : store.comments) if (c.get("id").equals(r.get("rootId"))) replies.add(commentRow(store, r, userId));
                row.put("secondLeve", replies);
                list.add(row);
            }
            return Store.page(list, req);
        });

        Store.route(server, "api/comment", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            int type = req.getInt("type", 0);
            Map<String, Object> target = need(store, type, req.get("dynamicOrTopicId"));
            String content = req.need("content", "请输入评论内容").trim();
            if (content.isEmpty()) throw new Fail("请输入评论内容");
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("id", store.newId());
            c.put("type", type);
            c.put("dynamicOrTopicId", target.get("id"));
            c.put("level", 1);
            c.put("superiorId", target.get("id"));
            c.put("rootId", null);
            Map<String, Object> parent = null;
            if ("2".equals(req.get("level"))) {
                parent = Store.find(store.comments, req.need("superiorId", "请选择要回复的评论"));
                if (parent == null || !target.get("id").equals(parent.get("dynamicOrTopicId"))) throw new Fail("评论不存在");
                c.put("level", 2);
                c.put("superiorId", parent.get("id"));
                c.put("rootId", parent.get("rootId") == null ? parent.get("id") : parent.get("rootId"));
            }
            c.put("userId", user.get("id"));
            c.put("nickName", user.get("nickName"));
            c.put("avatar", user.get("avatar"));
            c.put("content", content);
            c.put("createTime", Store.now());
            c.put("likeNum", 0);
            store.comments.add(c);
            target.put("commentNum", (int) Store.num(target.get("commentNum")) + 1);
            notify(store, 2, user, (String) target.get("userId"), type, target, content);
            if (parent != null && !parent.get("userId").equals(target.get("userId"))) {
                notify(store, 2, user, (String) parent.get("userId"), type, target, content);
            }
            return null;
        });

        // A toggle (type 1 topic, 2 post, 3 comment); likeNum follows.
        Store.route(server, "api/like", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            int type = req.getInt("type", 0);
            String id = req.need("likedId", "缺少点赞对象");
            Map<String, Object> liked = type == 3 ? Store.find(store.comments, id) : store.contentOf(type, id);
            if (liked == null || (type < 1 || type > 3)) throw new Fail("内容不存在");
            String key = user.get("id") + "|" + type + "|" + id;
            boolean now = !store.likes.remove(key);
            if (now) store.likes.add(key);
            liked.put("likeNum", Math.max(0, (int) Store.num(liked.get("likeNum")) + (now ? 1 : -1)));
            if (now) {
                int kind = type == 3 ? (int) Store.num(liked.get("type")) : type;
                Map<String, Object> target = type == 3 ? store.contentOf(kind, (String) liked.get("dynamicOrTopicId")) : liked;
                if (target != null) {
                    notify(store, 3, user, (String) liked.get("userId"), kind, target,
                            type == 3 ? "赞了你的评论：" + liked.get("content") : type == 1 ? "赞了你的话题" : "赞了你的动态");
                }
            }
            return null;
        });

        Store.route(server, "api/issueTopic", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            String title = req.need("title", "请输入话题标题").trim(), content = req.need("content", "请输入话题内容");
            String classifyId = req.need("classifyId", "请选择话题分类");
            boolean known = false;
            for (Map<String, Object> k : classifies(store)) known |= classifyId.equals(Store.id(k.get("id")));
            if (!known) throw new Fail("请选择话题分类");
            Map<String, Object> t = newContent(store, user, content, req.get("picture"));
            t.put("classifyId", classifyId);
            t.put("title", title);
            store.topics.add(0, t);
            store.recount((String) user.get("id"));
            return null;
        });

        Store.route(server, "api/issueDynamic", req -> {
            Map<String, Object> user = store.needUser(req.get("userId"));
            if (req.get("content").trim().isEmpty() && req.get("picture").isEmpty()) throw new Fail("请输入动态内容");
            store.posts.add(0, newContent(store, user, req.get("content"), req.get("picture")));
            store.recount((String) user.get("id"));
            return null;
        });

        Store.route(server, "api/listTopicClassify", req -> classifies(store));

        Store.route(server, "api/searchTopic", req -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> t : store.topics) {
                if (GoodsApi.contains(req.get("title").trim(), t.get("title"), t.get("content"))) list.add(contentRow(store, t, 1, req.get("userId")));
            }
            return Store.page(list, req);
        });

        // type 1 = my posts, 2 = my topics.
        Store.route(server, "api/listUserTopicOrDynamic", req -> {
            String userId = req.get("userId");
            int kind = "2".equals(req.get("type")) ? 1 : 2;
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> r : kind == 1 ? store.topics : store.posts) {
                if (!userId.isEmpty() && userId.equals(r.get("userId"))) list.add(contentRow(store, r, kind, userId));
            }
            return Store.page(list, req);
        });

        Store.route(server, "api/deleteUserTopicOrDynamic", req -> {
            int kind = "2".equals(req.get("type")) ? 1 : 2;
            Map<String, Object> r = need(store, kind, req.get("id"));
            String id = (String) r.get("id");
            (kind == 1 ? store.topics : store.posts).remove(r);
            List<String> gone = new ArrayList<>();
            store.comments.removeIf(c -> {
                boolean of = id.equals(c.get("dynamicOrTopicId")) && kind == (int) Store.num(c.get("type"));
                if (of) gone.add((String) c.get("id"));
                return of;
            });
            store.likes.removeIf(l -> l.endsWith("|" + kind + "|" + id) || (l.contains("|3|") && gone.contains(l.substring(l.lastIndexOf('|') + 1))));
            if (kind == 1) store.focuses.removeIf(f -> f.endsWith("|2|" + id));
            for (Map<String, Object> u : store.users) store.recount((String) u.get("id"));
            return null;
        });

        // One file part (named "file"); kept in memory and served back under /pm/files/.
        Store.route(server, "common/upload", req -> {
            byte[] bytes = req.files.containsKey("file") ? req.files.get("file") : req.files.values().stream().findFirst().orElse(null);
            if (bytes == null || bytes.length == 0) throw new Fail("请选择要上传的文件");
            String name = store.newId() + extension(bytes);
            store.files.put(name, bytes);
            return new StandInServer.Extra(null).put("url", store.fileUrl(name)).put("fileName", "/files/" + name);
        });
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> classifies(Store store) {
        Object list = store.seedValue("topicClassify");
        return list == null ? new ArrayList<>() : (List<Map<String, Object>>) list;
    }

    private static Map<String, Object> need(Store store, int kind, String id) {
        Map<String, Object> r = kind == 1 || kind == 2 ? store.contentOf(kind, id) : null;
        if (r == null) throw new Fail(kind == 1 ? "话题不存在" : "动态不存在");
        return r;
    }

    private static Map<String, Object> newContent(Store store, Map<String, Object> user, String content, String picture) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", store.newId());
        r.put("userId", user.get("id"));
        r.put("nickName", user.get("nickName"));
        r.put("avatar", user.get("avatar"));
        r.put("content", content);
        r.put("picture", picture);
        r.put("likeNum", 0);
        r.put("commentNum", 0);
        r.put("createTime", Store.now());
        return r;
    }

    /** POST_OR_TOPIC: a topic (kind 1) or post (kind 2) with this user's isLike / isFocus. */
    static Map<String, Object> contentRow(Store store, Map<String, Object> r, int kind, String userId) {
        Map<String, Object> row = store.withAuthor(new LinkedHashMap<>(r));
        row.putIfAbsent("title", null);
        row.put("isLike", !userId.isEmpty() && store.likes.contains(userId + "|" + kind + "|" + r.get("id")) ? 1 : 0);
        row.put("isFocus", kind == 1 && GoodsApi.focused(store, userId, 2, r.get("id")) ? 1 : 0);
        return row;
    }

    private static Map<String, Object> commentRow(Store store, Map<String, Object> c, String userId) {
        Map<String, Object> row = store.withAuthor(new LinkedHashMap<>(c));
        row.put("isLike", !userId.isEmpty() && store.likes.contains(userId + "|3|" + c.get("id")) ? 1 : 0);
        row.put("secondLeve", new ArrayList<>());
        return row;
    }

    /** A comment (type 2) or like (type 3) message for the owner of the content, unless it is the actor. */
    private static void notify(Store store, int type, Map<String, Object> actor, String ownerId, int kind, Map<String, Object> target, String content) {
        if (store.user(ownerId) == null || ownerId.equals(actor.get("id"))) return;
        Map<String, Object> m = store.message(ownerId, type);
        m.put("title", type == 2 ? "评论了我的" + (kind == 1 ? "话题" : "动态") : "赞了我的" + (kind == 1 ? "话题" : "动态"));
        m.put("content", content);
        m.put("nickName", actor.get("nickName"));
        m.put("avatar", actor.get("avatar"));
        m.put("type2", kind);
        m.put("dynamicOrTopicId", target.get("id"));
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("name", target.get("title"));
        card.put("subhead", null);
        card.put("picture", target.get("picture"));
        card.put("content", target.get("content"));
        m.put("duiXiang", card);
    }

    // ---- files ----

    private static String extension(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return ".png";
        if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return ".gif";
        return ".jpg";
    }

    /** GET /pm/files/name: an uploaded file, or for any other name a small generated PNG. */
    static void serveFile(Store store, HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/pm/files/".length());
        byte[] bytes;
        synchronized (store) {
            bytes = store.files.get(name);
        }
        if (bytes == null) bytes = png(name.hashCode());
        String ext = extension(bytes);
        exchange.getResponseHeaders().set("Content-Type", ext.equals(".png") ? "image/png" : ext.equals(".gif") ? "image/gif" : "image/jpeg");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(bytes);
        }
    }

    /** A 32×32 PNG of one soft colour picked from the seed value. */
    static byte[] png(int seed) {
        int size = 32, r = 120 + (seed & 0x7f), g = 120 + ((seed >> 8) & 0x7f), b = 120 + ((seed >> 16) & 0x7f);
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) r;
                raw[i++] = (byte) g;
                raw[i++] = (byte) b;
            }
        }
        try {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
                z.write(raw);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", zipped.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
