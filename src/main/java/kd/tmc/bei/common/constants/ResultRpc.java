/*
 * Plain holder returned to the front end; openType defaults to 0, so a result meant to show msg
 * must set openType to 2 explicitly.
 */
package kd.tmc.bei.common.constants;

/**
 * 联查电子回单返回前端的结果：openType 0 打开url，2 提示msg
 */
public class ResultRpc {
    private String url;
    private int openType;
    private String msg;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getOpenType() {
        return openType;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
