package legacy.bd.framework.autoupdate;

import java.awt.event.ActionEvent;
import java.util.GregorianCalendar;

import javax.swing.AbstractAction;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.UISettings;
import legacy.bd.framework.license.LicenseManager;
import legacy.bd.ui.SwingxUIClient;

/**
 * If the worker is downloading retrieve the current dialog throug the singleton.
 * Otherwise construct a new one to let the user decide what to do.
 *
 */
public class CheckUpdateAction extends AbstractAction {

    private String product = AppInfo.baseTitle();
    private String version = AppInfo.version();
    
    public CheckUpdateAction() {
        super("Update Annotations");
    }

    public void actionPerformed(ActionEvent e) {
        
        if(UpdateDownloadWorker.getInstance().isDownloadInProgress()) {
            UpdateDownloadWorker.getInstance().showProgressDialog(null);
        } else {
            GregorianCalendar cal = UISettings.getLastUpdate();
            int updateType = UISettings.getUpdateType();

            AnnotationUpdateUI ui = new AnnotationUpdateUI(cal, updateType, product, version, LicenseManager.getSerialNo(), ".", SwingxUIClient.getFrame());
            UISettings.setUpdateType(ui.getUpdateSetting());
        }
    }
}
