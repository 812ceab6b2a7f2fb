package com.hp.mw.csf;

/**
 * A deployment target that lists the mime types it accepts and deploys or undeploys resources.
 */
public interface Target {

    /**
     * Returns the deployabled mime type for a target.
     */
    public String[] getDeployableMimeTypes();

    /**
     * Deploy the target.
     */
    public void deploy(String mimeType, String[][] resources);

    /**
     * Undeploy the target.
     */
    public void undeploy(String deploymentPath);
}
