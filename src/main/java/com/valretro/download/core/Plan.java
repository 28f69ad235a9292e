/*
 * ActiveAndroid model for the t_plan table: one row per download, holding its source url and
 * headers, type, status, progress and output target. The static helpers each run one select,
 * insert, update or delete keyed by row id, and each update writes only the columns it names.
 * Download code calls them as a plan moves through its status values.
 */
package com.valretro.download.core;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.DaoUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.TimeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Table(name = "t_plan")
public class Plan extends Model {
    /**
     * Values of the type column; addPlan sets one, and change2M3U8 or change2Live replaces it
     * later.
     */
    public static final int Type_Common = 1;
    public static final int Type_M3U8 = 2;
    public static final int Type_Live = 3;

    /**
     * Values of the status column; addPlan starts a plan at Downloading, and M3U8Util.merge sets
     * Merging.
     */
    public static final String Status_Resolution = "Resolution";
    public static final String Status_Downloading = "Downloading";
    public static final String Status_Merging = "Merging";
    public static final String Status_Failed = "Failed";
    public static final String Status_Finish = "Finish";

    @Column(name = "uuid")
    public String uuid;

    @Column(name = "url")
    public String url;

    /**
     * Request headers as a JSON object string, or empty when none were given; getHeader turns it
     * back into a map.
     */
    @Column(name = "headers")
    public String headers;

    @Column(name = "type")
    public int type;

    @Column(name = "status")
    public String status;

    @Column(name = "progress")
    public int progress;

    /**
     *  for m3u8: 21 / 42
     */
    @Column(name = "progressText")
    public String progressText;

    @Column(name = "speed")
    public long speed;

    @Column(name = "targetUri")
    public String targetUri;

    @Column(name = "fileName")
    public String fileName;

    @Column(name = "fileSize")
    public long fileSize;

    @Column(name = "m3u8EncryptMethod")
    public String m3u8EncryptMethod;

    /**
     * Free text set on failure paths, such as an unsupported encryption method or a file that
     * could not be created.
     */
    @Column(name = "remark")
    public String remark;

    /**
     * All plans, newest first by id.
     */
    public static List<Plan> getPlanList() {
        return DaoUtil.select(
                new Select()
                        .from(Plan.class)
                        .orderBy("id desc")
        );
    }

    public static Plan getPlan(long planId) {
        return DaoUtil.selectSingle(
                new Select()
                        .from(Plan.class)
                        .where("id=?", planId)
        );
    }

    /**
     * The uuid is a random UUID's 32 hex digits without dashes. A url starting with http (https
     * too) becomes a Common plan and anything else an M3U8 plan, matching how M3U8Task loads a
     * non-http url as a URI holding the playlist text.
     */
    public static long addPlan(String url, Map<String, String> headers, String fileName) {
        Plan plan = new Plan();
        plan.uuid = UUID.randomUUID().toString().replace("-", "");
        plan.url = url;
        if (headers != null) {
            plan.headers = JSON.toJSONString(headers);
        } else {
            plan.headers = "";
        }
        plan.fileName = fileName;
        if (url.startsWith("http")) {
            plan.type = Plan.Type_Common;
        } else {
            plan.type = Plan.Type_M3U8;
        }
        plan.status = Plan.Status_Downloading;
        plan.progress = 0;
        plan.progressText = "0%";

        return DaoUtil.insert(plan);
    }

    /**
     * Switches a plan to the M3U8 type with a new url and resets its progress; "0 / 0" follows the
     * finished / total form that M3U8Task shows.
     */
    public static void change2M3U8(long planId, String newUrl) {
        DaoUtil.update(new Update(Plan.class)
                .set("type=?,url=?,progress=?,progressText=?", Plan.Type_M3U8, newUrl, 0, "0 / 0")
                .where("id=?", planId));
    }

    public static void change2Live(long planId, String newUrl) {
        DaoUtil.update(new Update(Plan.class)
                .set("type=?,url=?,progress=?,progressText=?", Plan.Type_Live, newUrl, 0, "0B")
                .where("id=?", planId));
    }

    public static void updateTarget(long planId, String targetUri, String fileName, long fileSize) {
        DaoUtil.update(new Update(Plan.class)
                .set("targetUri=?,fileName=?,fileSize=?", targetUri, fileName, fileSize)
                .where("id=?", planId));
    }

    public static void updateStatus(long planId, String status) {
        DaoUtil.update(new Update(Plan.class)
                .set("status=?", status)
                .where("id=?", planId));
    }

    public static void updateM3U8EncryptMethod(long planId, String method) {
        DaoUtil.update(new Update(Plan.class)
                .set("m3u8EncryptMethod=?", method)
                .where("id=?", planId));
    }

    public static void updateRemark(long planId, String remark) {
        DaoUtil.update(new Update(Plan.class)
                .set("remark=?", remark)
                .where("id=?", planId));
    }

    /**
     * A null label is stored as an empty string.
     */
    public static void updateProgress(long planId, long speed, int progress, String progressText) {
        if (progressText == null) {
            progressText = "";
        }

        DaoUtil.update(new Update(Plan.class)
                .set("speed=?,progress=?,progressText=?", speed, progress, progressText)
                .where("id=?", planId));
    }

    public static void delete(long planId) {
        DaoUtil.delete(
                new Delete()
                        .from(Plan.class)
                        .where("id=?", planId)
        );
    }

    /**
     * Returns an empty map when no headers are stored. If the JSON cannot be parsed, the error is
     * printed and no exception reaches the caller.
     */
    public Map<String, String> getHeader() {
        Map<String, String> headerMap = new HashMap<>();
        if (StringUtil.isEmpty(this.headers) == false) {
            try {
                JSONObject jsonObject = JSON.parseObject(this.headers);
                for (String key : jsonObject.keySet()) {
                    headerMap.put(key, jsonObject.getString(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return headerMap;
    }

    /**
     * Keeps the part before the first dot and the part after the last, with a yyyyMMddHHmmss
     * timestamp between them: a.b.mp4 becomes a_<timestamp>.mp4. A result longer than 100
     * characters is replaced by its md5 plus the extension.
     */
    public static String createTargetFileName(long planId) {
        Plan plan = getPlan(planId);
        String[] split = plan.fileName.split("\\.");

        String targetFileName = split[0] + "_" + TimeUtil.format(System.currentTimeMillis(), "yyyyMMddHHmmss")
                + "." + split[split.length - 1];
        if (targetFileName.length() > 100) {
            targetFileName = StringUtil.md5(targetFileName) + "." + split[split.length - 1];
        }

        return targetFileName;
    }

    /**
     * Plans with Finish status only, newest first.
     */
    public static List<Plan> getFinishTaskList() {
        return DaoUtil.select(
                new Select()
                        .from(Plan.class)
                        .where("status=?", Status_Finish)
                        .orderBy("id desc")
        );
    }
}
