package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * Host stand-in: a page without a screen. It keeps what the code asks of it (forms shown, URLs
 * opened, notifications, operations) in its action list, which the launcher prints.
 */
public class HostFormView implements IFormView {
    private final String pageId;
    private final HostFormView main;
    private final List<String> actions;

    public HostFormView() {
        this("main", null, new ArrayList<>());
    }

    private HostFormView(String pageId, HostFormView main, List<String> actions) {
        this.pageId = pageId;
        this.main = main;
        this.actions = actions;
    }

    /** A child page of the main page, sharing its action list. */
    public HostFormView child(String childPageId) {
        return new HostFormView(childPageId, this, actions);
    }

    public List<String> getActions() {
        return actions;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getMainView() {
        return main;
    }

    @Override
    public IFormView getParentView() {
        return main;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        actions.add(pageId + " showForm " + parameter);
    }

    @Override
    public void openUrl(String url) {
        actions.add(pageId + " openUrl " + url);
    }

    @Override
    public void sendFormAction(IFormView view) {
        actions.add(pageId + " sendFormAction " + view.getPageId());
    }

    @Override
    public void showErrorNotification(String message) {
        actions.add(pageId + " error " + message);
    }

    @Override
    public void invokeOperation(String operationKey) {
        // Only records the key; a real form view runs the operation, so nothing of it runs here.
        actions.add(pageId + " invokeOperation " + operationKey);
    }
}
