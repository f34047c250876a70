// Stand-in for the model APIs the app calls: DashScope (Qwen) multimodal-generation, Volcano Ark and DeepSeek
// chat/completions, SiliconFlow /v1/chat/completions. A plain stand-in, no model: it builds each reply from the
// request's own text (character JSON from the given keywords, danmaku lines 【角色｜标签】：内容 from the names and
// words the prompt holds, a chat reply from the user's words) and, for images, from what it measures in the
// image and the text tesseract reads in it. Answers as JSON, or as server-sent events when "stream" is true.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

final class ModelApis {
    private static final Pattern CJK = Pattern.compile("\\p{IsHan}");
    private static final String SPLIT = "[\\s,，、;；/|。！!?？：:\"“”‘’「」（）()\\[\\]]+";

    /** Answers a chat/completions or multimodal-generation call; false when the path is neither. */
    static boolean handle(Call c) throws IOException {
        boolean dashscope = c.path.endsWith("/multimodal-generation/generation");
        if (!c.method.equals("POST") || !(dashscope || c.path.endsWith("/chat/completions"))) return false;
        // Only the presence of a key is checked here, so any non-null token is accepted, whereas
        // the real services answer 401 for a key they do not recognise.
        if (c.token() == null) {
            JsonObject err = new JsonObject();
            err.addProperty("code", "InvalidApiKey");
            err.addProperty("message", "missing API key");
            c.json(401, err);
            return true;
        }
        JsonObject req = c.json();
        JsonArray messages = dashscope
                ? (req.has("input") && req.getAsJsonObject("input").has("messages") ? req.getAsJsonObject("input").getAsJsonArray("messages") : new JsonArray())
                : (req.has("messages") ? req.getAsJsonArray("messages") : new JsonArray());
        StringBuilder system = new StringBuilder();
        String user = "";
        List<String> images = new ArrayList<>();
        for (JsonElement m : messages) {
            if (!m.isJsonObject()) continue;
            JsonObject msg = m.getAsJsonObject();
            String role = Call.str(msg, "role");
            StringBuilder text = new StringBuilder();
            JsonElement content = msg.get("content");
            if (content != null && content.isJsonPrimitive()) text.append(content.getAsString());
            if (content != null && content.isJsonArray()) {
                for (JsonElement part : content.getAsJsonArray()) {
                    if (!part.isJsonObject()) continue;
                    JsonObject p = part.getAsJsonObject();
                    if (p.has("text")) text.append(Call.str(p, "text"));
                    if (p.has("image")) images.add(Call.str(p, "image"));
                    if (p.has("image_url")) {
                        JsonElement iu = p.get("image_url");
                        images.add(iu.isJsonObject() ? Call.str(iu.getAsJsonObject(), "url") : iu.getAsString());
                    }
                }
            }
            if ("system".equals(role)) system.append(text).append('\n');
            else if ("user".equals(role)) user = text.toString();
        }
        String reply = reply(system.toString(), user, images);
        // Apart from stream, request parameters such as temperature, max_tokens or seed are
        // ignored here, so a reply is never cut short by max_tokens as a real service would cut
        // it.
        JsonObject params = req.has("parameters") && req.get("parameters").isJsonObject() ? req.getAsJsonObject("parameters") : new JsonObject();
        boolean stream = "true".equals(Call.str(req, "stream")) || "true".equals(Call.str(params, "stream"));
        // The model name is only echoed back into the answer, so an unknown or misspelt model is
        // answered normally here instead of being rejected as the real APIs reject it.
        String model = Call.str(req, "model") == null ? "" : Call.str(req, "model");
        String id = UUID.randomUUID().toString();
        if (stream) {
            OutputStream out = c.sse();
            int[] cps = reply.codePoints().toArray();
            // Streamed pieces are fixed three-code-point slices of the finished reply, not model
            // tokens. All of them are written at once, with no generation delay between events.
            for (int i = 0; i < cps.length; i += 3) {
                String piece = new String(cps, i, Math.min(3, cps.length - i));
                JsonObject delta = new JsonObject();
                delta.addProperty("content", piece);
                // No DashScope event here ever carries finish_reason "stop" or a usage object,
                // while the real service's last streamed event carries both.
                Call.event(out, dashscope ? dashscopeBody(id, piece, null).toString() : chunk(id, model, delta, null).toString());
            }
            if (!dashscope) Call.event(out, chunk(id, model, new JsonObject(), "stop").toString());
            Call.event(out, "[DONE]");
            out.close();
            c.ex.close();
            return true;
        }
        if (dashscope) {
            c.json(200, dashscopeBody(id, reply, usage(user, reply)));
        } else {
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", reply);
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonObject body = new JsonObject();
            body.addProperty("id", id);
            body.addProperty("object", "chat.completion");
            body.addProperty("created", Instant.now().getEpochSecond());
            body.addProperty("model", model);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            body.add("choices", choices);
            body.add("usage", usage(user, reply));
            c.json(200, body);
        }
        return true;
    }

