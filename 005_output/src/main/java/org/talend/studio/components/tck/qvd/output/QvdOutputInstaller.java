/*
 * Subclasses TCKComponentInstallerTask and supplies only its own class through the
 * getInstallerClass override.
 */
package org.talend.studio.components.tck.qvd.output;

import org.talend.sdk.component.studio.util.TCKComponentInstallerTask;

public class QvdOutputInstaller extends TCKComponentInstallerTask {



    /**
     * Returns this concrete subclass, not the base type, to the inherited task.
     */
    @Override protected Class<? extends TCKComponentInstallerTask> getInstallerClass() {
        return QvdOutputInstaller.class;
    }

}
