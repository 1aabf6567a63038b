/*
 * Stand-in for the gym's HTTP server, which is not here. It listens on 127.0.0.1, keeps its state
 * in memory, loaded from a data file (see stubs/data.json), and computes every answer from that
 * state and the request: {"Code":0,"Message":"","ReturnData":...}, or a non-zero Code with a
 * message. Uploaded images and the data's video files are served over GET under /files/.
 */
package gymserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class GymServer {
    /** A refused request: its message is the answer's Message. */
    static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    private final HttpServer server;
    private final File folder;
    private final JSONObject data;
    private final Map<String, byte[]> files = new HashMap<>();

    /** Starts a server on a free loopback port with the state in the data file. */
    public static GymServer start(File dataFile) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        return new GymServer(new JSONObject(text), dataFile.getAbsoluteFile().getParentFile());
    }

    public GymServer(JSONObject data, File folder) throws IOException {
        this.data = data;
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        int status = 200;
        if ("GET".equals(exchange.getRequestMethod())) {
            body = file(path);
            if (body == null) {
                status = 404;
                body = new byte[0];
            }
        } else {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            try {
                answer = answer(path, request.isEmpty() ? new JSONObject() : new JSONObject(request)).toString();
            } catch (JSONException e) {
                answer = "{\"Code\":1,\"Message\":\"请求格式错误\",\"ReturnData\":{}}";
            }
            body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized byte[] file(String path) throws IOException {
        if (!path.startsWith("files/") || path.contains("..")) {
            return null;
        }
        String name = path.substring("files/".length());
        if (files.containsKey(name)) {
            return files.get(name);
        }
        File file = new File(folder, name);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** The answer to a POST of that path with that body. */
    public synchronized JSONObject answer(String path, JSONObject request) throws JSONException {
        try {
            return reply(0, "", route(path, request));
        } catch (Refused e) {
            return reply(1, e.getMessage(), null);
        }
    }

    private static JSONObject reply(int code, String message, Object returnData) throws JSONException {
        return new JSONObject().put("Code", code).put("Message", message)
                .put("ReturnData", returnData == null ? new JSONObject() : returnData);
    }

    private Object route(String path, JSONObject q) throws JSONException, Refused {
        int userId = q.optInt("UserId");
        switch (path) {
            case "Home/Index": {
                gym(q);
                int size = q.optInt("PageSige", 10), first = (q.optInt("PageIndex", 1) - 1) * size;
                JSONArray details = new JSONArray();
                List<JSONObject> messages = messages(0);
                for (int i = Math.max(first, 0); i < messages.size() && i < first + size; i++) {
                    details.put(message(messages.get(i), userId));
                }
                return new JSONObject().put("Details", details);
            }
            case "Message/ContentListByMessageId":
                return message(find("Messages", "MessageId", q.optInt("MessageId"), "动态不存在"), userId);
            case "Message/SupportMessage":
                member(userId);
                addOnce(find("Messages", "MessageId", q.optInt("MessageId"), "动态不存在"), userId);
                return null;
            case "Message/PublishContent": {
                JSONObject message = find("Messages", "MessageId", q.optInt("MessageId"), "动态不存在");
                member(userId);
                if (q.optString("Content").trim().isEmpty()) {
                    throw new Refused("评论内容为空");
                }
                list(message, "Comments").put(new JSONObject().put("UserId", userId)
                        .put("CommentContent", q.optString("Content")).put("CreateTime", now()));
                return null;
            }
            case "Message/MessageDelete": {
                JSONObject message = find("Messages", "MessageId", q.optInt("MessageId"), "动态不存在");
                if (message.optInt("UserId") != userId) {
                    throw new Refused("只能删除自己的动态");
                }
                JSONArray all = data.getJSONArray("Messages");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i) == message) {
                        all.remove(i);
                    }
                }
                return null;
            }
            case "Message/PublishMessage":
                gym(q);
                member(userId);
                return publish(q, userId);
            case "Person/GetPersonInfo": {
                JSONObject member = member(userId);
                JSONArray imgInfos = new JSONArray();
                for (JSONObject message : messages(userId)) {
                    JSONArray imgs = list(message, "Imgs");
                    for (int i = 0; i < imgs.length(); i++) {
                        imgInfos.put(new JSONObject().put("ImgUrl", url(imgs.getString(i)))
                                .put("ImgUrl_small", url(small(imgs.getString(i))))
                                .put("MessageId", message.getInt("MessageId")));
                    }
                }
                return new JSONObject().put("UserId", userId).put("Name", member.optString("Name"))
                        .put("Avatar_small", url(member.optString("Avatar")))
                        .put("Profile", member.optString("Profile")).put("Sex", member.optInt("Sex"))
                        .put("ImgInfos", imgInfos);
            }
            case "Person/EditPersonInfo": {
                JSONObject member = member(userId);
                if (q.optString("Name").trim().isEmpty()) {
                    throw new Refused("昵称不能为空");
                }
                member.put("Name", q.optString("Name")).put("Profile", q.optString("Profile"));
                return null;
            }
            case "Course/GetCourseList": {
                gym(q);
                int weekday;
                try {
                    weekday = LocalDate.of(q.optInt("Year"), q.optInt("Month"), q.optInt("day")).getDayOfWeek().getValue();
                } catch (RuntimeException e) {
                    throw new Refused("日期错误");
                }
                List<JSONObject> courses = new ArrayList<>();
                for (JSONObject course : all("Courses")) {
                    if (course.optInt("Weekday") == weekday) {
                        courses.add(course);
                    }
                }
                courses.sort((a, b) -> a.optString("StartTime").compareTo(b.optString("StartTime")));
                return new JSONArray(courses);
            }
            case "VideoCourse/GetVideoList": {
                gym(q);
                JSONArray videos = new JSONArray();
                for (JSONObject video : all("Videos")) {
                    videos.put(new JSONObject(video.toString()).put("VideoUrl", url(video.optString("File")))
                            .put("ImgUrl", url(video.optString("Img"))));
                }
                return videos;
            }
            case "Coach/GetCoachList": {
                gym(q);
                JSONArray coaches = new JSONArray();
                for (JSONObject coach : all("Coaches")) {
                    JSONObject view = new JSONObject(coach.toString()).put("Avatar", url(coach.optString("Avatar")))
                            .put("Support", list(coach, "Supporters").length())
                            .put("IsSupport", contains(list(coach, "Supporters"), userId));
                    view.remove("Supporters");
                    coaches.put(view);
                }
                return coaches;
            }
            case "Coach/SupportCoach":
                gym(q);
                member(userId);
                addOnce(find("Coaches", "Id", q.optInt("CoachId"), "教练不存在"), userId);
                return null;
            default:
                throw new Refused("接口不存在：" + path);
        }
    }

    private JSONObject publish(JSONObject q, int userId) throws JSONException, Refused {
        JSONArray given = q.optJSONArray("Imgs");
        JSONArray imgs = new JSONArray();
        int id = 1;
        for (JSONObject message : all("Messages")) {
            id = Math.max(id, message.getInt("MessageId") + 1);
        }
        for (int i = 0; given != null && i < given.length(); i++) {
            String name = "img/" + id + "_" + i + ".jpg";
            try {
                byte[] jpeg = Base64.getMimeDecoder().decode(given.getString(i));
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
                int w = Math.min(image.getWidth(), 200), h = Math.max(1, image.getHeight() * w / image.getWidth());
                BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                thumb.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(thumb, "jpg", out);
                files.put(name, jpeg);
                files.put(small(name), out.toByteArray());
            } catch (IOException | RuntimeException e) {
                throw new Refused("图片格式错误");
            }
            imgs.put(name);
        }
        if (imgs.length() == 0 && q.optString("Content").trim().isEmpty()) {
            throw new Refused("发布内容为空");
        }
        JSONObject message = new JSONObject().put("MessageId", id).put("UserId", userId)
                .put("Content", q.optString("Content")).put("CreateTime", now()).put("Imgs", imgs);
        data.getJSONArray("Messages").put(message);
        return new JSONObject().put("MessageId", id);
    }

    /** The message as the app reads it, seen by that member. */
    private JSONObject message(JSONObject m, int viewer) throws JSONException, Refused {
        JSONObject author = member(m.getInt("UserId"));
        JSONArray comments = new JSONArray();
        JSONArray given = list(m, "Comments");
        for (int i = 0; i < given.length(); i++) {
            JSONObject c = given.getJSONObject(i);
            JSONObject commenter = member(c.getInt("UserId"));
            comments.put(new JSONObject(c.toString()).put("UserName", commenter.optString("Name"))
                    .put("Avatar_small", url(commenter.optString("Avatar"))));
        }
        JSONArray imgs = new JSONArray();
        JSONArray names = list(m, "Imgs");
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            imgs.put(new JSONObject().put("Img", url(name)).put("Img_small", url(small(name))));
        }
        return new JSONObject().put("MessageId", m.getInt("MessageId")).put("UserId", m.getInt("UserId"))
                .put("UserName", author.optString("Name")).put("UserAvatar_small", url(author.optString("Avatar")))
                .put("Content", m.optString("Content")).put("CreateTime", m.optString("CreateTime"))
                .put("Support", list(m, "Supporters").length())
                .put("IsSupport", contains(list(m, "Supporters"), viewer))
                .put("CommentCount", comments.length()).put("Comment", comments).put("Imgs", imgs);
    }

    /** The gym's messages, newest first; only that member's when userId is not 0. */
    private List<JSONObject> messages(int userId) throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        for (JSONObject message : all("Messages")) {
            if (userId == 0 || message.getInt("UserId") == userId) {
                messages.add(message);
            }
        }
        messages.sort((a, b) -> b.optInt("MessageId") - a.optInt("MessageId"));
        return messages;
    }

    private void gym(JSONObject q) throws JSONException, Refused {
        if (!data.getJSONObject("Gym").optString("GYMId").equals(q.optString("GYMId"))) {
            throw new Refused("健身房不存在");
        }
    }

    private JSONObject member(int userId) throws JSONException, Refused {
        return find("Members", "UserId", userId, "用户不存在");
    }

    private JSONObject find(String table, String key, int id, String missing) throws JSONException, Refused {
        for (JSONObject row : all(table)) {
            if (row.optInt(key) == id) {
                return row;
            }
        }
        throw new Refused(missing);
    }

    private List<JSONObject> all(String table) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = data.getJSONArray(table);
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    /** Adds the member to the row's Supporters; a second like is refused. */
    private static void addOnce(JSONObject row, int userId) throws JSONException, Refused {
        if (contains(list(row, "Supporters"), userId)) {
            throw new Refused("已经赞过了");
        }
        list(row, "Supporters").put(userId);
    }

    private static JSONArray list(JSONObject row, String key) throws JSONException {
        if (!row.has(key)) {
            row.put(key, new JSONArray());
        }
        return row.getJSONArray(key);
    }

    private static boolean contains(JSONArray ids, int id) {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.optInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    private String url(String name) {
        return name.isEmpty() ? "" : url() + "files/" + name;
    }

    private static String small(String name) {
        return name.replace(".jpg", "_small.jpg");
    }

    private static String now() {
        return "" + System.currentTimeMillis() / 1000;
    }
}