    private static JsonObject chunk(String id, String model, JsonObject delta, String finish) {
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("delta", delta);
        if (finish != null) choice.addProperty("finish_reason", finish);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("object", "chat.completion.chunk");
        o.addProperty("created", Instant.now().getEpochSecond());
        o.addProperty("model", model);
        o.add("choices", choices);
        return o;
    }

    private static JsonObject dashscopeBody(String id, String text, JsonObject usage) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        JsonArray content = new JsonArray();
        content.add(part);
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.add("content", content);
        JsonObject choice = new JsonObject();
        choice.addProperty("finish_reason", usage == null ? "null" : "stop");
        choice.add("message", message);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject output = new JsonObject();
        output.add("choices", choices);
        JsonObject o = new JsonObject();
        o.add("output", output);
        if (usage != null) o.add("usage", usage);
        o.addProperty("request_id", id);
        return o;
    }

    private static JsonObject usage(String prompt, String reply) {
        JsonObject u = new JsonObject();
        // Token counts here are code points, not tokenizer tokens, taken from the last user
        // message and the reply only. System text is left out of prompt_tokens, whereas real
        // prompt_tokens cover the whole input.
        int in = prompt.codePointCount(0, prompt.length()), out = reply.codePointCount(0, reply.length());
        u.addProperty("prompt_tokens", in);
        u.addProperty("completion_tokens", out);
        u.addProperty("total_tokens", in + out);
        return u;
    }

    static String reply(String system, String user, List<String> images) {
        String all = system + "\n" + user;
        // danmaku prompts may carry character samples (catchphrase, speechStyle) too: their 【角色 format decides
        if (all.contains("【角色")) return danmaku(user.isBlank() ? system : user);
        if (all.contains("catchphrase") && all.contains("speechStyle")) return characters(system, user);
        if (!images.isEmpty()) return describe(user, images);
        return chat(user.isBlank() ? system : user);
    }

    private static List<String> words(String text) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String w : text.split(SPLIT)) if (!w.isBlank()) out.add(w.trim());
        return new ArrayList<>(out);
    }

    private static String cut(String s, int max) {
        return s.codePointCount(0, s.length()) <= max ? s : s.substring(0, s.offsetByCodePoints(0, max));
    }

    // ---- character generation: a JSON array made from the keywords the user gave ----

    private static String characters(String system, String user) {
        String input = user;
        Matcher cn = Pattern.compile("用户输入为([\\s\\S]*?)。提取").matcher(user);
        Matcher en = Pattern.compile("User input:([\\s\\S]*?)\\. Extract").matcher(user);
        boolean chinese;
        if (cn.find()) { input = cn.group(1); chinese = true; }
        else if (en.find()) { input = en.group(1); chinese = false; }
        else chinese = CJK.matcher(user).find();
        List<String> keys = words(input);
        if (keys.isEmpty()) keys = words(user);
        JsonArray list = new JsonArray();
        int n = Math.max(3, Math.min(5, keys.size()));
        for (int i = 0; i < n && !keys.isEmpty(); i++) {
            String k = keys.get(i % keys.size()), other = keys.get((i + 1) % keys.size());
            JsonObject ch = new JsonObject();
            ch.addProperty("name", k + "·" + (i + 1));
            ch.addProperty("label", k);
            ch.addProperty("sex", chinese ? (i % 2 == 0 ? "男" : "女") : (i % 2 == 0 ? "male" : "female"));
            ch.addProperty("appearance", chinese ? k + "风格的装扮" : "dressed in the style of " + k);
            ch.addProperty("personality", chinese ? "热爱" + k + "，也关心" + other : "loves " + k + ", cares about " + other);
            ch.addProperty("catchphrase", k + (chinese ? "！" : "!"));
            ch.addProperty("speechStyle", chinese ? "常提起" + other : "often mentions " + other);
            ch.addProperty("hobbies", String.join(chinese ? "、" : ", ", keys));
            list.add(ch);
        }
        return list.toString();
    }

    // ---- danmaku lines 【角色｜标签】：内容 from the names and words the prompt holds ----

    private static String danmaku(String prompt) {
        Map<String, JsonObject> known = new LinkedHashMap<>();
        Matcher obj = Pattern.compile("\\{[^{}]*\"name\"[^{}]*\\}").matcher(prompt);
        while (obj.find()) {
            try {
                JsonObject o = JsonParser.parseString(obj.group()).getAsJsonObject();
                String name = Call.str(o, "name");
                if (name != null && !name.isBlank()) known.put(name.trim(), o);
            } catch (RuntimeException ignored) {
                // not a JSON object after all: its words still count below
            }
        }
        List<String> names = new ArrayList<>();
        Matcher allowed = Pattern.compile("仅允许使用以下角色名进行发言：([^\\n]*?)。").matcher(prompt);
        if (allowed.find()) for (String n : allowed.group(1).split("、")) if (!n.isBlank()) names.add(n.trim());
        if (names.isEmpty()) names.addAll(known.keySet());

        String subject = "";
        Matcher seen = Pattern.compile("图片识别结果：\\n([\\s\\S]*?)(\\n\\n|$)").matcher(prompt);
        int asked = prompt.lastIndexOf("内容）：");
        if (seen.find()) subject = seen.group(1);
        else if (asked >= 0) subject = prompt.substring(asked + "内容）：".length());
        if (subject.isBlank()) {
            String[] lines = prompt.strip().split("\\n");
            subject = lines.length > 0 && !lines[lines.length - 1].contains("【角色") ? lines[lines.length - 1] : "";
        }
        List<String> bits = new ArrayList<>();
        for (String b : subject.split("[\\n。！？!?，,；;]+")) if (!b.isBlank()) bits.add(cut(b.trim(), 20));
        if (names.isEmpty()) {
            for (String w : words(subject)) if (names.size() < 3) names.add(cut(w, 6));
        }
        StringBuilder out = new StringBuilder();
        int lines = Math.min(3, names.size());
        for (int i = 0; i < lines; i++) {
            String name = names.get(i);
            JsonObject o = known.get(name);
            String label = o != null && Call.str(o, "label") != null ? Call.str(o, "label")
                    : !bits.isEmpty() ? cut(bits.get((i + 1) % bits.size()), 4) : name;
            String catchphrase = o == null ? null : Call.str(o, "catchphrase");
            String said = !bits.isEmpty() ? bits.get(i % bits.size()) : (catchphrase != null ? catchphrase : label);
            if (catchphrase != null && !catchphrase.equals(said)) said += " " + catchphrase;
            if (out.length() > 0) out.append('\n');
            out.append('【').append(name).append('｜').append(label).append("】：").append(said);
        }
        return out.toString();
    }

    // ---- images: what can be measured in them, and the text tesseract reads ----

    private static String describe(String prompt, List<String> images) {
        boolean chinese = CJK.matcher(prompt).find() || prompt.isBlank();
        List<String> parts = new ArrayList<>();
        for (String url : images) {
            if (url == null) continue;
            int comma = url.indexOf(',');
            byte[] bytes;
            try {
                // Only base64 or data: URLs are read. An http(s) image URL fails to decode and is
                // skipped, while the real APIs fetch such URLs. When every image is skipped, the
                // reply falls back to chat(prompt).
                bytes = Base64.getDecoder().decode(url.startsWith("data:") && comma > 0 ? url.substring(comma + 1) : url);
            } catch (IllegalArgumentException e) {
                continue;
            }
            BufferedImage img;
            try {
                img = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IOException e) {
                img = null;
            }
            if (img == null) continue;
            long r = 0, g = 0, b = 0, n = 0;
            int step = Math.max(1, Math.max(img.getWidth(), img.getHeight()) / 200);
            for (int y = 0; y < img.getHeight(); y += step) {
                for (int x = 0; x < img.getWidth(); x += step) {
                    int rgb = img.getRGB(x, y);
                    r += (rgb >> 16) & 0xff; g += (rgb >> 8) & 0xff; b += rgb & 0xff; n++;
                }
            }
            float[] hsb = java.awt.Color.RGBtoHSB((int) (r / n), (int) (g / n), (int) (b / n), null);
            String colour = colour(hsb, chinese);
            String text = ocr(bytes, chinese);
            String shape = img.getWidth() >= img.getHeight() ? (chinese ? "横版" : "landscape") : (chinese ? "竖版" : "portrait");
            double luma = (0.299 * r + 0.587 * g + 0.114 * b) / n / 255;
            String light = luma > 0.6 ? (chinese ? "偏亮" : "bright") : luma < 0.3 ? (chinese ? "偏暗" : "dark") : (chinese ? "明暗适中" : "medium");
            parts.add(chinese
                    ? img.getWidth() + "×" + img.getHeight() + "的" + shape + "画面，整体" + light + "，主色" + colour
                            + (text.isEmpty() ? "" : "，画面文字：" + text)
                    : "a " + img.getWidth() + "x" + img.getHeight() + " " + shape + " image, " + light + ", mostly " + colour
                            + (text.isEmpty() ? "" : ", text: " + text));
        }
        return parts.isEmpty() ? chat(prompt) : String.join(chinese ? "；" : "; ", parts);
    }

    private static String colour(float[] hsb, boolean chinese) {
        if (hsb[2] < 0.15f) return chinese ? "黑色" : "black";
        if (hsb[1] < 0.15f) return hsb[2] > 0.85f ? (chinese ? "白色" : "white") : (chinese ? "灰色" : "grey");
        String[] zh = {"红色", "橙色", "黄色", "绿色", "青色", "蓝色", "紫色", "红色"};
        String[] en = {"red", "orange", "yellow", "green", "cyan", "blue", "purple", "red"};
        float[] bounds = {0.04f, 0.11f, 0.19f, 0.45f, 0.55f, 0.72f, 0.92f, 1.01f};
        int i = 0;
        while (hsb[0] > bounds[i]) i++;
        return chinese ? zh[i] : en[i];
    }

    /** The text tesseract (Debian's, with chi_sim and eng) reads in the image; "" when it reads none or is absent. */
    private static String ocr(byte[] image, boolean chinese) {
        Path tmp = null;
        try {
            tmp = Files.createTempFile("standin-ocr", ".img");
            Files.write(tmp, image);
            Process p = new ProcessBuilder("tesseract", tmp.toString(), "stdout", "-l", chinese ? "chi_sim+eng" : "eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = p.getInputStream().readAllBytes();
            if (!p.waitFor(30, TimeUnit.SECONDS)) { p.destroyForcibly(); return ""; }
            String text = new String(out, StandardCharsets.UTF_8).replaceAll("\\s+", " ").trim();
            if (chinese) text = text.replaceAll("(?<=\\p{IsHan}) (?=\\p{IsHan})", "");
            return cut(text, 80);
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        } finally {
            if (tmp != null) try { Files.deleteIfExists(tmp); } catch (IOException ignored) { }
        }
    }

    // ---- chat: a reply made of the user's own words ----

    private static String chat(String user) {
        List<String> bits = new ArrayList<>();
        List<String> asks = new ArrayList<>();
        for (String b : user.split("[\\n。！？!?；;，,]+")) {
            String t = b.trim().replaceFirst("^[^：:]{1,8}[：:]", "").trim();
            if (t.isEmpty()) continue;
            if (t.matches(".*(请|要求|输出|不要|你是|Please|please|You are|Output).*")) asks.add(t); else bits.add(t);
        }
        if (bits.isEmpty()) bits = asks;
        if (bits.isEmpty()) return "…";
        boolean chinese = CJK.matcher(user).find();
        String last = cut(bits.get(bits.size() - 1), 30);
        List<String> before = new ArrayList<>();
        for (int i = bits.size() - 2; i >= 0 && before.size() < 2; i--) before.add(cut(bits.get(i), 30));
        if (before.isEmpty()) return chinese ? "「" + last + "」？" : "\"" + last + "\"?";
        return chinese ? last + "？" + String.join("，", before) + "。" : last + "? " + String.join(", ", before) + ".";
    }
}
