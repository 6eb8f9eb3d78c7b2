package kd.bos.form;

/** Host platform stand-in: a page of the user interface. */
public interface IFormView {
    String getPageId();

    IFormView getMainView();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void sendFormAction(IFormView view);

    void showErrorNotification(String message);

    void invokeOperation(String operationKey);
}
