package kd.tmc.fbp.webapi.ebentity.biz.detail;

import java.util.List;

/** Treasury base library stand-in: body of the gateway's detail answer: one page of details. */
public class DetailResponseBody {
    private boolean lastPage;
    private int totalCount;
    private int progress;
    private List<Detail> details;

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }
}
