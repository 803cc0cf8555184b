// Stand-in for the studio's installer task base class: the studio is a host program and is not
// rebuilt here. It only runs the task for the class a subclass names.
package org.talend.sdk.component.studio.util;

public abstract class TCKComponentInstallerTask {

    protected abstract Class<? extends TCKComponentInstallerTask> getInstallerClass();

    public String run() {
        return "Installer task run for " + getInstallerClass().getName();
    }
}
