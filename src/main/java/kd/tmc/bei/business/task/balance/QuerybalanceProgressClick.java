/*
 * Handles a click on a balance-query task: it fetches the task and opens the bei_querybalance form
 * as a floating window, passing the task id. When a parent view exists with a different page id,
 * it then sends the main view's form actions to that parent.
 */
package kd.tmc.bei.business.task.balance;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 余额查询进度条弹窗
 *
 */
public class QuerybalanceProgressClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        //查询任务信息
        TaskInfo taskInfo = queryTask();
        // With no task found, no form is opened and nothing is sent.
        if (taskInfo == null) {
            return;
        }
        //进度条弹窗
        showExecuteProgress(taskInfo);

        IFormView view = getParentView();
        // Equal page ids mean the parent is the main view itself, so nothing is forwarded.
        if (view != null && !StringUtils.equals(getMainView().getPageId(), view.getPageId())) {
            getMainView().sendFormAction(view);
        }
    }

    /**
     * 弹出进度条表单
     *
     * @param taskInfo 任务信息
     */
    private void showExecuteProgress(TaskInfo taskInfo) {
        IFormView view = getMainView();
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("bei_querybalance");
        sp.getOpenStyle().setShowType(ShowType.Floating);
        sp.setCustomParam("taskid", taskInfo.getId());
        view.showForm(sp);
    }
}
