/*
 * Serializable log record holding an id, event name, HTTP method, two timestamp forms, a
 * searchable tag map and a list stored as "_q". Every setter returns this, so a record can be
 * built in one chained expression.
 */
package cn.syvatec.gtc.starter.gscas.audit;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 日志数据结构
 */
public class LogSource implements Serializable {
    /**
     * 日志id
     */
    private String id;
    /**
     * 审计事件名称
     */
    private String name;
    /**
     * Http请求方法，GET、POST等
     */
    private String method;
    /**
     * 时间戳
     */
    private Date timestamp_millis;
    /**
     * Kept separately from timestamp_millis; no code here derives one from the other, so callers
     * must set both when both are needed.
     */
    private long timestamp;
    /**
     * 可检索字段
     */
    private Map<String, String> tags;

    /**
     * fastjson reads and writes this field under the JSON name "_q".
     */
    @JSONField(name = "_q")
    private List<String> _q;

    public String getId() {
        return id;
    }

    /**
     * Returns this for chaining, like every setter in this class.
     */
    public LogSource setId(String id) {
        this.id = id;
        return this;
    }

    public Date getTimestamp_millis() {
        return timestamp_millis;
    }

    public LogSource setTimestamp_millis(Date timestamp_millis) {
        this.timestamp_millis = timestamp_millis;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public LogSource setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getName() {
        return name;
    }

    public LogSource setName(String name) {
        this.name = name;
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public LogSource setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public LogSource setTags(Map<String, String> tags) {
        this.tags = tags;
        return this;
    }

    public List<String> get_q() {
        return _q;
    }

    public LogSource set_q(List<String> _q) {
        this._q = _q;
        return this;
    }
}
